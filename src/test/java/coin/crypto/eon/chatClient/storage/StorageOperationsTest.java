/*
 * Checks the storage tables against the shared TrsCache. Four rows go into the message, payment
 * and event tables, and the test checks per-talk overviews, unread counts, lookups and deletions,
 * then the ordering and removal of blocks by height. A random storage name keeps its data apart
 * from other runs.
 */
package coin.crypto.eon.chatClient.storage;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.UUID;

import org.junit.Test;

import coin.crypto.eon.chatClient.AppTestBase;
import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.objects.*;

public class StorageOperationsTest extends AppTestBase {
    @Test
    public void overviewUnreadCountsViewedPaymentsEventsAndBlocks() throws Exception {
        ChatApp.getApp().initStorage("EON-TEST-" + UUID.randomUUID());
        StorageOperations so = ChatApp.getApp().getStorageOps();
        TrsCache tc = TrsCache.Instance();
        tc.init();
        // Talk 1 holds trIds 9, 1 and 5, and talk 2 holds trId 7. Only trId 1 starts as viewed,
        // and for events the second value is the event type.
        for (int[] r : new int[][]{{9, 1, 10, 0}, {1, 1, 30, 1}, {5, 1, 20, 0}, {7, 2, 40, 0}}) {
            Message m = new Message(); // trId, talkId, timestamp, viewed
            m.trId = r[0]; m.talkId = r[1]; m.timestamp = r[2]; m.viewed = r[3] == 1;
            m.sender = m.recipient = m.content = "x";
            so.getMsgsSo().save(m);
            Payment p = new Payment();
            p.trId = r[0]; p.timestamp = r[2]; p.viewed = m.viewed; p.contragent = "x";
            so.getPaysSo().save(p);
            Event e = new Event();
            e.trId = r[0]; e.type = (byte) r[1]; e.data = "d" + r[1]; e.timestamp = r[2]; e.sender = "x";
            so.getEventsSo().save(e);
        }
        ArrayList<TrsCache.Item> ov = so.getMsgsSo().getMsgsOverview();
        // The overview has one item per talk, newest first. Talk 2 (timestamp 40) comes before
        // talk 1, whose newest item is trId 1 (timestamp 30), with 9 and 5 still unread.
        assertEquals(2, ov.size());
        assertEquals(7, ov.get(0).msg.trId);
        assertEquals(1, ov.get(1).msg.trId); // newest of talk 1
        assertEquals(2, ov.get(1).newCount);
        so.getMsgsSo().setViewed(9);
        // Marking a message viewed twice counts once: unread falls from 3 (9, 5, 7) to 2, not 1.
        so.getMsgsSo().setViewed(9);
        so.getPaysSo().setViewed(9);
        so.getEventsSo().setViewed(9);
        assertEquals(2, tc.getNotViewedMsgsCount());
        assertEquals(1, so.getMsgsSo().getMsgsOverview().get(1).newCount);
        assertEquals(2, so.getPaysSo().getNotViewedCount());
        assertEquals(3, so.getEventsSo().getNotViewedCount());
        assertEquals(7, so.getEventsSo().get((byte) 2, "d2").trId);
        // Event lookup needs both the type and the data to match.
        assertNull(so.getEventsSo().get((byte) 2, "d1"));
        // The id 42 matches no row and is skipped. Only the viewed payments 9 and 1 remain, so the
        // cached unread payment count must drop to 0.
        so.getPaysSo().removeByIds(new Long[]{5L, 7L, 42L});
        assertNull(so.getPaysSo().get(7));
        assertEquals(2, so.getPaysSo().getAll().size());
        assertEquals(0, tc.getNotViewedPaysCount());

        for (int h = 1; h <= 5; h++) {
            Block b = new Block();
            b.id = "B" + h; b.height = h; b.previousBlock = b.cumulativeDifficulty = "x";
            so.getBlocksSo().save(b);
        }
        // Ids come back by height, highest first, at most the requested count.
        assertArrayEquals(new String[]{"B5", "B4", "B3"}, so.getBlocksSo().getLastBlockIds(3));
        so.getBlocksSo().removeByIds(new String[]{"B5", "B3", "B9"});
        // Asking for more than exist returns only the three left after removal, still by
        // descending height.
        assertArrayEquals(new String[]{"B4", "B2", "B1"}, so.getBlocksSo().getLastBlockIds(9));
    }
}
