/*
 * Encrypts a chat message with the interlocutor's chat public key and wraps it in a signed
 * chat-message transaction. The transaction is submitted to a peer and saved locally, and the
 * saved transaction is returned, or null after an error event is posted.
 */
package coin.crypto.eon.chatClient.asynkTasks;

import android.os.AsyncTask;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ContactsManager;
import coin.crypto.eon.chatClient.Cryptor;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.objects.MessageTransaction;
import coin.crypto.eon.chatClient.objects.Transaction;
import coin.crypto.eon.peerClient.PeerClient;
import coin.crypto.eon.peerClient.responses.PutTransactionResponse;
import coin.crypto.eon.utils.Tools;

public class SendMessageAsyncTask extends AsyncTask<String, Void, MessageTransaction> {

    @Override
    protected MessageTransaction doInBackground(String... params) {
        // Params are the plain message text followed by the interlocutor's account id.
        String message = params[0];
        String interlocutorAccId = params[1];
        MessageTransaction tr = null;
        try {
            String interlocutorChatPk = ContactsManager.Instance().getChatPublicKey(interlocutorAccId);
            // Encryption runs before the transaction is built, so only the ciphertext is placed in
            // it.
            String encryptedMsg = Cryptor.Instance().encrypt(message, interlocutorChatPk);

            tr = (MessageTransaction) Transaction.create(Transaction.TYPE_CHAT_MESSAGE);
            tr.recipient = Tools.AccountIdDecode(interlocutorAccId);
            tr.setMessage(encryptedMsg);

            Cryptor.Instance().signTransaction(tr);

            PutTransactionResponse r = PeerClient.Instance().okPutTransaction(tr);
            if (r.hasError()) {
                throw new Exception(r.getErrorMessage("okPutTransaction"));
            }

            ChatApp.getApp().getStorageOps().getTransSo().save(tr);
        } catch (Exception exc) {
            exc.printStackTrace();
            ChatApp.getApp().postEvent(new ErrorEvent(ChatApp.getApp().getString(R.string.Unable_to_send_message), exc));
            // tr may already be built when submission or saving fails, so it is cleared to make
            // null the only failure result.
            tr = null;
        }
        return tr;
    }
}
