/*
 * Names the payments table and its columns and builds its creation SQL plus indexes on viewed and
 * timestamp. Each payment row is keyed by trId and stores type, contragent, amount, fee,
 * timestamp, confState and a viewed flag.
 */
package coin.crypto.eon.chatClient.storage;

public class PaymentsConstant {

    public static final String TABLE_NAME = "payments";

    public static final String FIELD_TRID = "trId";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_CONTRAGENT = "contragent";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_FEE = "fee";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_CONFSTATE = "confState";
    public static final String FIELD_VIEWED = "viewed";


    /**
     * Every column is NOT NULL, so each insert must supply all eight values; amount and fee are
     * stored as integers.
     */
    public static final String SQL_TABLE_CREATE = "CREATE TABLE \""+TABLE_NAME+"\" ( " +
            " \""+FIELD_TRID+"\" integer NOT NULL PRIMARY KEY, "+
            " \""+FIELD_TYPE+"\" integer NOT NULL, "+
            " \""+FIELD_CONTRAGENT+"\" TEXT NOT NULL, "+
            " \""+FIELD_AMOUNT+"\" integer NOT NULL, "+
            " \""+FIELD_FEE+"\" integer NOT NULL, "+
            " \""+FIELD_TIMESTAMP+"\" integer NOT NULL, "+
            " \""+FIELD_CONFSTATE+"\" integer NOT NULL, "+
            " \""+FIELD_VIEWED+"\" integer NOT NULL"+
            ")";

    /**
     * Index names carry the table name, as in payments_viewed_index, so they stay distinct from
     * the events_ indexes on columns with the same names.
     */
    public final static String SQL_CREATE_VIEWED_INDEX = "CREATE INDEX \""+TABLE_NAME+"_"+FIELD_VIEWED+"_index\" ON \""+TABLE_NAME+"\" (\""+FIELD_VIEWED+"\")";
    public final static String SQL_CREATE_TIMESTAMP_INDEX = "CREATE INDEX \""+TABLE_NAME+"_"+FIELD_TIMESTAMP+"_index\" ON \""+TABLE_NAME+"\" (\""+FIELD_TIMESTAMP+"\")";
}
