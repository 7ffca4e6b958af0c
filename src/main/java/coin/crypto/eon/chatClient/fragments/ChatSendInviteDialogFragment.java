/*
 * Dialog that invites another account into an existing group chat. The chat is looked up as a
 * contact from the id given to newInstance, and the user picks the recipient in an
 * AccountSearchView, by typing or by scanning a QR code. Send stays disabled until a search
 * succeeds. Send, or the keyboard's send action, then locks the dialog and runs a background task.
 * That task reads the chat's create transaction id from the peer, encrypts the chat's secret
 * phrase with the recipient's chat public key, and signs and sends an invite transaction; success
 * closes the dialog and failure posts an ErrorEvent.
 */
package coin.crypto.eon.chatClient.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.ContactsManager;
import coin.crypto.eon.chatClient.Cryptor;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.activities.QRcodeActivity;
import coin.crypto.eon.chatClient.components.AccountSearchView;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.objects.Contact;
import coin.crypto.eon.chatClient.objects.InviteTransaction;
import coin.crypto.eon.chatClient.objects.Transaction;
import coin.crypto.eon.peerClient.PeerClient;
import coin.crypto.eon.peerClient.responses.GetAccountResponse;
import coin.crypto.eon.peerClient.responses.PutTransactionResponse;
import coin.crypto.eon.utils.Tools;

public class ChatSendInviteDialogFragment extends DialogFragment implements AccountSearchView.IAccountSearchListener {
    private final static String CHAT_ACCOUNT_ID = "chatAccountId";

    private AccountSearchView _accountSearchView;
    private Activity _activity;
    private ProgressDialog _pgsDialog;

    /**
     * Group chat contact: its accId locates the chat account on the peer, and its secretPhrase is
     * what the invite carries.
     */
    private Contact _chatContact;

    private AlertDialog _dialog;
    private Button _btnCancel, _btnOk;

    public ChatSendInviteDialogFragment() {
    }

