/*
 * Base for the chat screens. On resume it starts the sync service, or logs out if the init check
 * throws. Subclasses call init to read my account id from the intent and join the MT bus, which
 * onDestroy leaves. Pairs of helpers register priority-1 receivers for the new message, invite and
 * payment broadcasts: each cancels the matching notification, then aborts the broadcast and plays
 * a sound. Navigation maps view-state constants to activities and always forwards my account id. A
 * logout dialog can request that stored data be cleared on destroy.
 */
package coin.crypto.eon.chatClient.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatConstants;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.asynkTasks.StartSyncServiceAsyncTask;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.events.NeedSyncRestartEvent;
import coin.crypto.eon.utils.SoundManager;

import com.mikepenz.materialdrawer.Drawer;

public class BaseActivity extends AppCompatActivity {
    private static final String LOG_TAG = "BaseActivity";

    public static final int VIEW_STATE_UNSET = -1;
    public static final int VIEW_STATE_NEWS = 1;
    public static final int VIEW_STATE_BLACK_LIST = 2;
    public static final int VIEW_STATE_MAIN = 3;
    public static final int VIEW_STATE_PROFILE = 4;
    public static final int VIEW_STATE_HELP = 5;
    public static final int VIEW_STATE_LOGOUT = 6;
    public static final int VIEW_STATE_FEEDBACK = 7;
    public static final int VIEW_STATE_CONTACT_SEARCH = 8;
    public static final int VIEW_STATE_EVENTS = 9;
    public static final int VIEW_STATE_PAYMENT_CREATE = 11;
    public static final int VIEW_STATE_TALK = 12;

    /**
     * Read from the starting intent in init and added to every intent started through moveTo.
     */
    protected String myAccountId;

    /**
     * Set only by the Yes button of the exit dialog. onDestroy then clears the stored secret
     * phrase and all storage.
     */
    protected boolean _clearDataOnLogout;


    protected BroadcastReceiver brNewMessage, brNewEvent, brNewPayment;

    protected Drawer drawer = null;


    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");

        try {
            // If checkInit returns false nothing starts. If it throws, the user is logged out
            // instead.
            if (ChatTools.checkInit()) {
                // start sync service
                new StartSyncServiceAsyncTask().execute(this);
            }
        } catch (Exception e) {
            ChatTools.logout(this);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Meant to be paired with brNewMessageUnregister, as EventsActivity does with the event pair
     * in onResume and onPause. Priority 1 places this receiver ahead of default-priority receivers
     * of the ordered broadcast, and abortBroadcast then stops delivery to them.
     */
    protected void brNewMessageRegister() {

        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(ChatConstants.NEW_MESSAGE_NOTIFICATION_ID);

        brNewMessage = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                brNewMessage.abortBroadcast();
                SoundManager.Instance().playNewMessage();
            }
        };

