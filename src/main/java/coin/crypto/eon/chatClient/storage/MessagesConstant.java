/*
 * Names the messages table and its columns and builds its creation SQL and two indexes. Each
 * message is keyed by trId and grouped into a talk by talkId.
 */
package coin.crypto.eon.chatClient.storage;

public class MessagesConstant {

    public static final String TABLE_NAME = "messages";

    public static final String FIELD_TRID = "trId";
    public static final String FIELD_SENDER = "sender";
    public static final String FIELD_RECIPIENT = "recipient";
    public static final String FIELD_CONTENT = "content";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_CONFIRMED = "confirmed";
    public static final String FIELD_HIDED = "hided";
    public static final String FIELD_TALK_ID = "talkId";
    public static final String FIELD_VIEWED = "viewed";



    /**
     * confirmed, hided and viewed are integer flags that the storage code writes as 0 or 1. viewed
     * has to stay 0 or 1 because the overview query gets the unread count as COUNT(*) minus
     * SUM(viewed).
     */
    public static final String SQL_TABLE_CREATE = "CREATE TABLE \""+TABLE_NAME+"\" ( "
            +" \""+FIELD_TRID+"\" integer NOT NULL PRIMARY KEY, "
            +" \""+FIELD_SENDER+"\" TEXT NOT NULL, "
            +" \""+FIELD_RECIPIENT +"\" TEXT NOT NULL, "
            +" \""+FIELD_CONTENT +"\" TEXT NOT NULL, "
            +" \""+FIELD_TYPE+"\" integer NOT NULL, "
            +" \""+FIELD_TIMESTAMP+"\" integer NOT NULL, "
            +" \""+FIELD_CONFIRMED+"\" integer NOT NULL, "
            +" \""+FIELD_HIDED+"\" integer NOT NULL, "
            +" \""+FIELD_TALK_ID+"\" integer NOT NULL, "
            +" \""+FIELD_VIEWED+"\" integer NOT NULL"
            +")";


    /**
     * Matches the per-talk query that filters on talkId.
     */
    public static final String SQL_CREATE_TALK_ID_INDEX = "CREATE INDEX \""+FIELD_TALK_ID+"_index\" ON \""+TABLE_NAME+"\" (\""+FIELD_TALK_ID+"\")";
    /**
     * Matches ordering messages by timestamp.
     */
    public static final String SQL_CREATE_TIMESTAMP_INDEX = "CREATE INDEX \""+FIELD_TIMESTAMP+"_index\" ON \""+TABLE_NAME+"\" (\""+FIELD_TIMESTAMP+"\")";

}
