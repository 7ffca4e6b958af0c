/*
 * Keeps a summary for each talk in a map keyed by talk id, plus two unviewed counters, all guarded
 * by the object's monitor so calls from different threads see consistent values. init rebuilds
 * everything from storage and must run before reads mean anything; unInit empties it. The save
 * hooks add to the counts and the viewed hooks subtract, so each record has to pass each hook only
 * once.
 */
package coin.crypto.eon.chatClient.storage;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.objects.Event;
import coin.crypto.eon.chatClient.objects.Message;
import coin.crypto.eon.chatClient.objects.Payment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * In-memory copy of the last message and the unviewed count of each talk, and of the unviewed
 * payment and event counts. init loads them from storage; the storage operations keep them in
 * step through the on* hooks.
 */
public class TrsCache {

    /**
     * Summary of one talk: msg is its newest known message and newCount is how many of its
     * messages are not viewed yet.
     */
    public static class Item {
        public Message msg;
        public long newCount;
    }

    private static TrsCache instance;

    /**
     * Keyed by talk id; holds only talks with at least one message loaded or saved.
     */
    private final HashMap<Long, Item> _items = new HashMap<>();
    private long _notViewedPaysCount;
    private long _notViewedEventsCount;
    private boolean _inited;

    public static TrsCache Instance() {
        if (instance == null) {
            instance = new TrsCache();
        }
        return instance;
    }

    public synchronized void init() {
        // Cleared first so talks removed from storage since the last init do not linger.
        _items.clear();
        for (Item item : ChatApp.getApp().getStorageOps().getMsgsSo().getMsgsOverview()) {
            // If the overview lists a talk twice, the later row wins.
            _items.put(item.msg.talkId, item);
        }
        _notViewedPaysCount = ChatApp.getApp().getStorageOps().getPaysSo().getNotViewedCount();
        _notViewedEventsCount = ChatApp.getApp().getStorageOps().getEventsSo().getNotViewedCount();
        _inited = true;
    }

    public synchronized boolean inited() {
        return _inited;
    }

    public synchronized void unInit() {
        _items.clear();
        _notViewedPaysCount = 0;
        _notViewedEventsCount = 0;
        _inited = false;
    }

    public synchronized Item getItem(long talkId) {
        return _items.get(talkId);
    }

    public synchronized Message getLastMsg(long talkId) {
        Item item = _items.get(talkId);
        return item != null ? item.msg : null;
    }

    /**
     * Builds a new list in the map's unspecified order, so callers can sort or change it without
     * touching the cache.
     */
    public synchronized ArrayList<Message> getLastMsgs() {
        ArrayList<Message> msgs = new ArrayList<>();
        for (Item item : _items.values()) {
            msgs.add(item.msg);
        }
        return msgs;
    }

    /**
     * Summed on each call instead of kept in a field; talks with 2 and 3 unviewed messages give 5.
     */
    public synchronized long getNotViewedMsgsCount() {
        long cnt = 0;
        for (Item item : _items.values()) {
            cnt += item.newCount;
        }
        return cnt;
    }

    public synchronized long getNotViewedPaysCount() {
        return _notViewedPaysCount;
    }

    public synchronized long getNotViewedEventsCount() {
        return _notViewedEventsCount;
    }

    /**
     * The message becomes the talk's last one unless that one is newer.
     */
    public synchronized void onMessageSaved(Message m) {
        Item item = _items.get(m.talkId);
        if (item == null) {
            item = new Item();
            _items.put(m.talkId, item);
        }
        // Uses <= so an equal timestamp still replaces: of two messages both stamped 100 and saved
        // in turn, the second one becomes last.
        if (item.msg == null || item.msg.timestamp <= m.timestamp) {
            item.msg = m;
        }
        // Counts an unviewed message even when it is older than the cached last message.
        if (!m.viewed) {
            item.newCount++;
        }
    }

    public synchronized void onMessageViewed(Message m) {
        Item item = _items.get(m.talkId);
        // Talks missing from the map are ignored.
        if (item != null) {
            item.newCount--;
            onMessageUpdated(m);
        }
    }

    public synchronized void onMessageUpdated(Message m) {
        Item item = _items.get(m.talkId);
        // Replaces the summary only when it is the same transaction as the cached last message, so
        // updating an older message leaves the summary alone.
        if (item != null && item.msg.trId == m.trId) {
            item.msg = m;
        }
    }

    public synchronized void onEventSaved(Event e) {
        if (!e.viewed) {
            _notViewedEventsCount++;
        }
    }

    /**
     * Subtracts one whatever e is; the count stays right only if each counted event is reported as
     * viewed once.
     */
    public synchronized void onEventViewed(Event e) {
        _notViewedEventsCount--;
    }

    public synchronized void onPaymentSaved(Payment p) {
        if (!p.viewed) {
            _notViewedPaysCount++;
        }
    }

    public synchronized void onPaymentViewed(Payment p) {
        _notViewedPaysCount--;
    }

    /**
     * The deleted rows are not known here, so the count is read again from storage.
     */
    public synchronized void onPaymentsDeleted() {
        _notViewedPaysCount = ChatApp.getApp().getStorageOps().getPaysSo().getNotViewedCount();
    }
}
