/*
 * Opens or creates kv_storage.db through SQLiteOpenHelper and creates the key-value table on first
 * use, at schema version 1.
 */
package coin.crypto.eon.chatClient.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KeyValueStorageHelper extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "kv_storage.db";
    static final int DATABASE_VERSION = 1;

    public KeyValueStorageHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(KeyValueConstant.SQL_TABLE_CREATE);
    }


    /**
     * Because this body is empty, raising DATABASE_VERSION leaves the existing schema and data as
     * they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
