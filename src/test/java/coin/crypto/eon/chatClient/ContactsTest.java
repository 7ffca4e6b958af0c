/*
 * Tests the contact list: adding a contact from a talk's account info dialog and removing it
 * again, black-listing an interlocutor and unlisting it, and finding an alias set in a profile
 * through contact search. Each change is checked in the views, in ContactsManager and in the copy
 * of the list that the app keeps encrypted on the external service, which storedContacts reads
 * back so that an account id can be looked for in it.
 */
package coin.crypto.eon.chatClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import coin.crypto.eon.chatClient.activities.BaseActivity;
import coin.crypto.eon.chatClient.activities.BlackListActivity;
import coin.crypto.eon.chatClient.activities.ContactSearchActivity;
import coin.crypto.eon.chatClient.activities.FillProfileInfoActivity;
import coin.crypto.eon.chatClient.activities.MainActivity;
import coin.crypto.eon.chatClient.activities.TalkActivity;
import coin.crypto.eon.chatClient.fragments.ContactsFragment;
import coin.crypto.eon.peerClient.ExternalService;

public class ContactsTest extends AppTestBase {

    /**
     * Returns the list inside the contacts tab, found among the main screen's attached fragments;
     * throws AssertionError when no ContactsFragment is attached.
     */
    private static RecyclerView contactsList(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ContactsFragment) return f.getView().findViewById(R.id.recyclerView);
        throw new AssertionError("no contacts tab");
    }

    /** The contact list the app keeps on the external service, decrypted. */
    private static String storedContacts() throws Exception {
        // Empty data means that nothing has been stored yet; it is returned as "" without
        // decrypting, so the contains checks find no id in it.
        String data = ExternalService.Instance().okGetContacts().data;
        // The data is decrypted with the current account's own chat public key as the counterpart
        // key.
        return data.isEmpty() ? "" : Cryptor.Instance().decrypt(data, Cryptor.Instance().getChatPkBase64());
    }

    @Test
    public void contactAddedFromAccountInfoIsListedAndRemovedFromItsMenu() throws Exception {
        // B is named, so the account info dialog fills the nickname field with "alias " + b.
        String b = newNamedAccount(newPhrase());
        MainActivity main = openMain(newPhrase(), true);
        RecyclerView list = contactsList(main);

        main.moveTo(BaseActivity.VIEW_STATE_TALK, b);
        TalkActivity talk = follow(main, TalkActivity.class);
        shadowOf(talk).clickMenuItem(R.id.miAccountInfo);
        waitFor("account info shown", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is enabled only once the account lookup has answered.
        waitFor("account looked up", () -> info.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        EditText nick = info.findViewById(R.id.contact_etNickname);
        assertEquals("alias " + b, nick.getText().toString());
        nick.setText("Bob");
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The renamed contact has to appear as the only row and in the stored list before the name
        // in the row is checked.
        waitFor("contact listed and stored", () -> list.getChildCount() == 1 && storedContacts().contains(b));
        assertEquals("Bob", rowText(list, 0, R.id.tvNickname));

        // Found again by its exact id, it shows as already in the list, under its contact name.
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        // On pager page 1, the floating button opens contact search.
        main.findViewById(R.id.fab).performClick();
        ContactSearchActivity search = follow(main, ContactSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_etSearch)).setText(b);
        search.findViewById(R.id.search_ibSearch).performClick();
        RecyclerView results = search.findViewById(R.id.search_rvResults);
        // The search has finished when the results list is visible with exactly one row, which is
        // the match for the exact id.
        waitFor("found", () -> results.getVisibility() == View.VISIBLE && results.getChildCount() == 1);
        assertEquals("Bob", rowText(results, 0, R.id.li_search_tvNickname));
        // The add button is hidden because B is already a contact.
        assertEquals(View.INVISIBLE, results.getChildAt(0).findViewById(R.id.li_search_ibAdd).getVisibility());

        contextMenu(main, list.getChildAt(0), R.string.Remove_contact);
        waitFor("contact gone", () -> list.getChildCount() == 0 && !storedContacts().contains(b));
        // After removal, ContactsManager no longer knows B, and the text the tab shows when it has
        // no contacts is visible.
        assertNull(ContactsManager.Instance().get(b));
        assertEquals(View.VISIBLE, main.findViewById(R.id.contacts_back_text).getVisibility());
    }

    @Test
    public void blackListedInterlocutorIsListedUntilRemovedFromBlackList() throws Exception {
        // B is created without an alias, so its black-list row shows its account id as the
        // nickname.
        String pb = newPhrase(), b = newAccount(pb);
        MainActivity main = openMain(newPhrase(), true);

        main.moveTo(BaseActivity.VIEW_STATE_TALK, b);
        TalkActivity talk = follow(main, TalkActivity.class);
        shadowOf(talk).clickMenuItem(R.id.miMoveToBlackList);
        // Moving the interlocutor to the black list finishes the talk screen at once.
        assertTrue(talk.isFinishing());
        waitFor("black list stored", () -> storedContacts().contains(b));
        // The black list is stored with the contacts, but the contacts tab still lists nobody.
        assertEquals(0, contactsList(main).getAdapter().getItemCount());
        // A message of mine to it, synced from elsewhere, leaves it out of the contacts.
        long out = TransactionProcessorTest.msg(Cryptor.Instance(), Cryptor.Instance(pb), "sent elsewhere");
        // out is the id of a message from the current account to B that is made outside this app's
        // screens; once it is stored, B must still be left out of the contacts.
        waitFor("message saved", () -> ChatApp.getApp().getStorageOps().getMsgsSo().get(out) != null);
        assertEquals(0, contactsList(main).getAdapter().getItemCount());

        clickDrawerItem(main, R.string.Black_list);
        BlackListActivity black = follow(main, BlackListActivity.class);
        RecyclerView list = black.findViewById(R.id.recyclerView);
        waitFor("black listed", () -> list.getChildCount() == 1);
        // The only black-list row shows B's id.
        assertEquals(b, rowText(list, 0, R.id.tvNickname));

        contextMenu(black, list.getChildAt(0), R.string.Remove_from_black_list);
        waitFor("unlisted", () -> list.getChildCount() == 0 && !storedContacts().contains(b));
        assertNull(ContactsManager.Instance().get(b));
        // With the black list empty, its back_text view is visible.
        assertEquals(View.VISIBLE, black.findViewById(R.id.back_text).getVisibility());
    }

    @Test
    public void contactSearchFindsAliasSetInProfile() throws Exception {
        // The random suffix keeps the alias different on every run, so the search below finds
        // exactly one account.
        String alias = "finder " + UUID.randomUUID().toString().substring(0, 8);
        // After creating the account, login's intent opens the profile-filling screen, which is
        // started directly.
        FillProfileInfoActivity fill = start(FillProfileInfoActivity.class, login(newPhrase(), true));
        String b = Cryptor.Instance().getMyAccountId();
        ((EditText) fill.findViewById(R.id.etNickname)).setText(alias);
        ((EditText) fill.findViewById(R.id.etInfo)).setText("likes tea");
        fill.findViewById(R.id.fab).performClick();
        // Alias and info are read back from the external service until both are saved.
        waitFor("profile saved", () -> alias.equals(ExternalService.Instance().okGetAccountAlias(b).data)
                && "likes tea".equals(ExternalService.Instance().okGetAccountInfo(b).data));

        // A second new account does the search, so the first one is not a contact of it.
        MainActivity main = openMain(newPhrase(), true);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1); // its button opens the search
        main.findViewById(R.id.fab).performClick();
        ContactSearchActivity search = follow(main, ContactSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_etSearch)).setText(alias.substring(7));
        // The search text is alias.substring(7), which drops the 7 characters of "finder " and
        // keeps only the random part, so a partial alias must find the account.
        search.findViewById(R.id.search_ibSearch).performClick();
        RecyclerView results = search.findViewById(R.id.search_rvResults);
        waitFor("found", () -> results.getVisibility() == View.VISIBLE && results.getChildCount() == 1);
        assertEquals(alias, rowText(results, 0, R.id.li_search_tvNickname));
        assertEquals(b, rowText(results, 0, R.id.li_search_tvAccountId));
        assertEquals("likes tea", rowText(results, 0, R.id.li_search_tvInfo));
        // The add button is shown because the found account is not a contact yet, and the
        // no-results text is gone.
        assertEquals(View.VISIBLE, results.getChildAt(0).findViewById(R.id.li_search_ibAdd).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.search_tvNoResults).getVisibility());
    }
}
