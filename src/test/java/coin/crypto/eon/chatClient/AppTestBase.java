package coin.crypto.eon.chatClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import coin.crypto.eon.chatClient.activities.LoginActivity;
import coin.crypto.eon.chatClient.activities.MainActivity;
import coin.crypto.eon.peerClient.ExternalService;

/** Starts the app from its launcher, LoginActivity, against the stubs/ replacements (bash stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Each test has a new ChatApp and bus, but the singleton still thinks it is registered on the old one. */
    @Before
    public void forgetOldBus() {
        TransactionProcessor.Instance()._inited = false;
    }

    /** Leaves no registration on this test's bus behind for the next test. */
    @After
    public void unregister() {
        TransactionProcessor.Instance().unInit();
    }

    /** Runs the main looper until the condition holds, letting background threads and the network work. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static String newPhrase() {
        return "phrase " + UUID.randomUUID();
    }

    /** Logs in (or creates the account) through LoginActivity and returns the intent of the screen it opens. */
    public static Intent login(String phrase, boolean create) throws Exception {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity a = c.get();
        ((CheckBox) a.findViewById(R.id.chkCreate)).setChecked(create);
        ((EditText) a.findViewById(R.id.edtPassPhrase)).setText(phrase);
        waitFor("peer check", () -> a.findViewById(R.id.btnLogin).isEnabled());
        a.findViewById(R.id.btnLogin).performClick();
        waitFor("login", () -> a.isFinishing() || a.findViewById(R.id.btnLogin).isEnabled());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("login failed", next);
        return next;
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    /** Creates an account and returns its id (Cryptor is left on it). */
    public static String newAccount(String phrase) throws Exception {
        login(phrase, true);
        return Cryptor.Instance().getMyAccountId();
    }

    /** Creates an account with an alias and info, so that the app's lookups of it find them. */
    public static String newNamedAccount(String phrase) throws Exception {
        String id = newAccount(phrase);
        ExternalService.Instance().okSetAccountAliasForChat("alias " + id, phrase);
        ExternalService.Instance().okSetAccountInfoForChat("info " + id, phrase);
        return id;
    }

    /** Follows the intent the activity started last, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    /** Clicks the row of the navigation drawer that shows the given text. */
    public static void clickDrawerItem(Activity a, int textId) {
        View v = find(a.getWindow().getDecorView(), a.getString(textId));
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        v.performClick();
    }

    public static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Logs in and waits until the first screen has loaded the contacts and started the sync service. */
    public static MainActivity openMain(String phrase, boolean create) throws Exception {
        MainActivity main = start(MainActivity.class, login(phrase, create));
        waitFor("contacts loaded", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return main;
    }

    /** Long-presses the row and picks the item of the context menu that pops up. */
    public static void contextMenu(Activity a, View row, int titleId) {
        row.performLongClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (a.getString(titleId).equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                return;
            }
        throw new AssertionError("no menu item " + a.getString(titleId));
    }

    /** Runs the SyncService that the first screen has asked for, as Android would; destroy it after. */
    public static ServiceController<SyncService> startSync() throws Exception {
        waitFor("sync service started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return Robolectric.buildService(SyncService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }
}
