/*
 * Builds a payment transaction from a recipient account id, amount and fee, signs it and submits
 * it to a peer. It returns the peer's transaction record, or null after posting an error event if
 * any step throws.
 */
package coin.crypto.eon.chatClient.asynkTasks;

import android.os.AsyncTask;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.Cryptor;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.objects.Transaction;
import coin.crypto.eon.chatClient.objects.TransactionRcv;
import coin.crypto.eon.peerClient.PeerClient;
import coin.crypto.eon.peerClient.responses.PutTransactionResponse;
import coin.crypto.eon.utils.Tools;

public class CreatePaymentAsyncTask extends AsyncTask<Object, Void, TransactionRcv> {

    @Override
    protected TransactionRcv doInBackground(Object... params) {
        // Params are positional: the recipient account id as a String, then amount and fee, each
        // of which must be a boxed Long for the casts to succeed.
        String recipientAccId = (String)params[0];
        long amount = (long)params[1];
        long fee = (long)params[2];
        TransactionRcv transaction = null;
        try {
            Transaction tr = Transaction.create(Transaction.TYPE_PAYMENT);
            tr.recipient = Tools.AccountIdDecode(recipientAccId);
            tr.amount = amount;
            tr.fee = fee;

            Cryptor.Instance().signTransaction(tr);

            PutTransactionResponse r = PeerClient.Instance().okPutTransaction(tr);
            // A peer-side error is turned into an exception so it takes the same error path as
            // local failures.
            if (r.hasError()) {
                throw new Exception(r.getErrorMessage("okPutTransaction"));
            }

            transaction = r.transaction;
        }
        catch(Exception exc) {
            exc.printStackTrace();
            ChatApp.getApp().postEvent(new ErrorEvent(ChatApp.getApp().getString(R.string.Unable_to_create_payment), exc));
        }
        return transaction;
    }
}
