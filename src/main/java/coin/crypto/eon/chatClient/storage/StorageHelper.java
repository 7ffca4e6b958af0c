package coin.crypto.eon.chatClient.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the per-user database named by userDbName at schema version DATABASE_VERSION.
 */
public class StorageHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so onUpgrade must
     * handle every older version.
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
        // Any database older than version 7 is rebuilt: every table is dropped and recreated, so
        // its stored rows are lost.
        if (oldVersion < 7)
            update_006(db);
    }

    /**
     * Must drop every table that createTables makes. CREATE TABLE there has no IF NOT EXISTS, so a
     * table left behind would make the rebuild throw. Indexes go with their tables.
     */
    private void update_006(SQLiteDatabase db) {
        dropTable(db, "KeyValueStorage");
        dropTable(db, "blocks");
        dropTable(db, TransactionsConstant.TABLE_NAME);
        dropTable(db, "messages");
        dropTable(db, "events");

        dropTable(db, "payments");

        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE KeyValueStorage (Key TEXT NOT NULL PRIMARY KEY COLLATE NOCASE,Value TEXT)");

        db.execSQL("CREATE TABLE \"blocks\" (\n  \"id\" text NOT NULL PRIMARY KEY COLLATE NOCASE,\n  \"timestamp\" integer NOT NULL,\n  \"previousBlock\" text NOT NULL,\n  \"height\" integer NOT NULL,\n  \"cumulativeDifficulty\" text NOT NULL\n)");
        db.execSQL("CREATE INDEX \"height_index\" ON \"blocks\" (\"height\")");

        db.execSQL(TransactionsConstant.SQL_TABLE_CREATE);
        db.execSQL(TransactionsConstant.SQL_CREATE_BLOCK_INDEX);

        db.execSQL("CREATE TABLE \"messages\" (  \"trId\" integer NOT NULL PRIMARY KEY,  \"sender\" TEXT NOT NULL,  \"recipient\" TEXT NOT NULL,  \"content\" TEXT NOT NULL,  \"type\" integer NOT NULL,  \"timestamp\" integer NOT NULL,  \"confirmed\" integer NOT NULL,  \"hided\" integer NOT NULL,  \"talkId\" integer NOT NULL,  \"viewed\" integer NOT NULL)");
        db.execSQL("CREATE INDEX \"talkId_index\" ON \"messages\" (\"talkId\")");
        db.execSQL("CREATE INDEX \"timestamp_index\" ON \"messages\" (\"timestamp\")");


        db.execSQL("CREATE TABLE \"events\" (  \"trId\" integer NOT NULL PRIMARY KEY,  \"type\" integer NOT NULL,  \"sender\" TEXT NOT NULL,  \"data\" TEXT NOT NULL,  \"timestamp\" integer NOT NULL,  \"viewed\" integer NOT NULL)");
        db.execSQL("CREATE INDEX \"events_timestamp_index\" ON \"events\" (\"timestamp\")");
        db.execSQL("CREATE INDEX \"events_viewed_index\" ON \"events\" (\"viewed\")");
        db.execSQL("CREATE INDEX \"events_type_data_index\" ON \"events\" (\"type\", \"data\")");

        db.execSQL("CREATE TABLE \"payments\" (  \"trId\" integer NOT NULL PRIMARY KEY,  \"type\" integer NOT NULL,  \"contragent\" TEXT NOT NULL,  \"amount\" integer NOT NULL,  \"fee\" integer NOT NULL,  \"timestamp\" integer NOT NULL,  \"confState\" integer NOT NULL,  \"viewed\" integer NOT NULL)");
        db.execSQL("CREATE INDEX \"payments_timestamp_index\" ON \"payments\" (\"timestamp\")");
        db.execSQL("CREATE INDEX \"payments_viewed_index\" ON \"payments\" (\"viewed\")");
    }

    private void dropTable(SQLiteDatabase db, String name)
    {
        // IF EXISTS lets this run on databases that never had the table.
        db.execSQL("DROP TABLE IF EXISTS \"" + name + "\"");

    }
}
