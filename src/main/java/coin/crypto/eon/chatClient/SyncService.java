package coin.crypto.eon.chatClient;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import coin.crypto.eon.chatClient.events.NeedSyncRestartEvent;
import coin.crypto.eon.chatClient.events.SyncEvent;
import coin.crypto.eon.chatClient.objects.Block;
import coin.crypto.eon.chatClient.objects.Transaction;
import coin.crypto.eon.chatClient.storage.StorageOperations;
import coin.crypto.eon.peerClient.PeerClient;
import coin.crypto.eon.peerClient.responses.GetBlocksResponse;
import coin.crypto.eon.utils.Tools;

/**
 * Every SYNC_PERIOD ms a background thread asks the peer for the blocks after the newest stored
 * one it knows, drops stored blocks the peer no longer has, and saves the new blocks' transactions
 * as confirmed. Saving them hands them to TransactionProcessor, which stores messages, payments
 * and events and sends the broadcasts.
 */
public class SyncService extends Service {
    private static final String LOG_TAG = "SyncService";
    private static final long SYNC_PERIOD = 5000;
    private static final int LAST_BLOCK_IDS_LIMIT = 10;
    /**
     * A restart starts a new thread while the old one may still be syncing.
     */
    private static final Object lock = new Object();

    private volatile boolean _stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!_stopped) {
                    sync();
                    try {
                        Thread.sleep(SYNC_PERIOD);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        _stopped = true;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sync() {
        ChatApp.getApp().getMtBus().post(new SyncEvent(true));
        boolean connected = false;
        synchronized (lock) {
            try {
                // Singletons lost with the process are set up again; screens then reload contacts
                // and restart this service.
                if (ChatTools.checkInit()) {
                    ChatApp.getApp().getMtBus().post(new NeedSyncRestartEvent());
                }
                StorageOperations so = ChatApp.getApp().getStorageOps();
                GetBlocksResponse r = PeerClient.Instance().okGetBlocks(so.getBlocksSo().getLastBlockIds(LAST_BLOCK_IDS_LIMIT));
                if (r.hasError()) {
                    throw new Exception(r.getErrorMessage("okGetBlocks"));
                }
                connected = true;

                String[] staleBlockIds = so.getBlocksSo().getBlockIdsHeightFrom(r.commonBlockHeight + 1);
                if (staleBlockIds.length > 0) {
                    Transaction[] staleTrs = so.getTransSo().getTrsByBlockIds(staleBlockIds);
                    Long[] staleTrIds = new Long[staleTrs.length];
                    for (int i = 0; i < staleTrs.length; i++)
                        staleTrIds[i] = staleTrs[i].getId();
                    so.getTransSo().removeByIds(staleTrIds);
                    so.getBlocksSo().removeByIds(staleBlockIds);
                }

                for (Block block : r.blocks) {
                    Transaction[] trs = Transaction.parse(block.transactions);
                    for (Transaction tr : trs) {
                        tr.block = Tools.BlockIdDecode(block.id);
                        tr.confirmationState = Transaction.CONF_STATE_CONFIRMED;
                    }
                    so.getTransSo().save(trs);
                }
                so.getBlocksSo().save(r.blocks);
            } catch (Exception exc) {
                Log.d(LOG_TAG, "sync failed", exc);
            }
        }
        ChatApp.getApp().isPeerConnected = connected;
        ChatApp.getApp().getMtBus().post(new SyncEvent(false));
    }
}
