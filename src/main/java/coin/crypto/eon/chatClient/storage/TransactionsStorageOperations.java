/*
 * Stores transactions in the transactions table and reads them back, either by id or by the blocks
 * that hold them. Writes go one at a time through ContentValues or in bulk through a compiled
 * REPLACE inside one database transaction. Both kinds of write post a TransactionSavedEvent per
 * transaction through ChatApp after the write, and removeByIds posts one TransactionsDeletedEvent.
 * Keys, signatures and attachments are kept as text via Tools, and parseRow rebuilds a Transaction
 * from a cursor row by column name.
 */
package coin.crypto.eon.chatClient.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.events.TransactionSavedEvent;
import coin.crypto.eon.chatClient.events.TransactionsDeletedEvent;
import coin.crypto.eon.chatClient.objects.Transaction;
import coin.crypto.eon.exceptions.DecodeException;
import coin.crypto.eon.utils.Tools;

import java.util.ArrayList;

public class TransactionsStorageOperations {
    private final SQLiteDatabase _db;

    public TransactionsStorageOperations(SQLiteDatabase db) {
        _db = db;
    }

    public void clear() {
        _db.delete(TransactionsConstant.TABLE_NAME, null, null);
    }

    /**
     * Returns the transaction with this id, or null; id is the primary key, so at most one row
     * matches.
     */
    public Transaction get(long trId) {
        Cursor cur = _db.query(TransactionsConstant.TABLE_NAME, null,
                TransactionsConstant.FIELD_ID + " = ?",
                new String[]{String.valueOf(trId)}, null, null, null);

        Transaction tr = null;
        if (cur.moveToFirst())
            tr = parseRow(cur);

        cur.close();
        return tr;
    }

    /**
     * Each block id string is decoded with Tools.BlockIdDecode to its numeric form, and a string
     * that fails to decode throws DecodeException before any query runs. A null or empty array
     * makes createWhere produce "block IS NULL", so the call then returns the transactions that
     * are in no block.
     */
    public Transaction[] getTrsByBlockIds(String[] blockIdsParam) throws DecodeException {
        String[] blockIdsArg = null;
        if (blockIdsParam != null) {
            blockIdsArg = new String[blockIdsParam.length];
            for (int i = 0; i < blockIdsParam.length; ++i)
                blockIdsArg[i] = Long.toString(Tools.BlockIdDecode(blockIdsParam[i]));
        }

        String where = TransactionsConstant.FIELD_BLOCK + StorageOperations.createWhere(blockIdsArg);
        // For null input blockIdsArg is null, so an empty array is passed, matching the clause,
        // which then has no placeholders.
        String[] whereArgs = blockIdsArg != null && blockIdsArg.length > 0 ? blockIdsArg : new String[0];

        return get(where, whereArgs, null);
    }


    /**
     * Returns all matching rows as an array, empty when nothing matches; a null order leaves row
     * order to SQLite.
     */
    private Transaction[] get(String where, String[] args, String order) {
        Cursor cur = _db.query(TransactionsConstant.TABLE_NAME, null, where, args, null, null, order);

        ArrayList<Transaction> trs = new ArrayList<>();
        while (cur.moveToNext()) {
            trs.add(parseRow(cur));
        }

        cur.close();
        return trs.toArray(new Transaction[trs.size()]);
    }

    public void save(Transaction tr) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put(TransactionsConstant.FIELD_ID, tr.getId());
        cv.put(TransactionsConstant.FIELD_SENDERPUBKEY, Tools.convert(tr.senderPublicKey));
        cv.put(TransactionsConstant.FIELD_AMOUNT, tr.amount);
        cv.put(TransactionsConstant.FIELD_REFTRANS, tr.referencedTransaction);
        cv.put(TransactionsConstant.FIELD_SIGNATURE, Tools.convert(tr.signature));
        cv.put(TransactionsConstant.FIELD_FEE, tr.fee);
        cv.put(TransactionsConstant.FIELD_TYPE, tr.type);
        cv.put(TransactionsConstant.FIELD_SUBTYPE, tr.subtype);
        cv.put(TransactionsConstant.FIELD_RECIPIENT, tr.recipient);
        // A block of 0 is stored as NULL, which is what getTrsByBlockIds matches when asked for
        // transactions without a block.
        cv.put(TransactionsConstant.FIELD_BLOCK, tr.block != 0 ? tr.block : null);
        cv.put(TransactionsConstant.FIELD_DEADLINE, tr.deadline);
        cv.put(TransactionsConstant.FIELD_TIMESTAMP, tr.timestamp);
        cv.put(TransactionsConstant.FIELD_ATTACHMENT, tr.getAttachmentString());
        cv.put(TransactionsConstant.FIELD_CONFIRMATIONSTATE, tr.confirmationState);

        // INSERT OR REPLACE on the primary key id, so saving a transaction again overwrites its
        // earlier row.
        _db.replace(TransactionsConstant.TABLE_NAME, null, cv);

