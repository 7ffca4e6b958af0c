/*
 * Stores and fetches Event rows in the events table of a caller-supplied SQLiteDatabase. After a
 * save, or after a viewed flag actually changes, it updates the TrsCache singleton and then posts
 * an event through ChatApp. save replaces any row with the same trId. setViewed changes only rows
 * still at 0 and re-reads the row before notifying. Reads map rows through parseRow and close each
 * cursor before returning.
 */
package coin.crypto.eon.chatClient.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.events.EventSavedEvent;
import coin.crypto.eon.chatClient.events.EventViewedEvent;
import coin.crypto.eon.chatClient.objects.Event;

import java.util.ArrayList;

public class EventsStorageOperations {

    private final SQLiteDatabase _db;

    public EventsStorageOperations(SQLiteDatabase db){
        _db = db;
    }


    public void clear()
    {
        _db.delete(EventsConstant.TABLE_NAME, null, null);
    }


    public Event get(long trId)
    {
        Cursor cur =  _db.query(EventsConstant.TABLE_NAME,
                null,
                EventsConstant.FIELD_TRID+" = ?",
                new String[]{String.valueOf(trId)},
                null, null,null);

        // Returns null when no event has this trId.
        Event event = cur.moveToFirst()? parseRow(cur): null;
        cur.close();

        return event;
    }


    public Event get(byte type, String data)
    {
        // Null data is rejected with a RuntimeException before any query runs.
        if (data==null)
            throw new RuntimeException("data should be not null");

        String where = EventsConstant.FIELD_TYPE+" = ? AND "+EventsConstant.FIELD_DATA+" = ? ";
        String[] args = new String[]{String.valueOf(type), data};

        Cursor cur =  _db.query(EventsConstant.TABLE_NAME,
                null,
                where,
                args,
                null, null,null);

        // Only the first match is returned; the type/data index is not unique, so several rows may
        // match.
        Event event = cur.moveToFirst()? parseRow(cur): null;
        cur.close();

        return event;
    }



    /**
     * Newest first by timestamp; an empty table gives an empty list, not null.
     */
    public ArrayList<Event> getAll() throws Exception
    {
        String order = EventsConstant.FIELD_TIMESTAMP+" DESC";
        Cursor cur =  _db.query(EventsConstant.TABLE_NAME,
                null, null, null, null, null,order);

        ArrayList<Event> events = new ArrayList<>();

        while (cur.moveToNext())
        {
            events.add(parseRow(cur));
        }

        cur.close();
        return events;
    }


    public void save(Event event)
    {

        ContentValues cv = new ContentValues();
        cv.put(EventsConstant.FIELD_TRID, event.trId);
        cv.put(EventsConstant.FIELD_TYPE, event.type);
        cv.put(EventsConstant.FIELD_SENDER, event.sender);
        cv.put(EventsConstant.FIELD_DATA, event.data);
        cv.put(EventsConstant.FIELD_TIMESTAMP, event.timestamp);
        cv.put(EventsConstant.FIELD_VIEWED, event.viewed? 1 : 0);

        // replace deletes any row with the same trId before inserting, so re-saving an event
        // overwrites every column, including viewed.
        _db.replace(EventsConstant.TABLE_NAME, null, cv);

        // The cache is updated before EventSavedEvent is posted; the result of replace is not
        // checked first.
        TrsCache.Instance().onEventSaved(event);
        ChatApp.getApp().postEvent(new EventSavedEvent(event));
    }


    public void setViewed(long trId) {

        ContentValues cv = new ContentValues();
        cv.put(EventsConstant.FIELD_VIEWED, 1);

        // The viewed = 0 condition makes repeat calls no-ops: once the flag is 1, update touches
        // zero rows and no notification is sent. A missing trId also sends none.
        String where = EventsConstant.FIELD_TRID+" = ? AND "+EventsConstant.FIELD_VIEWED+" = ?";
        String[] args = {String.valueOf(trId), String.valueOf(0)};

        int rowNum = _db.update(EventsConstant.TABLE_NAME, cv, where, args);
        if(rowNum>0) {
            // The row is re-read so the cache and listeners receive every stored field, not only
            // the trId.
            Event event = get(trId);
            if (event != null) {
                TrsCache.Instance().onEventViewed(event);
                ChatApp.getApp().postEvent(new EventViewedEvent(event));
            }
        }
    }


    private Event parseRow(Cursor c)
    {
        Event event = new Event();

        event.trId = c.getLong(c.getColumnIndex(EventsConstant.FIELD_TRID));
        // type is stored as an integer and narrowed back to byte here.
        event.type = (byte) c.getLong(c.getColumnIndex(EventsConstant.FIELD_TYPE));
        event.sender = c.getString(c.getColumnIndex(EventsConstant.FIELD_SENDER));
        event.data = c.getString(c.getColumnIndex(EventsConstant.FIELD_DATA));
        event.timestamp = c.getInt(c.getColumnIndex(EventsConstant.FIELD_TIMESTAMP));
        event.viewed = c.getLong(c.getColumnIndex(EventsConstant.FIELD_VIEWED))>0;

        return event;
    }


    public long getNotViewedCount()
    {
        // COUNT(*) without GROUP BY always returns exactly one row, so the fallback 0 only applies
        // if the cursor is somehow empty.
        Cursor cur = _db.query(EventsConstant.TABLE_NAME, new String[]{"COUNT(*) AS cnt"}, EventsConstant.FIELD_VIEWED + " = ? ", new String[]{String.valueOf(0)}, null, null, null);

        long l = cur.moveToNext()? cur.getLong(0): 0;

        cur.close();

        return l;
    }

}
