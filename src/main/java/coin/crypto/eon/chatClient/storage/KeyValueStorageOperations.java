/*
 * Gets, sets and removes string values by key in the key-value table of a caller-supplied
 * database. Keys match without regard to case because of the column collation.
 */
package coin.crypto.eon.chatClient.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

public class KeyValueStorageOperations {

    private final SQLiteDatabase _db;

    public KeyValueStorageOperations(SQLiteDatabase db){
        _db = db;
    }

    private final Gson _gson = new Gson();

    public void clear()
    {
        _db.delete(KeyValueConstant.TABLE_NAME, null, null);
    }


    public String getValue(String key)
    {
        Cursor cur = _db.query(KeyValueConstant.TABLE_NAME,
                new String[]{KeyValueConstant.FIELD_VALUE},
                KeyValueConstant.FIELD_KEY+" = ?",
                new String[]{key},
                null, null,null);

        // Gives null both when the key is absent and when it is stored with a null value.
        String value = cur.moveToFirst()? cur.getString(0): null;
        cur.close();

        return value;
    }


    public void setValue(String key, String value)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KeyValueConstant.FIELD_KEY, key);
        contentValues.put(KeyValueConstant.FIELD_VALUE, value);
        // replace overwrites any row with the same key, so setValue both inserts and updates.
        // Because of NOCASE, "Abc" and "abc" address the same row.
        _db.replace(KeyValueConstant.TABLE_NAME, null, contentValues);
    }


    public void remove(String key)
    {
        // Removing a key that is absent is not an error; it simply affects zero rows.
        _db.delete(KeyValueConstant.TABLE_NAME, KeyValueConstant.FIELD_KEY +" = ? ", new String[]{key});
    }
}
