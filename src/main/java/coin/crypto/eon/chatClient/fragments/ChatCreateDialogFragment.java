/*
 * Dialog that creates a new group chat account. The user picks private, protected or public, may
 * give a title and a description, and presses Create. Create's listener is set in onStart so that
 * a click does not close the dialog; instead it locks the inputs, shows a progress dialog and runs
 * a background task. That task makes a new secret phrase, signs and sends the create transaction,
 * sets the optional alias and info, then invites the user's own account and accepts that invite.
 * The dialog stays open only when creating or saving the chat account fails, and failures are
 * posted as ErrorEvents on the app bus.
 */
package coin.crypto.eon.chatClient.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.objects.CreateChatAccountTransaction;
import coin.crypto.eon.chatClient.objects.Event;
import coin.crypto.eon.chatClient.objects.InviteTransaction;
import coin.crypto.eon.peerClient.ExternalService;
import coin.crypto.eon.peerClient.PeerClient;
import coin.crypto.eon.peerClient.responses.PeerResponse;
import coin.crypto.eon.peerClient.responses.PutTransactionResponse;

public class ChatCreateDialogFragment extends DialogFragment {
    private static final String LOG_TAG = "ChatCreateDialog";

    private Activity _activity;
    /**
     * Progress dialog shown while the task runs. setEnable(false) creates it and setEnable(true)
     * dismisses it, so the two calls must come in pairs.
     */
    private ProgressDialog _pgsDialog;

    private AlertDialog _dialog;
    private Button _btnCancel, _btnCreate;
    private EditText _etNickname, _etInfo;
    private RadioButton _rbPrivate, _rbProtected, _rbPublic;

    /**
     * An empty public constructor is needed so the system can recreate the fragment.
     */
    public ChatCreateDialogFragment() {
    }

