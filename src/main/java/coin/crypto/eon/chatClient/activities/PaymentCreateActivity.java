/*
 * New-payment screen that passes the interlocutor account id from the launching intent to a
 * PaymentCreateFragment, and redeclares the base Otto handlers with @Subscribe.
 */
package coin.crypto.eon.chatClient.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.events.NeedSyncRestartEvent;
import coin.crypto.eon.chatClient.fragments.PaymentCreateFragment;

import com.squareup.otto.Subscribe;

public class PaymentCreateActivity extends FragmentBaseActivity {
    private String _interlocutorAccId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the field is already set if the base class calls
        // createFragment during it. It is null when the extra is absent.
        _interlocutorAccId = getIntent().getStringExtra(Params.INTERLOCUTOR_ACCOUNT_ID);
        super.onCreate(savedInstanceState);
        setTitle(R.string.New_payment);
    }

    @Override
    protected Fragment createFragment() {
        return PaymentCreateFragment.newInstance(_interlocutorAccId);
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