        ChatApp.getApp().postEvent(new TransactionSavedEvent(tr));
    }

    public void save(Transaction[] trs) throws Exception {
        // The statement names no columns, so its fourteen placeholders follow the column order of
        // TransactionsConstant.SQL_TABLE_CREATE, from 1 id to 14 confirmationState.
        final String sql = "REPLACE INTO " + TransactionsConstant.TABLE_NAME + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement stmt = _db.compileStatement(sql);

        // Running every statement in one transaction makes the batch atomic. If any bind or
        // execute throws, setTransactionSuccessful is skipped, endTransaction rolls back the whole
        // batch, and the exception propagates before any event is posted.
        _db.beginTransactionNonExclusive();
        try {
            for (Transaction tr : trs) {
                // The one statement is reused for every transaction, so bindings left from the
                // previous one are cleared first.
                stmt.clearBindings();
                stmt.bindLong(1, tr.getId());
                stmt.bindLong(2, tr.type);
                stmt.bindLong(3, tr.subtype);
                stmt.bindLong(4, tr.timestamp);
                stmt.bindLong(5, tr.deadline);
                stmt.bindString(6, Tools.convert(tr.senderPublicKey));
                stmt.bindLong(7, tr.recipient);
                stmt.bindLong(8, tr.amount);
                stmt.bindLong(9, tr.fee);
                stmt.bindLong(10, tr.referencedTransaction);

                String sign = Tools.convert(tr.signature);
                // Empty signature and attachment strings are stored as NULL in the batch, while
                // the single save stores them as given.
                if (TextUtils.isEmpty(sign))
                    stmt.bindNull(11);
                else
                    stmt.bindString(11, sign);

                String attch = tr.getAttachmentString();
                if (TextUtils.isEmpty(attch))
                    stmt.bindNull(12);
                else
                    stmt.bindString(12, attch);

                if (tr.block == 0)
                    stmt.bindNull(13);
                else
                    stmt.bindLong(13, tr.block);

                stmt.bindLong(14, tr.confirmationState);
                stmt.execute();
            }

            _db.setTransactionSuccessful();
        } finally {
            _db.endTransaction();
            // The statement is closed after the transaction ends, whether or not the batch
            // succeeded.
            stmt.close();
        }

        // raise events
        for (Transaction tr : trs)
            ChatApp.getApp().postEvent(new TransactionSavedEvent(tr));
    }

    public void removeByIds(Long[] trIds) {
        if (trIds != null && trIds.length > 0) {
            // convert to string where args
            String[] ids = new String[trIds.length];
            // A null element in trIds throws NullPointerException on unboxing, before the delete
            // runs.
            for (int i=0; i<trIds.length; ++i)
                ids[i] = Long.toString(trIds[i]);

            String where = TransactionsConstant.FIELD_ID + StorageOperations.createWhere(ids);
            _db.delete(TransactionsConstant.TABLE_NAME, where, ids);

            // The event carries all requested ids, whether or not each one had a row.
            ChatApp.getApp().postEvent(new TransactionsDeletedEvent(trIds));
        }
    }

    private Transaction parseRow(Cursor c) {

        Transaction tr = new Transaction();
        c.getLong(c.getColumnIndex(TransactionsConstant.FIELD_ID));
        // Text columns are turned back with Tools.convert, the same helper save uses to write
        // them.
        tr.senderPublicKey = Tools.convert(c.getString(c.getColumnIndex(TransactionsConstant.FIELD_SENDERPUBKEY)));
        tr.amount = c.getLong(c.getColumnIndex(TransactionsConstant.FIELD_AMOUNT));
        tr.referencedTransaction = c.getLong(c.getColumnIndex(TransactionsConstant.FIELD_REFTRANS));
        tr.signature = Tools.convert(c.getString(c.getColumnIndex(TransactionsConstant.FIELD_SIGNATURE)));
        tr.fee = c.getLong(c.getColumnIndex(TransactionsConstant.FIELD_FEE));
        tr.type = (byte) c.getLong(c.getColumnIndex(TransactionsConstant.FIELD_TYPE));
        tr.subtype = (byte) c.getLong(c.getColumnIndex(TransactionsConstant.FIELD_SUBTYPE));
        tr.recipient = c.getLong(c.getColumnIndex(TransactionsConstant.FIELD_RECIPIENT));
        tr.block = c.getLong(c.getColumnIndex(TransactionsConstant.FIELD_BLOCK));
        // The narrowing casts keep only the low bits: deadline as a short, timestamp as an int,
        // and type, subtype and confirmationState as bytes, so larger stored values would wrap.
        tr.deadline = (short) c.getLong(c.getColumnIndex(TransactionsConstant.FIELD_DEADLINE));
        tr.timestamp = (int)c.getLong(c.getColumnIndex(TransactionsConstant.FIELD_TIMESTAMP));
        tr.setAttachmentString(c.getString(c.getColumnIndex(TransactionsConstant.FIELD_ATTACHMENT)));
        tr.confirmationState = (byte) c.getLong(c.getColumnIndex(TransactionsConstant.FIELD_CONFIRMATIONSTATE));

        return tr;
    }
}