    public static ChatSendInviteDialogFragment newInstance(String chatAccountId) {
        ChatSendInviteDialogFragment f = new ChatSendInviteDialogFragment();
        Bundle args = new Bundle();
        args.putString(CHAT_ACCOUNT_ID, chatAccountId);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String chatAccountId = getArguments().getString(CHAT_ACCOUNT_ID);

        // get Contact for chatAccountId (group chat contact)
        _chatContact = ContactsManager.Instance().get(chatAccountId);
        // Fails at once, because without the chat contact there is no secret phrase to share.
        if (_chatContact == null)
            throw new IllegalArgumentException("Chat account should be in contact list");

        _activity = getActivity();

        _accountSearchView = (AccountSearchView) _activity.getLayoutInflater().inflate(
                R.layout.fragment_chat_send_invite_dialog, null);

        // Sets the keyboard action to Send. The listener set on the next line receives search
        // results, QR scan requests and action presses.
        _accountSearchView.setActionButton(EditorInfo.IME_ACTION_SEND);
        _accountSearchView.setSearchListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        String chatAlias = ChatTools.getAccountNickname(chatAccountId);
        builder.setTitle(_activity.getString(R.string.Send_an_invitation_to_) + chatAlias);
        builder.setView(_accountSearchView);
        builder.setPositiveButton(R.string.Send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // listener will be initialized in onStart
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        // Create the AlertDialog object
        AlertDialog ad = builder.create();

        // Asks for the keyboard and a visible soft-input state so typing can begin at once.
        _accountSearchView.showKeyboard(_activity);
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return ad;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAccountSearchFinished(boolean success) {
        // Send follows the latest search result, so a failed search disables it again.
        _btnOk.setEnabled(success);
    }

    @Override
    public void onQrScanPressed(int qrScanRequestId) {
        Intent intent = new Intent(getActivity(), QRcodeActivity.class);
        // Started from the fragment so the result comes back to this fragment's onActivityResult
        // with the same request id.
        startActivityForResult(intent, qrScanRequestId);
    }

    @Override
    public void onActionButtonPressed() {
        // Only when Send is allowed, that is after a successful account search.
        if (_btnOk.isEnabled())
            sendInvite();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded to the search view, which issued the request id; the check is needed because
        // the view exists only after onCreateDialog.
        if (_accountSearchView != null)
            _accountSearchView.onActivityResult(requestCode, resultCode, data);
    }

    private void sendInvite() {
        // Read on the main thread and passed into the task, so the worker never touches the view.
        String accountId = _accountSearchView.getAccountId();
        setEnable(false);
        new SendInviteAsyncTask().execute(accountId);
    }

    @Override
    public void onStart() {
        super.onStart();

        _dialog = (AlertDialog) getDialog();

        _btnCancel = _dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The buttons exist only once super.onStart has shown the dialog.
        _btnOk = _dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // disabled until the account search succeeds
        _btnOk.setEnabled(false);

        // The listener is set directly on the button so a click does not auto-dismiss the dialog;
        // it closes only after a successful send.
        _btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvite();
            }
        });
    }

    private void setEnable(boolean enable) {
        _btnCancel.setEnabled(enable);
        _btnOk.setEnabled(enable);
        _accountSearchView.setEnabled(enable);


        // The progress dialog is non-cancelable and pairs with the next setEnable(true), which
        // dismisses it.
        if (!enable) {
            _pgsDialog = new ProgressDialog(getActivity());
            _pgsDialog.setMessage(_activity.getString(R.string.Sending));
            _pgsDialog.setCancelable(false);
            _pgsDialog.show();
        } else
            _pgsDialog.dismiss();
    }

    /**
     * Takes the recipient id as its single parameter and hands any failure back to the main thread
     * as the result.
     */
    private class SendInviteAsyncTask extends AsyncTask<String, Void, Exception> {
        @Override
        protected Exception doInBackground(String... prms) {
            Exception err = null;

            try {
                sendInvite(prms[0]);
            } catch (Exception e) {
                err = e;
            }

            return err;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            if (exception == null) {
                if (_dialog != null)
                    _dialog.dismiss();
            } else {
                exception.printStackTrace();
                ChatApp.getApp().getMtBus().post(new ErrorEvent(ChatApp.getApp().getString(R.string.Error_occurred_during_sending_invite), exception));
            }
            // Runs after both outcomes so the progress dialog is dismissed.
            setEnable(true);
        }

        private Transaction sendInvite(String recipientAccId) throws Exception {
            // Fetches the chat account from the peer; its transaction field gives the id that the
            // invite must reference.
            GetAccountResponse r = PeerClient.Instance().okGetAccount(_chatContact.accId);
            // An error response stops the task before anything is encrypted or sent.
            if (r.hasError()) {
                throw new Exception(r.getErrorMessage("okGetAccount"));
            }
            // invite refers to chat create transaction
            long createTrId = Tools.TransactionIdDecode(r.transaction.id);

            // get recipient chat public key
            String recipientChatPk = ContactsManager.Instance().getChatPublicKey(recipientAccId);
            // encrypt chat secret phrase with recipient chat public key
            String invite = Cryptor.Instance().encrypt(_chatContact.secretPhrase, recipientChatPk);

            // The cast relies on create(Transaction.TYPE_INVITE) returning an InviteTransaction.
            InviteTransaction tr = (InviteTransaction) Transaction.create(Transaction.TYPE_INVITE);
            // The recipient and the referenced id are stored in decoded numeric form, and every
            // field is set before the transaction is signed.
            tr.recipient = Tools.AccountIdDecode(recipientAccId);
            tr.referencedTransaction = createTrId;
            tr.setInvite(invite);

            Cryptor.Instance().signTransaction(tr);

            // An error response from the peer throws, and onPostExecute reports it.
            PutTransactionResponse r2 = PeerClient.Instance().okPutTransaction(tr);
            if (r2.hasError()) {
                throw new Exception(r2.getErrorMessage("okPutTransaction"));
            }

            return tr;
        }
    }
}
