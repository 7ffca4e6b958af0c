/*
 * Opens the per-user SQLite database and builds its schema. SQLiteOpenHelper calls onCreate for a
 * new file and onUpgrade when the stored version is below DATABASE_VERSION, and both paths end in
 * createTables. Upgrading from any earlier version discards all stored data instead of migrating
 * it.
 */
package coin.crypto.eon.chatClient.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StorageHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which must
     * then handle the new step.
     */
    static final int DATABASE_VERSION = 7;

    public StorageHelper(Context context, String userDbName) {
        super(context, userDbName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every old version from 1 to 6 takes the same path; there is no step-by-step migration.
        if (oldVersion < 7)
            update_006(db);
    }

    private void update_006(SQLiteDatabase db) {
        // All six tables are dropped first so createTables starts from an empty schema; the
        // transactions CREATE TABLE has no IF NOT EXISTS and would fail on a table still present.
        dropTable(db, KeyValueConstant.TABLE_NAME);
        dropTable(db, BlocksConstant.TABLE_NAME);
        dropTable(db, TransactionsConstant.TABLE_NAME);
        dropTable(db, MessagesConstant.TABLE_NAME);
        dropTable(db, EventsConstant.TABLE_NAME);

        dropTable(db, PaymentsConstant.TABLE_NAME);

        createTables(db);
    }

    /**
     * Each table is created before its indexes, since CREATE INDEX needs the table to exist.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL(KeyValueConstant.SQL_TABLE_CREATE);

        db.execSQL(BlocksConstant.SQL_TABLE_CREATE);
        db.execSQL(BlocksConstant.SQL_CREATE_HEIGHT_INDEX);

        db.execSQL(TransactionsConstant.SQL_TABLE_CREATE);
        db.execSQL(TransactionsConstant.SQL_CREATE_BLOCK_INDEX);

        db.execSQL(MessagesConstant.SQL_TABLE_CREATE);
        db.execSQL(MessagesConstant.SQL_CREATE_TALK_ID_INDEX);
        db.execSQL(MessagesConstant.SQL_CREATE_TIMESTAMP_INDEX);


        db.execSQL(EventsConstant.SQL_TABLE_CREATE);
        db.execSQL(EventsConstant.SQL_CREATE_TIMESTAMP_INDEX);
        db.execSQL(EventsConstant.SQL_CREATE_VIEWED_INDEX);
        db.execSQL(EventsConstant.SQL_CREATE_TYPE_DATA_INDEX);

        db.execSQL(PaymentsConstant.SQL_TABLE_CREATE);
        db.execSQL(PaymentsConstant.SQL_CREATE_TIMESTAMP_INDEX);
        db.execSQL(PaymentsConstant.SQL_CREATE_VIEWED_INDEX);
    }

    private void dropTable(SQLiteDatabase db, String name)
    {
        // IF EXISTS keeps the drop from failing on a table an older schema never had; the name is
        // quoted as an identifier.
        db.execSQL("DROP TABLE IF EXISTS \"" + name + "\"");

    }
}
