/*
 * Tests the profile, help, payment and logout screens. Payments are checked by reading balances
 * from PeerClient through balance, which turns the asynchronous callback into a value by polling.
 * Money checks use EMISSION as each new account's starting balance, so a sender ends below it by
 * amount plus fee and a recipient above it by the amount.
 */
package coin.crypto.eon.chatClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import coin.crypto.eon.chatClient.activities.BaseActivity;
import coin.crypto.eon.chatClient.activities.FillProfileInfoActivity;
import coin.crypto.eon.chatClient.activities.HelpActivity;
import coin.crypto.eon.chatClient.activities.LoginActivity;
import coin.crypto.eon.chatClient.activities.MainActivity;
import coin.crypto.eon.chatClient.activities.PaymentCreateActivity;
import coin.crypto.eon.chatClient.activities.ProfileActivity;
import coin.crypto.eon.chatClient.activities.QRcodeActivity;
import coin.crypto.eon.chatClient.asynkTasks.CreatePaymentAsyncTask;
import coin.crypto.eon.chatClient.fragments.PaymentsFragment;
import coin.crypto.eon.peerClient.ExternalService;
import coin.crypto.eon.peerClient.PeerClient;
import coin.crypto.eon.peerClient.responses.GetBalanceResponse;

public class ProfilePaymentsTest extends AppTestBase {
    /**
     * The starting balance the assertions take for each new account; for example, after paying
     * 1000 with fee 10, the sender is expected at EMISSION - 1010 and the recipient at EMISSION +
     * 1000.
     */
    private static final long EMISSION = 1500000000L;

    /**
     * -1 means no answer yet and -2 an error response; waitFor stops on either, so an error comes
     * back as -2 and fails the balance comparisons.
     */
    private static long balance(String accountId) throws Exception {
        final AtomicLong b = new AtomicLong(-1);
        PeerClient.Instance().getBalance(accountId, r -> b.set(r.hasError() ? -2 : ((GetBalanceResponse) r).balance));
        waitFor("balance", () -> b.get() != -1);
        return b.get();
    }

    @Test
    public void fillProfileInfoSavesAliasAndInfo() throws Exception {
        FillProfileInfoActivity a = start(FillProfileInfoActivity.class, login(newPhrase(), true));
        String id = Cryptor.Instance().getMyAccountId();
        ((EditText) a.findViewById(R.id.etNickname)).setText("nick " + id);
        ((EditText) a.findViewById(R.id.etInfo)).setText("about me");
        a.findViewById(R.id.fab).performClick();
        // The floating button must start the main screen with the same account id in its extra and
        // finish the profile-filling screen.
        assertEquals(id, follow(a, MainActivity.class).getIntent().getStringExtra("myAccountId"));
        assertTrue(a.isFinishing());
        waitFor("alias and info saved", () -> ("nick " + id).equals(ExternalService.Instance().okGetAccountAlias(id).data)
                && "about me".equals(ExternalService.Instance().okGetAccountInfo(id).data));
    }

    @Test
    public void profileQrCodeScansToTheAccountId() throws Exception {
        String phrase = newPhrase();
        String id = newAccount(phrase);
        // The alias is set so that the profile screen has a nickname to show.
        ExternalService.Instance().okSetAccountAliasForChat("alias " + id, phrase);
        MainActivity main = start(MainActivity.class, login(phrase, false));
        main.moveTo(BaseActivity.VIEW_STATE_PROFILE);
        ProfileActivity profile = follow(main, ProfileActivity.class);
        assertEquals(id, text(profile, R.id.profile_etAccountId));
        waitFor("alias shown", () -> ("alias " + id).equals(text(profile, R.id.profile_etNickname)));
        // The profile's QR image is used below as the picture the camera returns.
        ImageView qr = profile.findViewById(R.id.iv_QR);

        // The app scans account ids where it asks for one, e.g. the payment recipient.
        main.moveTo(BaseActivity.VIEW_STATE_PAYMENT_CREATE);
        PaymentCreateActivity pay = follow(main, PaymentCreateActivity.class);
        // The scan button starts QRcodeActivity, which in turn asks the camera for a picture with
        // ACTION_IMAGE_CAPTURE.
        pay.findViewById(R.id.ibQrScan).performClick();
        Intent scanIntent = shadowOf(pay).getNextStartedActivity();
        QRcodeActivity scan = start(QRcodeActivity.class, new Intent(scanIntent));
        Intent camera = shadowOf(scan).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries the profile's QR bitmap in the "data" extra, the form that
        // image capture returns a thumbnail in.
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", ((BitmapDrawable) qr.getDrawable()).getBitmap()));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The scan screen's result is delivered to the payment screen as the answer to the intent
        // it started.
        shadowOf(pay).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals(id, text(pay, R.id.iacAccountId));
        // llNumbers becomes visible once the scanned recipient has been looked up.
        waitFor("scanned recipient found", () -> pay.findViewById(R.id.llNumbers).getVisibility() == View.VISIBLE);
    }

    @Test
    public void helpShowsHelpText() throws Exception {
        MainActivity main = start(MainActivity.class, login(newPhrase(), true));
        clickDrawerItem(main, R.string.Help);
        HelpActivity help = follow(main, HelpActivity.class);
        assertEquals(help.getString(R.string.Help), help.getTitle().toString());
        ViewGroup content = help.findViewById(android.R.id.content);
        // The help text is the first child of the first child of the content view.
        TextView tv = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(help.getString(R.string.login_help), tv.getText().toString());
    }

