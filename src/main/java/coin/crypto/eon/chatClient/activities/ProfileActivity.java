/*
 * Shows the user's own profile in a ProfileFragment built from myAccountId, under the My profile
 * title. The two Otto handlers are redeclared with @Subscribe and only delegate to the base class.
 */
package coin.crypto.eon.chatClient.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.events.NeedSyncRestartEvent;
import coin.crypto.eon.chatClient.fragments.ProfileFragment;

import com.squareup.otto.Subscribe;

public class ProfileActivity extends FragmentBaseActivity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.My_profile);
    }

    @Override
    protected Fragment createFragment() {
        return ProfileFragment.newInstance(myAccountId);
    }

    @Override
    @Subscribe
    public void onErrorEvent(ErrorEvent e) {
        super.onErrorEvent(e);
    }

    @Override
    @Subscribe
    public void onNeedSyncRestartEvent(NeedSyncRestartEvent e) {
        super.onNeedSyncRestartEvent(e);
    }
}