    public static ChatCreateDialogFragment newInstance() {
        return new ChatCreateDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        _activity = getActivity();

        // The root is null because AlertDialog supplies the parent. The fields are bound here,
        // before onStart, so setEnable and the task can read them.
        View dialogView = _activity.getLayoutInflater().inflate(R.layout.fragment_chat_create_dialog, null);
        _etNickname = dialogView.findViewById(R.id.chat_etTitle);
        _etInfo = dialogView.findViewById(R.id.chat_etInfo);
        _rbPrivate = dialogView.findViewById(R.id.chat_rbPrivate);
        _rbProtected = dialogView.findViewById(R.id.chat_rbProtected);
        _rbPublic = dialogView.findViewById(R.id.chat_rbPublic);

        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setTitle(R.string.Create_chat);
        builder.setView(dialogView);
        // The empty listener still makes the builder add a positive button, which onStart then
        // fetches and rewires.
        builder.setPositiveButton(R.string.Create, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // listener will be initialized in onStart
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The buttons exist only once the dialog has been shown, which super.onStart does, so they
        // are fetched here rather than in onCreateDialog.
        _dialog = (AlertDialog) getDialog();

        _btnCancel = _dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        _btnCreate = _dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Setting the listener on the button itself bypasses AlertDialog's auto-dismiss. The
        // dialog therefore stays open while the task runs and closes only in onPostExecute on
        // success.
        _btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEnable(false);
                new CreateChatAsyncTask().execute();
            }
        });
    }

    private void setEnable(boolean enable) {
        _btnCancel.setEnabled(enable);
        _btnCreate.setEnabled(enable);
        _etNickname.setEnabled(enable);
        _rbPrivate.setEnabled(enable);
        _rbProtected.setEnabled(enable);
        _rbPublic.setEnabled(enable);


        // Disabling shows a non-cancelable progress dialog so the user cannot back out
        // mid-creation. Enabling dismisses the one made by the last disable call.
        if (!enable) {
            _pgsDialog = new ProgressDialog(getActivity());
            _pgsDialog.setMessage(getActivity().getString(R.string.Creating));
            _pgsDialog.setCancelable(false);
            _pgsDialog.show();
        } else
            _pgsDialog.dismiss();
    }

    /**
     * Runs the whole creation on a worker thread and returns any exception instead of throwing it.
     * onPostExecute, on the main thread, then decides between closing the dialog and reporting the
     * error.
     */
    private class CreateChatAsyncTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... voids) {
            Exception err = null;

            try {
                onClickOk();
            } catch (Exception e) {
                err = e;
            }

            return err;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            // Null means the chat account was created and saved; the later steps in onClickOk
            // report their own errors and never reach here.
            if (exception == null) {
                if (_dialog != null)
                    _dialog.dismiss();
            } else {
                exception.printStackTrace();
                ChatApp.getApp().getMtBus().post(new ErrorEvent(ChatApp.getApp().getString(R.string.Error_occurred_during_creating_new_group_chat), exception));
            }
            // Runs in both branches, so the progress dialog is dismissed and the form unlocked
            // even after a failure.
            setEnable(true);
        }

        private void onClickOk() throws Exception {
            // A new phrase for each chat. The same value signs the create transaction, authorizes
            // the alias and info requests, and goes into the self-invite.
            String groupchatSecretPhrase = ChatTools.generateSecretPhrase();
            // Only the fact that a phrase was made is logged, never the phrase itself.
            Log.d(LOG_TAG, "groupchatSecretPhrase generated");

            // create new chat account
            CreateChatAccountTransaction tCreate = createChat(groupchatSecretPhrase);
            // Saved locally only after the peer accepted the transaction. createChat throws
            // otherwise, and that throw stops all remaining steps.
            ChatApp.getApp().getStorageOps().getTransSo().save(tCreate);

            // save group chat alias if provided
            String nickname = _etNickname.getText().toString();
            // Each optional step has its own try block. A failure posts its own error, the next
            // step still runs, and the chat account that already exists is kept.
            try {
                // An empty title skips the alias request.
                if (!nickname.isEmpty()) {
                    PeerResponse r = ExternalService.Instance().okSetAccountAliasForChat(nickname, groupchatSecretPhrase);
                    if (r.hasError())
                        throw new Exception(r.getErrorMessage("okSetAccountAlias"));
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                ChatApp.getApp().getMtBus().post(new ErrorEvent(ChatApp.getApp().getString(R.string.Error_occurred_during_saving_group_chat_title), exc));
            }

            // save group chat info if provided
            String info = _etInfo.getText().toString();
            try {
                if (!info.isEmpty()) {
                    PeerResponse r = ExternalService.Instance().okSetAccountInfoForChat(info, groupchatSecretPhrase);
                    if (r.hasError())
                        throw new Exception(r.getErrorMessage("okSetAccountInfo"));
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                ChatApp.getApp().getMtBus().post(new ErrorEvent(ChatApp.getApp().getString(R.string.Error_occurred_during_saving_group_chat_info), exc));
            }

            // send invitation to ME
            try {
                // The self-invite refers to the create transaction by its id, so it must come
                // after createChat.
                InviteTransaction inviteTr = sendMeInvite(tCreate, groupchatSecretPhrase);
                Event inviteEvent = new Event(inviteTr);
                inviteEvent.data = groupchatSecretPhrase;
                // acceptInvite receives the invite event, with the secret phrase in its data,
                // together with the typed title.
                ChatTools.acceptInvite(inviteEvent, nickname);
                // The invite is saved only if acceptInvite returns without throwing.
                ChatApp.getApp().getStorageOps().getTransSo().save(inviteTr);
            } catch (Exception exc) {
                exc.printStackTrace();
                ChatApp.getApp().getMtBus().post(new ErrorEvent(ChatApp.getApp().getString(R.string.Error_occurred_during_sending_invitation_to_self), exc));
            }
        }

        private CreateChatAccountTransaction createChat(String groupchatSecretPhrase) throws Exception {
            byte chatType;
            // The first checked button wins, in the order private, protected, public. If none is
            // checked, the exception fails the whole creation.
            if (_rbPrivate.isChecked())
                chatType = CreateChatAccountTransaction.SUBTYPE_PRIVATE;
            else if (_rbProtected.isChecked())
                chatType = CreateChatAccountTransaction.SUBTYPE_PROTECTED;
            else if (_rbPublic.isChecked())
                chatType = CreateChatAccountTransaction.SUBTYPE_PUBLIC;
            else
                throw new Exception(ChatApp.getApp().getString(R.string.unknown_rb_state));

            // Signed with the new chat phrase and sent to the peer; an error response throws with
            // the message labelled okPutTransaction.
            CreateChatAccountTransaction tr = CreateChatAccountTransaction.createAndSign(chatType, groupchatSecretPhrase);
            PutTransactionResponse r = PeerClient.Instance().okPutTransaction(tr);
            if (r.hasError())
                throw new Exception(r.getErrorMessage("okPutTransaction"));
            return tr;
        }

        private InviteTransaction sendMeInvite(CreateChatAccountTransaction createTr, String groupchatSecretPhrase) throws Exception {
            // Built from the create transaction's id and the chat phrase, then sent the same way
            // as the create transaction.
            InviteTransaction tr = InviteTransaction.getSelfInvite(createTr.getId(), groupchatSecretPhrase);
            PutTransactionResponse r = PeerClient.Instance().okPutTransaction(tr);
            if (r.hasError())
                throw new Exception(r.getErrorMessage("okPutTransaction"));
            return tr;
        }
    }
}
