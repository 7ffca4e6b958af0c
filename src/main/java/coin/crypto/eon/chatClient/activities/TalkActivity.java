/*
 * Chat screen for one interlocutor, whose account id comes from the launching intent and sets both
 * the nickname title and the TalkFragment. While resumed it listens for new-message broadcasts. A
 * broadcast for this interlocutor plays a sound and is aborted so that lower-priority receivers do
 * not get it. A new intent for a different interlocutor finishes this screen and starts a fresh
 * one.
 */
package coin.crypto.eon.chatClient.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import coin.crypto.eon.chatClient.ChatConstants;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.events.NeedSyncRestartEvent;
import coin.crypto.eon.chatClient.fragments.TalkFragment;
import coin.crypto.eon.utils.SoundManager;

import com.squareup.otto.Subscribe;

public class TalkActivity extends FragmentBaseActivity {
    private String _interlocutorAccId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        _interlocutorAccId = getIntent().getStringExtra(Params.INTERLOCUTOR_ACCOUNT_ID);
        super.onCreate(savedInstanceState);
        setTitle(ChatTools.getAccountNickname(_interlocutorAccId));
    }

    @Override
    protected Fragment createFragment() {
        return TalkFragment.newInstance(myAccountId, _interlocutorAccId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        brNewMessageRegister();
    }

    @Override
    protected void onPause() {
        super.onPause();
        brNewMessageUnregister();
    }

    @Override
    protected void brNewMessageRegister() {
        // Replaces the base receiver. TextUtils.isEmpty guards against a missing extra, and the
        // ids are compared ignoring case. abortBroadcast only has an effect when the broadcast is
        // sent as ordered.
        brNewMessage = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String interlocutorAccId = intent.getStringExtra(Params.INTERLOCUTOR_ACCOUNT_ID);
                if (!TextUtils.isEmpty(interlocutorAccId) && interlocutorAccId.equalsIgnoreCase(_interlocutorAccId)) {
                    brNewMessage.abortBroadcast();
                    SoundManager.Instance().playNewMessage();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(ChatConstants.ACTION_NEW_MESSAGE_RECEIVED);
        // Priority 1 places this receiver ahead of receivers at the default priority 0 in ordered
        // delivery, so it can consume messages for the open chat first.
        intentFilter.setPriority(1);
        registerReceiver(brNewMessage, intentFilter);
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

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String newInterlocutorAccId = intent.getStringExtra(Params.INTERLOCUTOR_ACCOUNT_ID);
        // TextUtils.equals treats two nulls as equal. For the same interlocutor the new intent is
        // ignored; otherwise this instance finishes and a new TalkActivity opens with both ids.
        if (!TextUtils.equals(_interlocutorAccId, newInterlocutorAccId)) {
// another chat
            finish();
            Intent reopenIntent = new Intent(this, TalkActivity.class);
            reopenIntent.putExtra(Params.MY_ACCOUNT_ID, myAccountId);
            reopenIntent.putExtra(Params.INTERLOCUTOR_ACCOUNT_ID, newInterlocutorAccId);
            startActivity(reopenIntent);
        }
    }
}