        IntentFilter filter = new IntentFilter(ChatConstants.ACTION_NEW_MESSAGE_RECEIVED);
        filter.setPriority(1);
        registerReceiver(brNewMessage, filter);
    }

    protected void brNewMessageUnregister() {
        // The null check covers screens that never called the register method.
        if (brNewMessage != null)
            unregisterReceiver(brNewMessage);
    }


    protected void brNewEventRegister() {
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(ChatConstants.NEW_INVITE_NOTIFICATION_ID);

        brNewEvent = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                brNewEvent.abortBroadcast();
                SoundManager.Instance().playNewEvent();
            }
        };

        IntentFilter filter = new IntentFilter(ChatConstants.ACTION_NEW_INVITE_RECEIVED);
        filter.setPriority(1);
        registerReceiver(brNewEvent, filter);
    }

    protected void brNewEventUnregister() {
        if (brNewEvent != null)
            unregisterReceiver(brNewEvent);
    }


    protected void brNewPaymentRegister() {
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(ChatConstants.NEW_PAYMENT_NOTIFICATION_ID);

        brNewPayment = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                brNewPayment.abortBroadcast();
                SoundManager.Instance().playNewPayment();
            }
        };

        IntentFilter filter = new IntentFilter(ChatConstants.ACTION_NEW_PAYMENT_RECEIVED);
        filter.setPriority(1);
        registerReceiver(brNewPayment, filter);
    }

    protected void brNewPaymentUnregister() {
        if (brNewPayment != null)
            unregisterReceiver(brNewPayment);
    }


    protected void init(Bundle savedInstanceState) {
        Intent intent = getIntent();

        myAccountId = intent.getStringExtra(Params.MY_ACCOUNT_ID);

        ChatApp.getApp().getMtBus().register(this);
    }


    /**
     * LOGOUT only opens the exit dialog and NEWS does nothing. Both leave intent null, which
     * moveTo(Intent) ignores. FEEDBACK opens a talk with a fixed account id. Any other value
     * throws IllegalArgumentException.
     */
    public void moveTo(int newViewState) {
        Intent intent = null;

        switch (newViewState) {
            case VIEW_STATE_MAIN:
                intent = new Intent(this, MainActivity.class);
                break;
            case VIEW_STATE_BLACK_LIST:
                intent = new Intent(this, BlackListActivity.class);
                break;
            case VIEW_STATE_PAYMENT_CREATE:
                intent = new Intent(this, PaymentCreateActivity.class);
                break;
            case VIEW_STATE_PROFILE:
                intent = new Intent(this, ProfileActivity.class);
                break;
            case VIEW_STATE_LOGOUT:
                showExitDialog();
                break;
            case VIEW_STATE_HELP:
                intent = new Intent(this, HelpActivity.class);
                break;
            case VIEW_STATE_FEEDBACK:
                intent = new Intent(this, TalkActivity.class);
                intent.putExtra(Params.INTERLOCUTOR_ACCOUNT_ID, "EON-OZVBJ-HFXXR-DPDXE");
                break;
            case VIEW_STATE_NEWS:
                break;
            case VIEW_STATE_CONTACT_SEARCH:
                intent = new Intent(this, ContactSearchActivity.class);
                break;
            case VIEW_STATE_EVENTS:
                intent = new Intent(this, EventsActivity.class);
                break;

            default:
                throw new IllegalArgumentException(String.format("View state %d is unknown", newViewState));
        }
        moveTo(intent);
    }


    /**
     * Accepts only TALK and PAYMENT_CREATE and passes the given interlocutor id to the started
     * screen.
     */
    public void moveTo(int newViewState, String interlocutorAccountId) {
        Intent intent;

        switch (newViewState) {
            case VIEW_STATE_TALK:
                intent = new Intent(this, TalkActivity.class);
                break;
            case VIEW_STATE_PAYMENT_CREATE:
                intent = new Intent(this, PaymentCreateActivity.class);
                break;
            default:
                throw new IllegalArgumentException(String.format("View state %d is unknown", newViewState));
        }

        intent.putExtra(Params.INTERLOCUTOR_ACCOUNT_ID, interlocutorAccountId);

        moveTo(intent);
    }

    /**
     * A null intent is ignored, so view states without a screen fall through harmlessly.
     */
    private void moveTo(Intent intent) {
        if (intent!= null) {
            intent.putExtra(Params.MY_ACCOUNT_ID, myAccountId);

            startActivity(intent);
        }
    }

    /**
     * The single checkbox writes into a one-element array, because the anonymous listener can only
     * capture effectively final locals. Its value reaches _clearDataOnLogout only when Yes is
     * pressed; Cancel leaves the flag as it was.
     */
    protected void showExitDialog() {
        String[] arr = {(String) getText(R.string.exitDlg_clearData)};
        final boolean[] clearData = {false};

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.exitDlg_title);

        alert.setMultiChoiceItems(arr, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                clearData[0] = isChecked;
            }
        });

        alert.setPositiveButton(R.string.exitDlg_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                _clearDataOnLogout = clearData[0];
                ChatTools.logout(BaseActivity.this);
            }
        });
        alert.setNegativeButton(R.string.exitDlg_cancel, null);
        alert.show();
    }

    /**
     * An open drawer closes first. On the task's root activity, the whole task goes to the
     * background instead of finishing.
     */
    @Override
    public void onBackPressed() {
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (isTaskRoot()){
                moveTaskToBack(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");

        // Data is cleared when this activity is destroyed, not at the moment Yes is pressed.
        if (_clearDataOnLogout) {
            ChatApp.getApp().removeLastSecretPhrase();
            ChatApp.getApp().getStorageOps().clear();
        }

        ChatApp.getApp().getMtBus().unregister(this);

        super.onDestroy();
    }


    protected void onErrorEvent(ErrorEvent e) {
        ChatTools.processErrorEvent(e, this);
    }

    protected void onNeedSyncRestartEvent(NeedSyncRestartEvent e) {
        Log.d(LOG_TAG, "NeedSyncRestartEvent received");

        ChatTools.processNeedSyncRestartEvent(e, this);
    }




    /**
     * TextUtils.equals treats two nulls as equal and does not throw on null. My own id opens the
     * profile screen; any other id opens the info dialog.
     */
    public void showAccountInfo(String interlocutorAccId){
        if (!TextUtils.equals(myAccountId, interlocutorAccId))
            ChatTools.showAccountInfoDialog(this, interlocutorAccId);
        else
            moveTo(BaseActivity.VIEW_STATE_PROFILE);
    }
}
