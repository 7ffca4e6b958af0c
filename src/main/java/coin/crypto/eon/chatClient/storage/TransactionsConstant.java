/*
 * Names the columns of the transactions table and holds the SQL that StorageHelper runs to create
 * the table and its index on block.
 */
package coin.crypto.eon.chatClient.storage;

public class TransactionsConstant {
    public static final String FIELD_ID = "id";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_SUBTYPE = "subtype";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_DEADLINE = "deadline";
    public static final String FIELD_SENDERPUBKEY = "senderPublicKey";
    public static final String FIELD_RECIPIENT = "recipient";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_FEE = "fee";
    public static final String FIELD_REFTRANS = "referencedTransaction";
    public static final String FIELD_SIGNATURE = "signature";
    public static final String FIELD_ATTACHMENT = "attachment";
    public static final String FIELD_BLOCK = "block";
    public static final String FIELD_CONFIRMATIONSTATE = "confirmationState";

    public static final String TABLE_NAME = "transactions";

    /**
     * The batch save binds its fourteen positional parameters in this column order, so adding,
     * removing or moving a column means changing that statement too. Only signature, attachment,
     * block and confirmationState accept NULL; a transaction that is not in a block is stored with
     * block NULL.
     */
    public static final String SQL_TABLE_CREATE = "CREATE TABLE \"" + TABLE_NAME + "\" ( " +
            " \"" + FIELD_ID + "\" integer NOT NULL PRIMARY KEY, " +
            " \"" + FIELD_TYPE + "\" integer NOT NULL, " +
            " \"" + FIELD_SUBTYPE + "\" integer NOT NULL, " +
            " \"" + FIELD_TIMESTAMP + "\" integer NOT NULL, " +
            " \"" + FIELD_DEADLINE + "\" integer NOT NULL, " +
            " \"" + FIELD_SENDERPUBKEY + "\" text NOT NULL, " +
            " \"" + FIELD_RECIPIENT + "\" integer NOT NULL, " +
            " \"" + FIELD_AMOUNT + "\" integer NOT NULL, " +
            " \"" + FIELD_FEE + "\" integer NOT NULL, " +
            " \"" + FIELD_REFTRANS + "\" integer NOT NULL, " +
            " \"" + FIELD_SIGNATURE + "\" text, " +
            " \"" + FIELD_ATTACHMENT + "\" text, " +
            " \"" + FIELD_BLOCK + "\" integer, " +
            " \"" + FIELD_CONFIRMATIONSTATE + "\" integer" +
            ")";

    /**
     * Table and column are written out literally instead of through TABLE_NAME and FIELD_BLOCK, so
     * renaming either constant means changing this string as well. The index serves lookups by
     * block.
     */
    public static final String SQL_CREATE_BLOCK_INDEX =  "CREATE INDEX \"block_index\" ON \"transactions\" (\"block\")";
}
