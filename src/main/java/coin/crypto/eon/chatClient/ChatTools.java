/*
 * Static helpers shared by the chat screens: UI utilities for snackbars, keyboards, dialogs and
 * logout, plus error reporting, random secret-phrase generation, account-name lookup and invite
 * handling. checkInit brings up the transaction processor, crypto state, peer client and
 * transaction cache in that order. It reads the saved secret phrase and peer from ChatApp and
 * opens the per-account storage once the account id is known. Accepting and declining an invite
 * both store a group-chat contact through ContactsManager and differ only in its blacklist flag.
 */
package coin.crypto.eon.chatClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import coin.crypto.eon.chatClient.activities.LoginActivity;
import coin.crypto.eon.chatClient.asynkTasks.StartSyncServiceAsyncTask;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.events.NeedSyncRestartEvent;
import coin.crypto.eon.chatClient.fragments.AccountInfoDialogFragment;
import coin.crypto.eon.chatClient.fragments.ChatCreateDialogFragment;
import coin.crypto.eon.chatClient.fragments.ChatSendInviteDialogFragment;
import coin.crypto.eon.chatClient.objects.Contact;
import coin.crypto.eon.chatClient.objects.CreateChatAccountTransaction;
import coin.crypto.eon.chatClient.objects.Event;
import coin.crypto.eon.chatClient.storage.TrsCache;
import coin.crypto.eon.exceptions.ExpectedException;
import coin.crypto.eon.peerClient.PeerClient;
import coin.crypto.eon.utils.Tools;

import java.security.SecureRandom;

import org.acra.ACRA;

public class ChatTools {

    private static final SecureRandom random = new SecureRandom();

    /**
     * This is read in the static initializer, so the class must not be loaded before
     * ChatApp.onCreate has run; otherwise getApp returns null and class loading fails.
     */
    public final static String meString = ChatApp.getApp().getResources().getString(R.string.me);

