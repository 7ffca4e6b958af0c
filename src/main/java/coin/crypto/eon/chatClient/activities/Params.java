/*
 * String keys for Intent extras shared by the activities, such as PAYMENT_ID, which
 * MainActivity.checkIntent reads.
 */
package coin.crypto.eon.chatClient.activities;

public class Params {
    public static final String MY_ACCOUNT_ID = "myAccountId";
    public static final String INTERLOCUTOR_ACCOUNT_ID = "interlocutorAccountId";
    public static final String MESSAGE_ID = "messageId";
    public static final String PAYMENT_ID = "paymentId";
    public static final String EVENT_ID = "eventId";
}
