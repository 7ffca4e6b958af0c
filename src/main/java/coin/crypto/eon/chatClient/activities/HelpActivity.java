/*
 * Shows the help fragment in the shared fragment host, with the window titled by the help string.
 */
package coin.crypto.eon.chatClient.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.events.NeedSyncRestartEvent;
import coin.crypto.eon.chatClient.fragments.HelpFragment;

import com.squareup.otto.Subscribe;

public class HelpActivity extends FragmentBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.Help);
    }

    @Override
    protected Fragment createFragment() {
        return HelpFragment.newInstance();
    }

    @Subscribe
    @Override
    public void onErrorEvent(ErrorEvent e) {
        super.onErrorEvent(e);
    }

    @Subscribe
    @Override
    public void onNeedSyncRestartEvent(NeedSyncRestartEvent e) {
        super.onNeedSyncRestartEvent(e);
    }
}
