/*
 * Publishes a hide-message transaction that carries an existing message's recipient and
 * transaction id, signs it and submits it to a peer, then stores it locally once accepted. Any
 * failure is returned from the background step and reported as an error event in onPostExecute on
 * the UI thread.
 */
package coin.crypto.eon.chatClient.asynkTasks;

import android.os.AsyncTask;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.Cryptor;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.objects.HideMessageTransaction;
import coin.crypto.eon.chatClient.objects.Message;
import coin.crypto.eon.chatClient.objects.Transaction;
import coin.crypto.eon.peerClient.PeerClient;
import coin.crypto.eon.peerClient.responses.PutTransactionResponse;
import coin.crypto.eon.utils.Tools;

public class HideMessageAsyncTask extends AsyncTask<Message, String, Exception> {

    @Override
    protected Exception doInBackground(Message... params) {
        Message m = params[0];
        Exception exc = null;

        try {
            HideMessageTransaction tr = (HideMessageTransaction)Transaction.create(Transaction.TYPE_HIDE_MESSAGE);
            tr.recipient = Tools.AccountIdDecode(m.recipient);
            tr.referencedTransaction = m.trId;

            Cryptor.Instance().signTransaction(tr);

            PutTransactionResponse r = PeerClient.Instance().okPutTransaction(tr);
            if (r.hasError()) {
                throw new Exception(r.getErrorMessage("okPutTransaction"));
            }

            // Saving happens only after the peer accepted the transaction; a rejection throws
            // first, so nothing is stored.
            ChatApp.getApp().getStorageOps().getTransSo().save(tr);
        }
        catch (Exception e) {
            // The exception becomes the task result, and null means success.
            exc = e;
        }

        return exc;
    }

    @Override
    protected void onPostExecute(Exception exc) {
        if (exc != null) {
            exc.printStackTrace();
            ChatApp.getApp().getMtBus().post(new ErrorEvent(ChatApp.getApp().getString(R.string.Unable_to_hide_message), exc));
        }
    }

}
