/*
 * Stores payment records in one SQLite table and tells the rest of the app about each change.
 * Reads turn each cursor row into a Payment through parseRow. save, setViewed and removeByIds
 * first change the table, then notify TrsCache and post an event through ChatApp, while
 * updateConfState posts its event only. Events are raised after the database call returns, so
 * listeners that read the table back see the new state.
 */
package coin.crypto.eon.chatClient.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.events.PaymentConfStateChangedEvent;
import coin.crypto.eon.chatClient.events.PaymentSavedEvent;
import coin.crypto.eon.chatClient.events.PaymentViewedEvent;
import coin.crypto.eon.chatClient.events.PaymentsDeletedEvent;
import coin.crypto.eon.chatClient.objects.Payment;

import java.util.ArrayList;

public class PaymentsStorageOperations {
    /**
     * The database handle is supplied by the caller and shared; nothing in this class opens or
     * closes it.
     */
    private final SQLiteDatabase _db;

    public PaymentsStorageOperations(SQLiteDatabase db) {
        _db = db;
    }

    public void clear() {
        _db.delete(PaymentsConstant.TABLE_NAME, null, null);
    }

    /**
     * Returns the row whose trId matches, or null when there is none; only the first matching row
     * is parsed.
     */
    public Payment get(long trId) {
        Cursor cur = _db.query(PaymentsConstant.TABLE_NAME, null,
                PaymentsConstant.FIELD_TRID + " = ?",
                new String[]{String.valueOf(trId)}, null, null, null);

        Payment payment = null;
        if (cur.moveToFirst())
            payment = parseRow(cur);

        cur.close();
        return payment;
    }

    public ArrayList<Payment> getAll() throws Exception {

        // Newest payments come first because rows are sorted by timestamp descending. An empty
        // table gives an empty list, not null.
        String order = PaymentsConstant.FIELD_TIMESTAMP + " DESC";
        Cursor cur = _db.query(PaymentsConstant.TABLE_NAME, null, null, null, null, null, order);

        ArrayList<Payment> payments = new ArrayList<Payment>();
        while (cur.moveToNext()) {
            payments.add(parseRow(cur));
        }

        cur.close();
        return payments;
    }

    public void save(Payment p) {
        ContentValues cv = new ContentValues();
        cv.put(PaymentsConstant.FIELD_TRID, p.trId);
        cv.put(PaymentsConstant.FIELD_TYPE, p.type);
        cv.put(PaymentsConstant.FIELD_CONTRAGENT, p.contragent);
        cv.put(PaymentsConstant.FIELD_AMOUNT, p.amount);
        cv.put(PaymentsConstant.FIELD_FEE, p.fee);
        cv.put(PaymentsConstant.FIELD_TIMESTAMP, p.timestamp);
        cv.put(PaymentsConstant.FIELD_CONFSTATE, p.confirmationState);
        // The boolean is stored as 1 or 0, which is what setViewed and getNotViewedCount compare
        // against and what parseRow turns back with "> 0".
        cv.put(PaymentsConstant.FIELD_VIEWED, p.viewed ? 1 : 0);

        // replace runs SQLite's INSERT OR REPLACE, so a payment that clashes with an existing row
        // on a unique column overwrites that row instead of failing.
        _db.replace(PaymentsConstant.TABLE_NAME, null, cv);

        // raise events
        TrsCache.Instance().onPaymentSaved(p);
        ChatApp.getApp().postEvent(new PaymentSavedEvent(p));
    }

    public void setViewed(long trId) {
        ContentValues cv = new ContentValues();
        cv.put(PaymentsConstant.FIELD_VIEWED, 1);
        // Matching only rows still marked 0 makes the update count the signal: it is 1 the first
        // time a payment is marked and 0 on any later call, so the cache and the event fire once
        // per payment.
        String where = PaymentsConstant.FIELD_TRID + " = ? AND " + PaymentsConstant.FIELD_VIEWED + " = ?";
        String[] args = { String.valueOf(trId), String.valueOf(0)};
        int rowNum = _db.update(PaymentsConstant.TABLE_NAME, cv, where, args);
        if (rowNum > 0) {
            // The payment is read back after the update so the event carries the stored values,
            // with viewed now true.
            Payment p = get(trId);
            if (p != null) {
                TrsCache.Instance().onPaymentViewed(p);
                ChatApp.getApp().postEvent(new PaymentViewedEvent(p));
            }
        }
    }

    public void updateConfState(long trId, byte confirmationState) {
        ContentValues cv = new ContentValues();
        cv.put(PaymentsConstant.FIELD_CONFSTATE, confirmationState);

        String where = PaymentsConstant.FIELD_TRID + " = ? ";
        String[] args = { String.valueOf(trId)};
        // The event below is posted whenever the row exists after this update, even if the state
        // already had the same value.
        _db.update(PaymentsConstant.TABLE_NAME, cv, where, args);

        Payment p = get(trId);
        if (p != null)
            ChatApp.getApp().postEvent(new PaymentConfStateChangedEvent(p));
    }

    public void removeByIds(Long[] trIds) {
        if (trIds != null && trIds.length > 0) {
            // convert to string where args
            String[] ids = new String[trIds.length];
            // Each Long is unboxed, so a null element throws NullPointerException before anything
            // is deleted.
            for (int i=0; i<trIds.length; ++i)
                ids[i] = Long.toString(trIds[i]);

            // For ids {5, 9} this appends " IN (?, ?)" to the trId column, one placeholder per id,
            // and the same string array is bound as arguments.
            String where = PaymentsConstant.FIELD_TRID + StorageOperations.createWhere(ids);
            _db.delete(PaymentsConstant.TABLE_NAME, where, ids);

            // Cache and event are notified even when none of the ids matched a row.
            TrsCache.Instance().onPaymentsDeleted();
            ChatApp.getApp().postEvent(new PaymentsDeletedEvent(trIds));
        }
    }

    private Payment parseRow(Cursor c) {
        Payment p = new Payment();
        // Columns are looked up by name, so parsing does not depend on the column order of the
        // table.
        p.trId = c.getLong(c.getColumnIndex(PaymentsConstant.FIELD_TRID));
        p.type = (byte) c.getLong(c.getColumnIndex(PaymentsConstant.FIELD_TYPE));
        p.contragent = c.getString(c.getColumnIndex(PaymentsConstant.FIELD_CONTRAGENT));
        p.amount = c.getLong(c.getColumnIndex(PaymentsConstant.FIELD_AMOUNT));
        p.fee = c.getLong(c.getColumnIndex(PaymentsConstant.FIELD_FEE));
        p.timestamp = c.getInt(c.getColumnIndex(PaymentsConstant.FIELD_TIMESTAMP));
        p.confirmationState = (byte) c.getInt(c.getColumnIndex(PaymentsConstant.FIELD_CONFSTATE));
        p.viewed = c.getLong(c.getColumnIndex(PaymentsConstant.FIELD_VIEWED)) > 0;

        return p;
    }

    public long getNotViewedCount() {
        Cursor cur = _db.query(PaymentsConstant.TABLE_NAME,
                new String[]{"COUNT(*) AS cnt"},
                PaymentsConstant.FIELD_VIEWED + " = ? ",
                new String[]{String.valueOf(0)}, null, null, null);

        long l = 0;
        // COUNT(*) returns exactly one row, so the 0 default is kept only if the cursor yields
        // none.
        if (cur.moveToNext())
            l = cur.getLong(0);

        cur.close();
        return l;
    }
}