    @Test
    public void paymentCreateSendsMoney() throws Exception {
        String recipient = newAccount(newPhrase());
        MainActivity main = start(MainActivity.class, login(newPhrase(), true));
        String sender = Cryptor.Instance().getMyAccountId();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Going to page 2, away to 0 and back again recreates the payments tab's view; the check
        // below then expects exactly one balance view in its container.
        pager.setCurrentItem(2);
        pager.setCurrentItem(0); // the payments tab's view is dropped here and made again below
        pager.setCurrentItem(2);
        ViewGroup balanceBox = main.findViewById(R.id.fBalanceViewContainer);
        waitFor("balance view", () -> balanceBox.getChildCount() > 0);
        assertEquals(1, balanceBox.getChildCount());
        main.findViewById(R.id.fab).performClick();
        // peek leaves the intent in place for follow, and the copy is reused to open a second
        // payment screen later.
        Intent payIntent = shadowOf(main).peekNextStartedActivity();
        PaymentCreateActivity pay = follow(main, PaymentCreateActivity.class);
        EditText to = pay.findViewById(R.id.iacAccountId);
        to.setText(recipient);
        // The text changes before the lookup of the full id answers; about 2 s of looper runs, 50
        // times 40 ms, must then leave the recipient fields hidden, so the late answer for the
        // first text does not count for the truncated one.
        to.setText(recipient.substring(1)); // before the lookup of the first text answers
        for (int i = 0; i < 50; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.llNumbers).getVisibility());
        to.setText(recipient);
        waitFor("recipient found", () -> pay.findViewById(R.id.llNumbers).getVisibility() == View.VISIBLE);
        ((EditText) pay.findViewById(R.id.etAmount)).setText("1000");
        ((EditText) pay.findViewById(R.id.etFee)).setText("10");
        assertEquals(View.VISIBLE, pay.findViewById(R.id.fabCreate).getVisibility());
        pay.findViewById(R.id.fabCreate).performClick();
        waitFor("payment created", pay::isFinishing);
        // The recipient gains the 1000 sent, and the sender loses 1000 plus the fee of 10.
        assertEquals(EMISSION + 1000, balance(recipient));
        assertEquals(EMISSION - 1010, balance(sender));

        // The screen turns while a second payment is being made.
        ActivityController<PaymentCreateActivity> c = Robolectric.buildActivity(PaymentCreateActivity.class, payIntent).setup();
        ((EditText) c.get().findViewById(R.id.iacAccountId)).setText(recipient);
        waitFor("recipient found", () -> c.get().findViewById(R.id.llNumbers).getVisibility() == View.VISIBLE);
        ((EditText) c.get().findViewById(R.id.etAmount)).setText("5");
        ((EditText) c.get().findViewById(R.id.etFee)).setText("1");
        c.get().findViewById(R.id.fabCreate).performClick();
        // The activity is recreated right after the click; the balance reaching EMISSION + 1005,
        // the 1000 from before plus 5, shows that the second payment still went through.
        c.recreate();
        waitFor("second payment made", () -> balance(recipient) == EMISSION + 1005);
    }

    @Test
    public void paymentsListShowsSyncedPaymentAndBalance() throws Exception {
        String recipient = newAccount(newPhrase());
        String phrase = newPhrase();
        newAccount(phrase);
        // The account created last is the one the 700 payment with fee 5 is sent from; get waits
        // for the task and a null result fails the test.
        assertNotNull(new CreatePaymentAsyncTask().execute(recipient, 700L, 5L).get());

        MainActivity main = start(MainActivity.class, login(phrase, false));
        ServiceController<SyncService> sync = startSync();
        try {
            ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
            View tab = null;
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof PaymentsFragment) tab = f.getView();
            RecyclerView list = tab.findViewById(R.id.recyclerView);
            TextView balance = tab.findViewById(R.id.tvBalance);
            // The whole chain is synced, 100 blocks every 5 s; only the emission and the payment are mine.
            for (int i = 0; ; i++) {
                try {
                    waitFor("payments synced", () -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
                    break;
                } catch (AssertionError e) {
                    if (i == 3 || list.getAdapter().getItemCount() > 2) throw e;
                }
            }
            // The balance is formatted with grouping in the default locale; for example, EMISSION
            // - 705 = 1499999295 shows as "1,499,999,295" with English grouping.
            waitFor("balance shown", () -> String.format("%,d", EMISSION - 705).equals(balance.getText().toString()));
            // Rows are newest first; the emission and the payment may share a second.
            int mine = "-700".equals(rowText(list, 0, R.id.tvAmount)) ? 0 : 1;
            assertEquals("-700", rowText(list, mine, R.id.tvAmount));
            assertEquals(recipient, rowText(list, mine, R.id.tvContragent));
            assertEquals(String.format("+%,d", EMISSION), rowText(list, 1 - mine, R.id.tvAmount));
        } finally {
            sync.destroy();
        }
    }

    @Test
    public void logoutFromMenuForgetsSecretPhrase() throws Exception {
        Intent i = login(newPhrase(), true).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup(); // kept to destroy it
        MainActivity main = c.get();
        clickDrawerItem(main, R.string.Logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first item in the logout dialog's list and then confirms with the positive
        // button.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("logged out", main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is taken through pause, stop and destroy before the stored secret phrase
        // is checked to be cleared.
        c.pause().stop().destroy();
        assertNull(ChatApp.getApp().getLastSecretPhrase());
        LoginActivity login = start(LoginActivity.class, next);
        // The login screen that opens next shows an empty pass phrase.
        assertEquals("", text(login, R.id.edtPassPhrase));
    }
}
