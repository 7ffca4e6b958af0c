/*
 * Exercises chat flows through the real activities: sending and hiding a message in a talk,
 * sending feedback, a message that arrives by sync while the main screen is paused, and answering
 * a group-chat invite from the events screen. Each test builds its accounts with the base class
 * helpers, drives views and dialogs by id or by the text they show, and polls with waitFor because
 * the app finishes its work on background threads and the main looper. Tests that need synced data
 * start SyncService through startSync and destroy it in a finally block. answerInvite holds the
 * flow shared by the two invite tests, which differ only in the context menu item they pick.
 */
package coin.crypto.eon.chatClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import coin.crypto.eon.chatClient.activities.BaseActivity;
import coin.crypto.eon.chatClient.activities.EventsActivity;
import coin.crypto.eon.chatClient.activities.MainActivity;
import coin.crypto.eon.chatClient.activities.TalkActivity;
import coin.crypto.eon.chatClient.adapters.EventsRecyclerViewAdapter;
import coin.crypto.eon.chatClient.adapters.TalkRecyclerViewAdapter;
import coin.crypto.eon.chatClient.asynkTasks.SendMessageAsyncTask;
import coin.crypto.eon.chatClient.objects.Block;
import coin.crypto.eon.chatClient.objects.Contact;
import coin.crypto.eon.chatClient.objects.TransactionRcv;
import coin.crypto.eon.peerClient.PeerClient;
import coin.crypto.eon.peerClient.responses.GetBlocksResponse;
import coin.crypto.eon.utils.Tools;

public class ChatTest extends AppTestBase {

