package coin.crypto.eon.chatClient.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Activity that shows the single fragment made by createFragment. Subclasses that need intent
 * extras in createFragment read them before calling super.onCreate.
 */
public abstract class FragmentBaseActivity extends BaseActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(savedInstanceState);

        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, createFragment())
                    .commit();
        }
    }
}
