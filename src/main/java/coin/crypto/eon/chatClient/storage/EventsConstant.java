/*
 * Defines the events table keyed by trId, with type, sender, data, timestamp and an integer viewed
 * flag, plus creation SQL for three indexes.
 */
package coin.crypto.eon.chatClient.storage;

public class EventsConstant {

    public static final String TABLE_NAME = "events";

    public static final String FIELD_TRID = "trId";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_SENDER = "sender";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_VIEWED = "viewed";



    /**
     * viewed is an integer column. The storage code writes 1 or 0 and reads any value above zero
     * as true.
     */
    public static final String SQL_TABLE_CREATE = "CREATE TABLE \""+TABLE_NAME+"\" ( "
            +" \""+FIELD_TRID+"\" integer NOT NULL PRIMARY KEY, "
            +" \""+FIELD_TYPE+"\" integer NOT NULL, "
            +" \""+FIELD_SENDER +"\" TEXT NOT NULL, "
            +" \""+FIELD_DATA +"\" TEXT NOT NULL, "
            +" \""+FIELD_TIMESTAMP+"\" integer NOT NULL, "
            +" \""+FIELD_VIEWED+"\" integer NOT NULL"
            +")";


    /**
     * SQLite index names share one namespace per database; the events_ prefix keeps these apart
     * from other tables' indexes on the same columns. This one matches the unviewed-count filter.
     */
    public static final String SQL_CREATE_VIEWED_INDEX = "CREATE INDEX \"events_"+FIELD_VIEWED+"_index\" ON \""+TABLE_NAME+"\" (\""+FIELD_VIEWED+"\")";
    /**
     * Composite index on type and then data, matching the lookup that filters on both together.
     */
    public static final String SQL_CREATE_TYPE_DATA_INDEX = "CREATE INDEX \"events_"+FIELD_TYPE+"_"+FIELD_DATA+"_index\" ON \""+TABLE_NAME+"\" (\""+FIELD_TYPE+"\", \""+FIELD_DATA+"\")";
    /**
     * Matches listing events newest first by timestamp.
     */
    public static final String SQL_CREATE_TIMESTAMP_INDEX = "CREATE INDEX \"events_"+FIELD_TIMESTAMP+"_index\" ON \""+TABLE_NAME+"\" (\""+FIELD_TIMESTAMP+"\")";

}
