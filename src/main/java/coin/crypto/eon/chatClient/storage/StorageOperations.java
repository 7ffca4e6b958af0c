/*
 * Holds one operations object per table, all built on the same SQLiteDatabase. It also gives the
 * shared helper createWhere, which the payment and transaction classes use to build IN clauses for
 * bound arguments.
 */
package coin.crypto.eon.chatClient.storage;

import android.database.sqlite.SQLiteDatabase;

public class StorageOperations {
    private KeyValueStorageOperations _kvSo;
    private BlocksStorageOperations _blocksSo;
    private TransactionsStorageOperations _transSo;
    private EventsStorageOperations _eventsSo;
    private MessagesStorageOperations _msgsSo;
    private PaymentsStorageOperations _paysSo;


    public StorageOperations(SQLiteDatabase db) {
        _kvSo = new KeyValueStorageOperations(db);
        _blocksSo = new BlocksStorageOperations(db);
        _transSo = new TransactionsStorageOperations(db);
        _eventsSo = new EventsStorageOperations(db);
        _msgsSo = new MessagesStorageOperations(db);
        _paysSo = new PaymentsStorageOperations(db);
    }

    /**
     * Builds the tail of a WHERE clause to append after a column name. Null or an empty array
     * gives " IS NULL"; three params give " IN (?, ?, ?)", one placeholder per element, so the
     * caller binds the same array. Values are never written into the SQL itself.
     */
    public static String createWhere(String[] params) {

        String where = " IS NULL";

        if (params != null && params.length > 0) {
            where = "";
            for (int i = 0; i < params.length - 1; ++i) {
                where += "?, ";
            }
            where = " IN (" + where + "?)";
        }

        return where;
    }

    public KeyValueStorageOperations getKvSo() {
        return _kvSo;
    }

    public BlocksStorageOperations getBlocksSo() {
        return _blocksSo;
    }

    public TransactionsStorageOperations getTransSo() {
        return _transSo;
    }

    public MessagesStorageOperations getMsgsSo() {
        return _msgsSo;
    }

    public EventsStorageOperations getEventsSo() {
        return _eventsSo;
    }

    public PaymentsStorageOperations getPaysSo() { return _paysSo; }

    /**
     * Deletes every row from each table but keeps the schema.
     */
    public void clear() {
        _kvSo.clear();
        _blocksSo.clear();
        _transSo.clear();
        _msgsSo.clear();
        _eventsSo.clear();
        _paysSo.clear();
    }
}
