/*
 * Shared constants: broadcast action names, notification ids, Base64 flags and a few display and
 * validation values.
 */
package coin.crypto.eon.chatClient;

import android.util.Base64;

public class ChatConstants {

    public static final String ACTION_NEW_MESSAGE_RECEIVED = "coin.crypto.eon.chatClient.action.NEW_MESSAGE_RECEIVED";
    public static final String ACTION_NEW_INVITE_RECEIVED = "coin.crypto.eon.chatClient.action.NEW_INVITE_RECEIVED";
    public static final String ACTION_NEW_PAYMENT_RECEIVED = "coin.crypto.eon.chatClient.action.NEW_PAYMENT_RECEIVED";


    /**
     * The ids are distinct, so each kind of notification can be shown or replaced on its own.
     */
    public static final int NEW_MESSAGE_NOTIFICATION_ID = 1;
    public static final int NEW_INVITE_NOTIFICATION_ID = 2;
    public static final int SYNC_SERVICE_NOTIFICATION_ID = 3;
    public static final int NEW_PAYMENT_NOTIFICATION_ID = 4;
    /**
     * Uses the URL-safe alphabet with no padding and no line breaks, so encoded values fit on one
     * line and in URLs.
     */
    public static final int base64Flags = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;
    public static final float UNCONFIRMED_MESSAGE_ALPHA = 0.5f;
    public static final long TRANSACTION_VIEWED_SECONDS = 5;
    public static final int MIN_SECRET_PHRASE_LENGTH = 12;
}