    /**
     * The snackbar has indefinite length, so it stays until dismissed, and both the message and
     * the action text are recoloured white.
     */
    public static Snackbar createSnackbar(View view, String msg) {
        Snackbar snack = Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE);
        View v = snack.getView();
        int white = view.getResources().getColor(R.color.eon_white);
        TextView tv = v.findViewById(android.support.design.R.id.snackbar_text);
        tv.setTextColor(white);
        TextView tv1 = v.findViewById(android.support.design.R.id.snackbar_action);
        tv1.setTextColor(white);
        return snack;
    }

    /**
     * Shows the message, if there is one, as a long toast. The exception is reported silently
     * unless it is an ExpectedException, and the message is attached as custom data only for that
     * one report.
     */
    public static void processErrorEvent(ErrorEvent errorEvent, Context context) {
        String msg = errorEvent.getMessage();
        if (msg != null) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }

        Exception exc = errorEvent.getException();
        if (exc != null && !(exc instanceof ExpectedException)) {
            exc.printStackTrace();
            ACRA.getErrorReporter().putCustomData("msg", msg);
            ACRA.getErrorReporter().handleSilentException(exc);
            ACRA.getErrorReporter().removeCustomData("msg");
        }
    }

    public static void processNeedSyncRestartEvent(NeedSyncRestartEvent e, AppCompatActivity activity) {
        new StartSyncServiceAsyncTask().execute(activity);
    }

    /**
     * Does nothing when the activity is null or no view has focus, because the focused view's
     * window token is needed.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void logout(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TOP removes any activities above an existing login screen, and the current
        // activity is then finished as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Returns the localized "me" string for the user's own account (matched ignoring case), a
     * contact's display name if the contact is known, or otherwise the id unchanged.
     */
    public static String getAccountNickname(String accountId) {
        if (accountId.equalsIgnoreCase(Cryptor.Instance().getMyAccountId())) {
            accountId = meString;
        } else {
            Contact c = ContactsManager.Instance().get(accountId);
            if (c != null) {
                accountId = c.getDisplayName();
            }
        }
        return accountId;
    }

    public static String generateSecretPhrase() {
        // nextInt(71) gives 0 to 70, so the phrase is 30 to 100 UTF-16 units long.
        int length = random.nextInt(71) + 30;
        return generateRandomString(length);
    }

    /**
     * Fills the buffer from the end using the low 16 bits of random ints. It always returns
     * exactly length UTF-16 units, and surrogates appear only as valid pairs.
     */
    public static String generateRandomString(int length) {
        char[] buf = new char[length];
        for (int idx = buf.length - 1; idx >= 0; idx--) {
            char ch = (char) random.nextInt(Integer.MAX_VALUE);
            // A low surrogate needs a high one before it, so at index 0 the slot is retried (idx++
            // undoes the loop's decrement). Otherwise it is paired with a random high surrogate
            // from D800 to D87F, written one slot earlier.
            if (ch >= 0xDC00 && ch <= 0xDFFF) {
                if (idx == 0) {
                    idx++;
                    continue;
                }
                buf[idx--] = ch;
                buf[idx] = (char) (0xD800 + random.nextInt(128));
                continue;
            }
            // A high surrogate is written one slot earlier, followed by a random low surrogate
            // from DC00 to DC7F; like the branch above, this uses two slots.
            if (ch >= 0xD800 && ch <= 0xDB7F) {
                if (idx == 0) {
                    idx++;
                    continue;
                }
                buf[idx--] = (char) (0xDC00 + random.nextInt(128));
                buf[idx] = ch;
                continue;
            }
            // High private-use surrogates from DB80 to DBFF are rejected, and the same slot is
            // retried.
            if (ch >= 0xDB80 && ch <= 0xDBFF) {
                idx++;
                continue;
            }
            buf[idx] = ch;
        }
        return new String(buf);
    }

    /**
     * Maps 0 to the personal-account label and the three chat subtypes to their labels; any other
     * value returns null.
     */
    public static String getGroupChatSubtypeName(byte chatSubtype) {
        String groupchatSubtypeName = null;
        switch (chatSubtype) {
            case 0:
                groupchatSubtypeName = ChatApp.getApp().getResources().getString(R.string.personal_account);
                break;
            case CreateChatAccountTransaction.SUBTYPE_PUBLIC:
                groupchatSubtypeName = ChatApp.getApp().getResources().getString(R.string.public_chat);
                break;
            case CreateChatAccountTransaction.SUBTYPE_PRIVATE:
                groupchatSubtypeName = ChatApp.getApp().getResources().getString(R.string.private_chat);
                break;
            case CreateChatAccountTransaction.SUBTYPE_PROTECTED:
                groupchatSubtypeName = ChatApp.getApp().getResources().getString(R.string.protected_chat);
                break;
        }
        return groupchatSubtypeName;
    }

    public static void showAccountInfoDialog(AppCompatActivity activity, String accountId) {
        FragmentManager fm = activity.getSupportFragmentManager();
        AccountInfoDialogFragment.newInstance(accountId).show(fm, "AccountInfo");
    }

    public static void showSendInviteDialog(AppCompatActivity activity, String chatAccountId) {
        FragmentManager fm = activity.getSupportFragmentManager();
        ChatSendInviteDialogFragment.newInstance(chatAccountId).show(fm, "ChatSendInviteDialog");
    }

    public static void showChatCreateDialog(AppCompatActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        ChatCreateDialogFragment.newInstance().show(fm, "ChatCreate_tag");
    }

    /**
     * Returns true when at least one component had to be initialized, so the caller can restart
     * syncing. Throws "Need to login" if the saved secret phrase or peer is empty, and components
     * initialized before the throw stay initialized.
     */
    public static boolean checkInit() throws Exception {
        boolean needSyncServiceRestart = false;
        if (!TransactionProcessor.Instance().inited()) {
            Log.d("checkInit", "initing TransactionProcessor");
            needSyncServiceRestart = true;
            TransactionProcessor.Instance().init();
        }

        Log.d("checkInit", "checking Cryptor");

        if (!Cryptor.Instance().inited()) {
            Log.d("checkInit", "initing Cryptor");
            String secretPhrase = ChatApp.getApp().getLastSecretPhrase();
            if (TextUtils.isEmpty(secretPhrase)) {
                throw new Exception("Need to login");
            }
            // Storage is opened for the derived account id right after crypto init, before
            // PeerClient and TrsCache are initialized.
            Cryptor.Instance().init(secretPhrase);
            ACRA.getErrorReporter().putCustomData("acc", Cryptor.Instance().getMyAccountId());
            ChatApp.getApp().initStorage(Cryptor.Instance().getMyAccountId());
            needSyncServiceRestart = true;
        }

        Log.d("checkInit", "checking PeerClient");

        if (!PeerClient.Instance().inited()) {
            Log.d("checkInit", "initing PeerClient");
            String peer = ChatApp.getApp().getLastPeer();
            if (TextUtils.isEmpty(peer)) {
                throw new Exception("Need to login");
            }
            PeerClient.Instance().init(peer);
            needSyncServiceRestart = true;
        }

        Log.d("checkInit", "checking TrsCache");

        if (!TrsCache.Instance().inited()) {
            Log.d("checkInit", "initing TrsCache");
            needSyncServiceRestart = true;
            TrsCache.Instance().init();
        }
        return needSyncServiceRestart;
    }

    public static void acceptInvite(Event inviteEvent, String nickname) {
        Contact groupchatContact = createGroupChatContact(inviteEvent, nickname);
        groupchatContact.inBlackList = false;
        ContactsManager.Instance().add(groupchatContact);
    }

    /**
     * The contact is kept but blacklisted, so it drops out of ContactsManager.all and
     * allGroupChats and shows up in allInBlackList.
     */
    public static void declineInvite(Event inviteEvent, String nickname) {
        Contact groupchatContact = createGroupChatContact(inviteEvent, nickname);
        groupchatContact.inBlackList = true;
        ContactsManager.Instance().add(groupchatContact);
    }

    /**
     * The invite data is a secret phrase, and the account id derived from it is the chat account.
     * An existing contact is reused, with its nickname updated only when one is given; otherwise a
     * new group-chat contact is built that holds the phrase.
     */
    private static Contact createGroupChatContact(Event inviteEvent, String nickname) {
        String chatAccId = Cryptor.Instance(inviteEvent.data).getMyAccountId();
        Contact groupchatContact = ContactsManager.Instance().get(chatAccId);
        if (groupchatContact != null && nickname != null) {
            groupchatContact.nickname = nickname;
        }

        if (groupchatContact == null) {
            groupchatContact = new Contact();
            groupchatContact.accId = chatAccId;
            groupchatContact.nickname = nickname;
            groupchatContact.isGroupChat = true;
            groupchatContact.secretPhrase = inviteEvent.data;
        }
        return groupchatContact;
    }

    /**
     * Any exception thrown while decoding makes the id invalid.
     */
    public static boolean isValidAccountId(String accountId) {
        boolean ret = false;
        try {
            Tools.AccountIdDecode(accountId);
            ret = true;
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Does nothing when the options already match. Otherwise the input type is set to TYPE_NULL
     * while the IME options change and then restored, so the field keeps its original input type.
     */
    public static void setImeOptions(EditText et, int imeOptions){
        if(et.getImeOptions() != imeOptions){
            int inputType = et.getInputType();
            et.setInputType(InputType.TYPE_NULL);
            et.setImeOptions(imeOptions);
            et.setInputType(inputType);
        }
    }
}
