/*
 * Persists Message rows in the messages table of a caller-supplied database. After saves and
 * updates that change a row, it updates the TrsCache singleton and then posts an event through
 * ChatApp. Whole messages go through replace. Partial changes go through the private update
 * helper, which re-reads the row and posts MessageUpdatedEvent, while setViewed uses its own
 * guarded update and posts MessageViewedEvent. Reads return a single message, the messages of one
 * talk, or one overview item per talk that pairs a message with that talk's unviewed count.
 */
package coin.crypto.eon.chatClient.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.events.MessageSavedEvent;
import coin.crypto.eon.chatClient.events.MessageUpdatedEvent;
import coin.crypto.eon.chatClient.events.MessageViewedEvent;
import coin.crypto.eon.chatClient.objects.Message;

import java.util.ArrayList;

public class MessagesStorageOperations {

    private final SQLiteDatabase _db;

    public MessagesStorageOperations(SQLiteDatabase db){
        _db = db;
    }


    public void clear()
    {
        _db.delete(MessagesConstant.TABLE_NAME, null, null);
    }


    public Message get(long trId)
    {
        Cursor cur = _db.query(MessagesConstant.TABLE_NAME,
                null,
                MessagesConstant.FIELD_TRID+" = ?",
                new String[]{String.valueOf(trId)},
                null, null,null);

        // Returns null when this trId is not stored.
        Message message = cur.moveToFirst()? parseRow(cur): null;
        cur.close();

        return message;
    }



    public ArrayList<TrsCache.Item> getMsgsOverview()
    {
        // Produces one row per talkId. The plain columns come from a row of that talk picked by
        // SQLite, and cnt is the talk's row count minus its viewed flags: 5 messages with 3 viewed
        // give cnt 2. HAVING MAX(timestamp) drops any talk whose largest timestamp is 0. Talks are
        // ordered by the timestamp of the picked row, newest first.
        Cursor cur =  _db.query(MessagesConstant.TABLE_NAME,
                                new String[]{
                                        MessagesConstant.FIELD_TRID,
                                        MessagesConstant.FIELD_SENDER,
                                        MessagesConstant.FIELD_RECIPIENT,
                                        MessagesConstant.FIELD_CONTENT,
                                        MessagesConstant.FIELD_TYPE,
                                        MessagesConstant.FIELD_TIMESTAMP,
                                        MessagesConstant.FIELD_CONFIRMED,
                                        MessagesConstant.FIELD_HIDED,
                                        MessagesConstant.FIELD_TALK_ID,
                                        MessagesConstant.FIELD_VIEWED,
                                        "COUNT(*)-SUM("+MessagesConstant.FIELD_VIEWED+") AS cnt"
                                },
                                 null,
                                 null, MessagesConstant.FIELD_TALK_ID, "MAX("+MessagesConstant.FIELD_TIMESTAMP+")", MessagesConstant.FIELD_TIMESTAMP +" DESC");

        ArrayList<TrsCache.Item> rets = new ArrayList<>();

        while(cur.moveToNext())
        {
            TrsCache.Item item = new TrsCache.Item();
            // parseRow looks up columns by name, so it ignores the extra cnt column, which is read
            // separately on the next line.
            item.msg = parseRow(cur);
            item.newCount = cur.getLong(cur.getColumnIndex("cnt"));
            rets.add(item);
        }

        cur.close();
        return rets;
    }



    /**
     * Returns the talk's messages oldest first, since the order is ascending timestamp; an unknown
     * talkId gives an empty list, not null.
     */
    public ArrayList<Message> getMsgsForTalk(long talkId) throws Exception
    {
        String where = MessagesConstant.FIELD_TALK_ID+" = ? ";
        String[] args = new String[]{String.valueOf(talkId)};
        String order = MessagesConstant.FIELD_TIMESTAMP;

        Cursor cur =  _db.query(MessagesConstant.TABLE_NAME,
                null,
                where,
                args,
                null, null,order);

        ArrayList<Message> msgs = new ArrayList<>();
        while (cur.moveToNext())
        {
            msgs.add(parseRow(cur));
        }

        cur.close();
        return msgs;
    }




    public void save(Message message)
    {

        ContentValues cv = new ContentValues();
        cv.put(MessagesConstant.FIELD_TRID, message.trId);
        cv.put(MessagesConstant.FIELD_SENDER, message.sender);
        cv.put(MessagesConstant.FIELD_RECIPIENT, message.recipient);
        cv.put(MessagesConstant.FIELD_CONTENT, message.content);
        cv.put(MessagesConstant.FIELD_TYPE, message.type);
        cv.put(MessagesConstant.FIELD_TIMESTAMP, message.timestamp);
        cv.put(MessagesConstant.FIELD_CONFIRMED, message.confirmed? 1 : 0);
        cv.put(MessagesConstant.FIELD_HIDED, message.hided? 1 : 0);
        cv.put(MessagesConstant.FIELD_TALK_ID, message.talkId);
        cv.put(MessagesConstant.FIELD_VIEWED, message.viewed? 1 :0);

        // replace removes any row with this trId before inserting, so re-saving overwrites
        // confirmed, hided and viewed with the object's current values.
        _db.replace(MessagesConstant.TABLE_NAME, null, cv);

        // The cache receives the message before MessageSavedEvent is posted to listeners.
        TrsCache.Instance().onMessageSaved(message);
        ChatApp.getApp().postEvent(new MessageSavedEvent(message));
    }


