/*
 * Defines a two-column text table that maps keys, compared without regard to case because of
 * COLLATE NOCASE, to values that may be null.
 */
package coin.crypto.eon.chatClient.storage;

public class KeyValueConstant {

    public static final String TABLE_NAME = "KeyValueStorage";

    public static final String FIELD_KEY = "Key";
    public static final String FIELD_VALUE = "Value";

    public static final String SQL_TABLE_CREATE = "CREATE TABLE "+TABLE_NAME+" (" +
            FIELD_KEY+" TEXT NOT NULL PRIMARY KEY COLLATE NOCASE," +
            FIELD_VALUE+" TEXT" +
            ")";
}
