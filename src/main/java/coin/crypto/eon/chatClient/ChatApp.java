/*
 * Application object that sets up crash reporting, two event buses and an app-wide key-value store
 * in onCreate, then exposes itself through a static accessor so other code can reach them. A
 * per-account SQLite database is opened separately by initStorage once an account id is known, and
 * getStorageOps fails until then. The key-value store keeps the last peer and secret phrase across
 * launches, and postEvent sends each event to both buses.
 */
package coin.crypto.eon.chatClient;

import android.app.Application;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import coin.crypto.eon.chatClient.storage.KeyValueStorageHelper;
import coin.crypto.eon.chatClient.storage.KeyValueStorageOperations;
import coin.crypto.eon.chatClient.storage.StorageHelper;
import coin.crypto.eon.chatClient.storage.StorageOperations;
import coin.crypto.eon.utils.MainThreadBus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports are sent by HTTP POST to the configured form endpoint, and a toast is shown to the
 * user.
 */
@ReportsCrashes(
        formUri = "http://127.0.0.1:8081/logs/coin.crypto.eon.chatClient",
        httpMethod = HttpSender.Method.POST,
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text)
public class ChatApp extends Application {
    public boolean isPeerConnected;

    private static final String kvLastPeer = "lastPeer";
    private static final String kvLastSecretPhrase = "lastSecretPhrase";

    private StorageOperations _so;
    private KeyValueStorageOperations _kvSo;
    private KeyValueStorageHelper _kvHelper;
    private MainThreadBus _mtBus;
    private Bus _atBus;
    private SQLiteDatabase _db;
    private StorageHelper _helper;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        _mtBus = new MainThreadBus();
        // This bus accepts posts and registrations from any thread, unlike the main-thread bus
        // above.
        _atBus = new Bus(ThreadEnforcer.ANY);
        _kvHelper = new KeyValueStorageHelper(this);
        _kvSo = new KeyValueStorageOperations(_kvHelper.getWritableDatabase());
        // Set last, so getApp returns null until onCreate has finished the setup above.
        app = this;
    }

    private static ChatApp app = null;

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if(_helper != null){
            _helper.close();
        }
    }

    public static ChatApp getApp() {
        return app;
    }

    /**
     * Opens the database file named after the account, so account ABC gives ABC.db. Any previous
     * helper is closed first, so calling this again switches accounts. Empty or null ids are
     * rejected.
     */
    public void initStorage(String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            throw new RuntimeException("accountId should be not empty");
        }
        if(_helper != null){
            _helper.close();
        }
        _helper = new StorageHelper(this, accountId + ".db");
        _db = _helper.getWritableDatabase();
        // Write-ahead logging lets reads proceed while a write is in progress.
        _db.enableWriteAheadLogging();
        _so = new StorageOperations(_db);
    }

    public StorageOperations getStorageOps() {
        if (_so == null) {
            throw new RuntimeException("Storage is not initialized");
        }
        return _so;
    }

    public String getLastPeer() {
        return _kvSo.getValue(kvLastPeer);
    }

    public void setLastPeer(String peer) {
        _kvSo.setValue(kvLastPeer, peer);
    }

    public String getLastSecretPhrase() {
        return _kvSo.getValue(kvLastSecretPhrase);
    }

    public void setLastSecretPhrase(String secretPhrase) {
        _kvSo.setValue(kvLastSecretPhrase, secretPhrase);
    }

    public void removeLastSecretPhrase() {
        _kvSo.remove(kvLastSecretPhrase);
    }

    public MainThreadBus getMtBus() {
        return _mtBus;
    }

    public Bus getAtBus() {
        return _atBus;
    }

    /**
     * Posts to the any-thread bus first and then to the main-thread bus, so an object registered
     * on both receives the event twice.
     */
    public void postEvent(Object event) {
        _atBus.post(event);
        _mtBus.post(event);
    }
}