    public void setViewed(long trId)
    {

        ContentValues cv = new ContentValues();
        cv.put(MessagesConstant.FIELD_VIEWED, 1);

        // The viewed = 0 condition makes setViewed idempotent: a message that is already viewed
        // updates zero rows and sends no notification, and a missing trId also sends none.
        String where = MessagesConstant.FIELD_TRID+" = ? AND "+MessagesConstant.FIELD_VIEWED+" = ?";
        String[] args = {String.valueOf(trId), String.valueOf(0)};

        int rowNum = _db.update(MessagesConstant.TABLE_NAME, cv, where, args);

        if(rowNum > 0) {

            // The row is re-read so the cache and listeners get the full stored message, not just
            // its id.
            Message m = get(trId);
            if (m != null) {
                TrsCache.Instance().onMessageViewed(m);
                ChatApp.getApp().postEvent(new MessageViewedEvent(m));
            }
        }
    }


    /**
     * Changes only the confirmed column through update, which notifies only when a row with this
     * trId exists.
     */
    public void updateConfirmed(long trId, boolean confirmed)
    {
        ContentValues cv = new ContentValues();
        cv.put(MessagesConstant.FIELD_CONFIRMED, confirmed? 1 : 0);

        update(trId, cv);
    }

    /**
     * Hides a message by blanking its content and setting hided. The row stays in place, so
     * get(trId) still finds it.
     */
    public void removeContent(long trId)
    {
        ContentValues cv = new ContentValues();
        // content is declared NOT NULL, so it is blanked with an empty string; a null here would
        // make the update fail.
        cv.put(MessagesConstant.FIELD_CONTENT, "");
        cv.put(MessagesConstant.FIELD_HIDED, 1);

        update(trId, cv);
    }



    public void removeContent(String sender, String recipient, int timestamp)
    {
        // hides every message from sender to recipient with timestamp <= the given one

        String[] fields = {MessagesConstant.FIELD_TRID};
        // The arguments are bound as strings; SQLite applies the column's integer affinity to
        // them, so the timestamp <= test compares numerically.
        String where = MessagesConstant.FIELD_RECIPIENT+" = ? AND "+MessagesConstant.FIELD_SENDER+" = ?  AND "+ MessagesConstant.FIELD_TIMESTAMP +" <= ?";
        // The argument order must match the placeholders: recipient, then sender, then timestamp.
        String[] args = {recipient, sender, Integer.toString(timestamp)};

        // Only trIds are selected; each matching row is then hidden one at a time while this
        // cursor is still open.
        Cursor cur = _db.query(MessagesConstant.TABLE_NAME, fields, where, args, null, null, null);

        while (cur.moveToNext())
        {
           long trId = cur.getLong(0);
           // Going through removeContent(long) gives every matched message its own update, cache
           // refresh and MessageUpdatedEvent.
           removeContent(trId);
        }

        cur.close();
    }


    /**
     * Returns null and notifies nobody when no row has this trId. Otherwise it re-reads the
     * message, updates the cache, posts MessageUpdatedEvent and returns the message; the callers
     * shown here ignore that return value.
     */
    private Message update(long trId, ContentValues cv)
    {
        String where = MessagesConstant.FIELD_TRID+" = ? ";
        String[] args = {String.valueOf(trId)};

        int rowsAffected = _db.update(MessagesConstant.TABLE_NAME, cv, where, args);
        if(rowsAffected <= 0)
        {
            return null;
        }
        else
        {
            Message message = get(trId);
            if(message!=null) {
                TrsCache.Instance().onMessageUpdated(message);
                ChatApp.getApp().postEvent(new MessageUpdatedEvent(message));
            }
            return message;
        }
    }


    private Message parseRow(Cursor c)
    {
        Message msg = new Message();

        msg.trId = c.getLong(c.getColumnIndex(MessagesConstant.FIELD_TRID));
        msg.sender = c.getString(c.getColumnIndex(MessagesConstant.FIELD_SENDER));
        msg.recipient = c.getString(c.getColumnIndex(MessagesConstant.FIELD_RECIPIENT));
        msg.content = c.getString(c.getColumnIndex(MessagesConstant.FIELD_CONTENT));
        // type is read from the integer column and narrowed back to byte.
        msg.type = (byte)c.getLong(c.getColumnIndex(MessagesConstant.FIELD_TYPE));
        msg.timestamp = c.getInt(c.getColumnIndex(MessagesConstant.FIELD_TIMESTAMP));
        msg.confirmed = c.getLong(c.getColumnIndex(MessagesConstant.FIELD_CONFIRMED))>0;
        msg.hided = c.getLong(c.getColumnIndex(MessagesConstant.FIELD_HIDED))>0;
        msg.talkId = c.getLong(c.getColumnIndex(MessagesConstant.FIELD_TALK_ID));
        // viewed is read with getInt while the other flags use getLong; in both cases any value
        // above zero means true.
        msg.viewed = c.getInt(c.getColumnIndex(MessagesConstant.FIELD_VIEWED))>0;

        return msg;
    }

}
