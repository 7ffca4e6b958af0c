/*
 * Hosts the events fragment under the Events title. While the screen is in front it holds the
 * new-invite receiver, which cancels the invite notification, aborts the broadcast and plays a
 * sound. Error and sync-restart events reach BaseActivity through the @Subscribe overrides.
 */
package coin.crypto.eon.chatClient.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.events.NeedSyncRestartEvent;
import coin.crypto.eon.chatClient.fragments.EventsFragment;

import com.squareup.otto.Subscribe;

public class EventsActivity extends FragmentBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.Events);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is registered on each resume and removed on each pause, so only the
        // foreground screen intercepts invite broadcasts.
        brNewEventRegister();
    }

    @Override
    protected void onPause() {
        super.onPause();
        brNewEventUnregister();
    }

    @Override
    protected Fragment createFragment() {
        return EventsFragment.newInstance();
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