    /** Waits for the dialog that an action opens (dialog fragments show it on the next loop). */
    private static AlertDialog newDialog(Runnable action) throws Exception {
        // The dialog that was latest before the action is kept so that the wait can tell a new
        // dialog from one left over from an earlier step; otherwise a dialog still showing from
        // before would end the wait at once.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        // Both checks are needed because a dialog fragment may already have created its dialog on
        // this loop without having shown it yet.
        waitFor("dialog shown", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Creates a group chat from the contacts tab, invites the account to it and returns the chat's id. */
    private static String createChatAndInvite(MainActivity main, String title, String invitee) throws Exception {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The create-chat menu item is clicked while page 1 of the pager, just selected above, is
        // current.
        AlertDialog create = newDialog(() -> shadowOf(main).clickMenuItem(R.id.menu_create_new_chat));
        ((EditText) create.findViewById(R.id.chat_etTitle)).setText(title);
        ((EditText) create.findViewById(R.id.chat_etInfo)).setText("about " + title);
        ((RadioButton) create.findViewById(R.id.chat_rbPrivate)).setChecked(true);
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends only when the dialog has closed and some view shows the title, so the chat
        // has been made and listed.
        waitFor("chat created", () -> !create.isShowing() && find(main.getWindow().getDecorView(), title) != null);
        // The chat's id is taken from ContactsManager's group chats by matching nickname to title;
        // if several match, the last one wins, so each test gives its chat a title of its own.
        Contact chat = null;
        for (Contact c : ContactsManager.Instance().allGroupChats())
            if (title.equals(c.nickname)) chat = c;
        assertNotNull(chat);

        // Walks up from the text view to the view that is a direct child of the RecyclerView, so
        // the long press lands on the whole row.
        View row = find(main.getWindow().getDecorView(), title);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        // Copied into a variable that is never reassigned so the lambda below can capture it; row
        // itself changes in the loop.
        View chatRow = row;
        AlertDialog invite = newDialog(() -> contextMenu(main, chatRow, R.string.Send_invite));
        ((EditText) invite.findViewById(R.id.iacAccountId)).setText(invitee);
        // The positive button is enabled only once the typed invitee id has been looked up, so the
        // click waits for that.
        waitFor("invitee found", () -> invite.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("invite sent", () -> !invite.isShowing());
        return chat.accId;
    }

    /**
     * B is a named account so the talk screen can look up its alias and info; the viewer is a new
     * account, and moveTo with the talk state and B's id starts the talk screen, which follow then
     * opens.
     */
    @Test
    public void talkSendsAndHidesMessage() throws Exception {
        String b = newNamedAccount(newPhrase());
        MainActivity main = openMain(newPhrase(), true);
        main.moveTo(BaseActivity.VIEW_STATE_TALK, b);
        TalkActivity talk = follow(main, TalkActivity.class);
        RecyclerView list = talk.findViewById(R.id.recyclerView);

        ((EditText) talk.findViewById(R.id.etNewMsg)).setText("hello B");
        talk.findViewById(R.id.ibSend).performClick();
        // One row plus the send button enabled again marks the send as finished.
        waitFor("sent", () -> list.getChildCount() == 1 && talk.findViewById(R.id.ibSend).isEnabled());
        assertEquals("hello B", rowText(list, 0, R.id.li_msg_det_content));
        // The row's transaction id is used to check storage, first that the message was saved and
        // later that it was marked hidden.
        long trId = ((TalkRecyclerViewAdapter) list.getAdapter()).get(0).trId;
        waitFor("stored", () -> ChatApp.getApp().getStorageOps().getMsgsSo().get(trId) != null);

        contextMenu(talk, list.getChildAt(0).findViewById(R.id.li_msg_det_content), R.string.Hide_message);
        // A hidden message keeps its row, but its content text is replaced by the Message_hided
        // string.
        waitFor("hidden", () -> talk.getString(R.string.Message_hided).equals(rowText(list, 0, R.id.li_msg_det_content)));
        assertTrue(ChatApp.getApp().getStorageOps().getMsgsSo().get(trId).hided);
    }

    @Test
    public void feedbackReachesTheSupportAccount() throws Exception {
        MainActivity main = openMain(newPhrase(), true);
        // The Feedback drawer row opens a talk screen, which follow checks by class.
        clickDrawerItem(main, R.string.Feedback);
        TalkActivity talk = follow(main, TalkActivity.class);
        RecyclerView list = talk.findViewById(R.id.recyclerView);
        ((EditText) talk.findViewById(R.id.etNewMsg)).setText("feedback: the app works");
        talk.findViewById(R.id.ibSend).performClick();
        waitFor("sent", () -> list.getChildCount() == 1 && talk.findViewById(R.id.ibSend).isEnabled());
        assertEquals("feedback: the app works", rowText(list, 0, R.id.li_msg_det_content));

        // The row's numeric trId is encoded with Tools.TransactionIdEncode into the "EON-T-" text
        // form that TransactionRcv.id carries.
        String trId = Tools.TransactionIdEncode(((TalkRecyclerViewAdapter) list.getAdapter()).get(0).trId);
        TransactionRcv sent = null;
        String[] last = {};
        // Pages through the whole chain with okGetBlocks: the first call passes no id, each later
        // call passes the id of the last block of the previous page, and the loop stops on an
        // empty page. All transactions are scanned, and a later match overwrites an earlier one.
        for (GetBlocksResponse r; (r = PeerClient.Instance().okGetBlocks(last)).blocks.length > 0; last = new String[]{r.blocks[r.blocks.length - 1].id})
            for (Block b : r.blocks)
                for (TransactionRcv t : b.transactions)
                    if (t.id.equals(trId)) sent = t;
        // The feedback message must be addressed to this fixed account id.
        assertEquals("EON-OZVBJ-HFXXR-DPDXE", sent.recipient);
    }

    @Test
    public void syncedMessageIsListedAndNotified() throws Exception {
        String phraseA = newPhrase();
        // A is named so its screens show an alias; the second named account is the last one logged
        // in when the message to A is sent.
        String a = newNamedAccount(phraseA);
        newNamedAccount(newPhrase());
        // get blocks until the task has finished, and a null result fails the test.
        assertNotNull(new SendMessageAsyncTask().execute("hi A", a).get());

        // In the background: an open screen takes new messages itself, with a sound instead.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                login(phraseA, false).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().pause();
        // The controller was paused right after setup, so this main screen counts as being in the
        // background, as the comment above requires.
        MainActivity main = c.get();
        ServiceController<SyncService> sync = startSync();
        try {
            // The synced message shows up as a view with the text "hi A" somewhere in the main
            // screen.
            waitFor("message synced", () -> find(main.getWindow().getDecorView(), "hi A") != null);
            NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            // The new-message notification is looked up under id 1.
            waitFor("notified", () -> shadowOf(nm).getNotification(1) != null);
            Notification n = shadowOf(nm).getNotification(1);
            // The text must end with ": hi A", which leaves room for something before the colon
            // ahead of the message itself.
            assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(": hi A"));
            // The sound Uri's last path segment is a resource id in decimal; mapping it back to
            // its entry name checks that the new_message resource is played.
            assertEquals("new_message", main.getResources().getResourceEntryName(Integer.parseInt(n.sound.getLastPathSegment())));
        } finally {
            // Destroying the service in finally stops it from running on into the next test even
            // when an assertion fails.
            sync.destroy();
        }
    }

    /** A invites B to a new chat; B syncs and answers from the events screen. Returns B's contact for the chat. */
    private static Contact answerInvite(int answer) throws Exception {
        String phraseB = newPhrase();
        String title = "chat " + answer;
        // Java evaluates the arguments left to right, so the inviter's main screen is opened as a
        // new account before B's named account is created.
        String chat = createChatAndInvite(openMain(newPhrase(), true), title, newNamedAccount(phraseB));

        // B logs in with its existing phrase, so create is false.
        MainActivity main = openMain(phraseB, false);
        ServiceController<SyncService> sync = startSync();
        try {
            main.moveTo(BaseActivity.VIEW_STATE_EVENTS);
            EventsActivity events = follow(main, EventsActivity.class);
            RecyclerView list = events.findViewById(R.id.recyclerView);
            EventsRecyclerViewAdapter adapter = (EventsRecyclerViewAdapter) list.getAdapter();
            // A one-element array lets the lambda below record the index of the invite row.
            int[] row = {-1};
            waitFor("invite synced", () -> {
                for (int i = 0; i < adapter.getItemCount(); i++)
                    if (adapter.get(i).type == 10) row[0] = i;
                // The wait also requires each adapter item to have a bound child view, so
                // getChildAt(row[0]) below finds the row.
                return row[0] >= 0 && adapter.getItemCount() == list.getChildCount();
            });
            // A Cryptor built from the invite event's data must give the same account id as the
            // chat that was created.
            assertEquals(chat, Cryptor.Instance(adapter.get(row[0]).data).getMyAccountId());
            View item = list.getChildAt(row[0]).findViewById(R.id.llMain);
            // Adding the chat to contacts opens a dialog; the test waits until its nickname field
            // shows the chat's title and then dismisses it without confirming. The black-list
            // answer acts straight from the menu.
            if (answer == R.string.Add_chat_to_contacts) {
                AlertDialog info = newDialog(() -> contextMenu(events, item, answer));
                waitFor("chat info shown", () -> title.equals(((EditText) info.findViewById(R.id.contact_etNickname)).getText().toString()));
                info.dismiss();
            } else {
                contextMenu(events, item, answer);
            }
            // Returns the contact ContactsManager holds for the chat id after the answer; the
            // callers check its flags.
            return ContactsManager.Instance().get(chat);
        } finally {
            sync.destroy();
        }
    }

    @Test
    public void groupChatInviteAcceptedFromEventsJoinsTheChat() throws Exception {
        // Accepting must leave a contact that is a group chat and is not black-listed.
        Contact chat = answerInvite(R.string.Add_chat_to_contacts);
        assertTrue(chat.isGroupChat);
        assertFalse(chat.inBlackList);
    }

    @Test
    public void groupChatInviteDeclinedFromEventsBlackListsTheChat() throws Exception {
        // Declining must leave the chat's contact on the black list.
        assertTrue(answerInvite(R.string.Move_chat_to_black_list).inBlackList);
    }
}
