/*
 * Holds an error message and an optional exception. The one-argument constructor delegates with a
 * null exception, so getException may return null. The two static factories build an error from a
 * failed peer response: they take the message from the app's string resources and wrap the
 * response's error text for the named request in an Exception.
 */
package coin.crypto.eon.chatClient.events;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.peerClient.responses.PeerResponse;

public class ErrorEvent {

    private String _message;
    private Exception _exception;


    public String getMessage() {
        return _message;
    }

    public Exception getException() {
        return _exception;
    }

    public ErrorEvent(String message){ this(message, null); }

    public ErrorEvent(String message, Exception e) {
        _message = message; _exception = e;
    }

    /**
     * AccountInfoDialogFragment posts this to the app bus when the alias lookup returns an error.
     */
    public static ErrorEvent getAccountAliasError(PeerResponse pR) {
        return new ErrorEvent(ChatApp.getApp().getString(R.string.Unable_to_load_nickname_for_account), new Exception(pR.getErrorMessage("getAccountAlias")));
    }

    public static ErrorEvent getAccountInfoError(PeerResponse pR) {
        return new ErrorEvent(ChatApp.getApp().getString(R.string.Unable_to_load_info_for_account), new Exception(pR.getErrorMessage("getAccountInfo")));
    }
}
