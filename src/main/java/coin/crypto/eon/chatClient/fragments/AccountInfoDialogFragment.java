/*
 * Shows a dialog for one account id that either edits an existing contact or builds a new one to
 * add. onCreateDialog looks the id up in ContactsManager, inflates the layout and starts
 * GetAccountInfoAsyncTask to fill the info view and the nickname. It also wires a reload button
 * that fetches the alias again from ExternalService. onStart fetches the positive button and
 * disables it, and the task's onPostExecute later uses that button, so the code relies on onStart
 * running before the task finishes. The positive button copies the typed nickname into the contact
 * and passes it to ContactsManager.add.
 */
package coin.crypto.eon.chatClient.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ContactsManager;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.asynkTasks.GetAccountInfoAsyncTask;
import coin.crypto.eon.chatClient.components.AccountInfoView;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.objects.AccountSearchResult;
import coin.crypto.eon.chatClient.objects.Contact;
import coin.crypto.eon.peerClient.ExternalService;
import coin.crypto.eon.peerClient.PeerClientListener;
import coin.crypto.eon.peerClient.responses.ExternalServiceResponse;
import coin.crypto.eon.peerClient.responses.PeerResponse;

public class AccountInfoDialogFragment extends DialogFragment {

    private AlertDialog              _dialog;
    private Contact                  _contact;
    private AccountInfoView          _accountInfoView;
    private EditText                 _etNickname;
    private Button                   _btnOk;
    private ProgressBar              _pgsLoading;
    private TextInputLayout          _tilNickname;


    /**
     * Bundle key under which newInstance stores the account id and from which onCreateDialog reads
     * it.
     */
    private static final String ACCOUNT_ID_PARAM = "accountId";

    /**
     * True when the account was already a contact. It chooses the positive button's label and
     * whether the group-chat flag is taken from the lookup.
     */
    private boolean _editMode;




    /**
     * Keeps the account id in the arguments bundle so it survives fragment recreation.
     */
    public static AccountInfoDialogFragment newInstance(String accountId) {
        AccountInfoDialogFragment f = new AccountInfoDialogFragment();
        Bundle args = new Bundle();
        args.putString(ACCOUNT_ID_PARAM, accountId);
        f.setArguments(args);

        return f;
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final String accountId = getArguments().getString(ACCOUNT_ID_PARAM);

        _contact = ContactsManager.Instance().get(accountId);
        // A found contact means edit mode. Otherwise a fresh Contact holding only the account id
        // is built, so _contact is never null after this block.
        _editMode = (_contact != null);

        if (!_editMode){
            _contact = new Contact();
            _contact.accId = accountId;
        }

        Activity activity = getActivity();

        View content = activity.getLayoutInflater().inflate(R.layout.fragment_account_info_dialog, null);

        _pgsLoading = content.findViewById(R.id.contact_pgsLoading);
        _tilNickname = content.findViewById(R.id.contact_tilNickname);
        _etNickname = content.findViewById(R.id.contact_etNickname);


        _accountInfoView = content.findViewById(R.id.accountInfoView);

        // Shows the stored nickname at once; a successful lookup replaces it later.
        setNickname(_contact.nickname);

        new GetAccountInfoAsyncTask(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                _accountInfoView.showProgress(accountId);
            }

            @Override
            protected void onPostExecute(Exception e) {
                super.onPostExecute(e);

                AccountSearchResult asr = getASR();

                _accountInfoView.showResults(asr);

                // A null result or a missing account puts an error on the nickname field and
                // leaves the positive button disabled, so such an account can't be saved.
                if (asr == null || !asr.isAccountExists()){
                    _tilNickname.setError(getString(R.string.Account_is_not_exists));
                    _btnOk.setEnabled(false);
                }else {

                    // Overwrites the field with the looked-up nickname, in edit mode too.
                    setNickname(asr.nickname);

                    // Only new contacts take the group-chat flag from the lookup; existing
                    // contacts keep theirs.
                    if (!_editMode){
                        _contact.isGroupChat = asr.isGroupChat();
                    }

                    // This reduces to _editMode || !_contact.isGroupChat. Example: a new contact
                    // whose lookup says group chat gives false || false, so the button stays
                    // disabled.
                    _btnOk.setEnabled(_editMode || !_editMode && !_contact.isGroupChat);
                }
            }
        }.execute(accountId);

        // The spinner is shown here and hidden by updateNickname's callback whether the call
        // succeeds or fails.
        ImageButton _btnReload = content.findViewById(R.id.contact_btnReloadNickname);
        _btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _pgsLoading.setVisibility(View.VISIBLE);
                updateNickname();
            }
        });


        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.Account_info);
        alertDialogBuilder.setView(content);

        alertDialogBuilder.setPositiveButton(_editMode ? R.string.Save : R.string.Add_to_contacts, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onClickOk();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        _dialog  = alertDialogBuilder.create();

        return _dialog;
    }

    /**
     * Clears the field, then asks ExternalService for the alias. On error it posts an ErrorEvent
     * to the app bus; otherwise it fills in the returned alias.
     */
    private void updateNickname(){
        _etNickname.setText("");
        ExternalService.Instance().getAccountAlias(_contact.accId, new PeerClientListener(){
            @Override
            public void onResponse(final PeerResponse pR) {
                _pgsLoading.setVisibility(View.INVISIBLE);
                if (pR.hasError()) {
                    ChatApp.getApp().getMtBus().post(ErrorEvent.getAccountAliasError(pR));
                } else {
                    ExternalServiceResponse r = (ExternalServiceResponse) pR;
                    setNickname(r.data);

                }
            }
        });
    }

    private void setNickname(String nickname){
        _etNickname.setText(nickname);
        // Puts the cursor after the text. A null or empty nickname uses 0, so length is never
        // called on null.
        _etNickname.setSelection(TextUtils.isEmpty(nickname) ? 0 : nickname.length());
    }

    @Override
    public void onStart() {
        super.onStart();

        // An AlertDialog's buttons exist only after the dialog is set up, so the button is fetched
        // here; it starts disabled until the lookup allows it.
        _btnOk = _dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        _btnOk.setEnabled(false);
    }

    /**
     * Stores the field's text as the nickname even if it is empty. In edit mode this changes the
     * same object that ContactsManager.get returned.
     */
    private void onClickOk(){
        _contact.nickname = _etNickname.getText().toString();
        ContactsManager.Instance().add(_contact);
    }
}
