/*
 * Holds the table name, column names and creation SQL for the local blocks table, so the storage
 * code and the code that runs the SQL use the same identifiers.
 */
package coin.crypto.eon.chatClient.storage;

public class BlocksConstant {

    public static final String TABLE_NAME = "blocks";

    public static final String FIELD_ID = "id";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_PREVIOUSBLOCK = "previousBlock";
    public static final String FIELD_HEIGHT = "height";
    public static final String FIELD_CUMULATIVEDIFFICULTY = "cumulativeDifficulty";

    /**
     * COLLATE NOCASE makes id comparisons ignore letter case, so two ids that differ only in case
     * collide on the primary key.
     */
    public static final String SQL_TABLE_CREATE = "CREATE TABLE \""+TABLE_NAME+"\" (\n" +
            "  \""+FIELD_ID+"\" text NOT NULL PRIMARY KEY COLLATE NOCASE,\n" +
            "  \""+FIELD_TIMESTAMP+"\" integer NOT NULL,\n" +
            "  \""+FIELD_PREVIOUSBLOCK+"\" text NOT NULL,\n" +
            "  \""+FIELD_HEIGHT+"\" integer NOT NULL,\n" +
            "  \""+FIELD_CUMULATIVEDIFFICULTY+"\" text NOT NULL\n" +
            ")";

    public static final String SQL_CREATE_HEIGHT_INDEX = "CREATE INDEX \""+FIELD_HEIGHT+"_index\" ON \""+TABLE_NAME+"\" (\""+FIELD_HEIGHT+"\")";

}
