/*
 * Entry screen that unlocks an account from a secret phrase and a peer address, and can register a
 * new account first. On creation it tears down any earlier session, restores the last saved phrase
 * and starts a background probe of the peers listed in resources. The login button is enabled only
 * once that probe has finished and the phrase is long enough. Login derives the account id from
 * the phrase and opens its storage and peer client. It then checks in the background whether the
 * account exists, registers it if asked, saves the phrase and peer, and opens the profile or main
 * screen. Any failure resets the session and is posted as an ErrorEvent on the app bus, which this
 * activity also listens to.
 */
package coin.crypto.eon.chatClient.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatConstants;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.Cryptor;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.SyncService;
import coin.crypto.eon.chatClient.TransactionProcessor;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.fragments.AfterTextChangedWatcher;
import coin.crypto.eon.chatClient.objects.CreateAccountTransaction;
import coin.crypto.eon.chatClient.objects.Transaction;
import coin.crypto.eon.chatClient.storage.TrsCache;
import coin.crypto.eon.exceptions.ExpectedException;
import coin.crypto.eon.peerClient.PeerClient;
import coin.crypto.eon.peerClient.PeerPingInfo;
import coin.crypto.eon.peerClient.responses.GetAccountResponse;
import coin.crypto.eon.peerClient.responses.PutTransactionResponse;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.acra.ACRA;

public class LoginActivity extends AppCompatActivity {
    private String LOG_TAG = "LoginActivity";

    private TextInputLayout _tilPeer;
    private LinearLayout _llPeerSearching;
    private EditText _edtPeer;
    private TextInputLayout _tilPassPhrase;
    private EditText _edtPassPhrase;
    private Button _btnLogin;
    /**
     * _isPeersChecked and _isSecretPhraseValid together decide, through updateLoginButton, whether
     * the login button is enabled.
     */
    private boolean _isPeersChecked;
    private boolean _isSecretPhraseValid;
    private String _secretPhraseNotValidMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        _tilPeer = findViewById(R.id.tilPeer);
        _llPeerSearching = findViewById(R.id.llPeerSearching);
        _edtPeer = findViewById(R.id.edtPeer);
        _tilPassPhrase = findViewById(R.id.tilPassPhrase);
        _edtPassPhrase = findViewById(R.id.edtPassPhrase);
        _btnLogin = findViewById(R.id.btnLogin);
        CheckBox chkCreate = findViewById(R.id.chkCreate);
        chkCreate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With "create" checked the phrase is shown in clear text, and otherwise it is
                // masked; the cursor is put back at the end after the input type changes.
                int inputType = isChecked ? (InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                _edtPassPhrase.setInputType(inputType);
                _edtPassPhrase.setSelection(_edtPassPhrase.getText().length());
            }
        });
        TextView tvHelp = findViewById(R.id.tvHelp);
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
        _btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnLoginClick(v);
            }
        });
        // The button starts disabled until both the peer probe and the phrase check have passed.
        _btnLogin.setEnabled(false);

        _secretPhraseNotValidMessage = String.format(getString(R.string.Use_at_least_s_characters), ChatConstants.MIN_SECRET_PHRASE_LENGTH);
        _edtPassPhrase.addTextChangedListener(new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // A null phrase, or one shorter than the minimum, is invalid. For example, with a
                // minimum of N, a phrase of N-1 characters shows the error and keeps the button
                // disabled.
                _isSecretPhraseValid = s != null && s.length() >= ChatConstants.MIN_SECRET_PHRASE_LENGTH;
                _tilPassPhrase.setError(_isSecretPhraseValid ? null : _secretPhraseNotValidMessage);
                updateLoginButton();
        }
        });

        // Runs before the saved phrase is restored, so no state from an earlier login carries into
        // this screen.
        unInit();
        String passPhrase = ChatApp.getApp().getLastSecretPhrase();
        if (passPhrase != null) {
            // The watcher is already attached, so setting the saved phrase also runs the length
            // check and updates the button.
            _edtPassPhrase.setText(passPhrase);
        }
        // Registered before the probe starts so that errors reach onErrorEvent; it is unregistered
        // in onDestroy.
        ChatApp.getApp().getMtBus().register(this);
        new GetBestPeerAsyncTask().execute();
    }

    /**
     * Undoes a session by stopping the sync service and resetting the peer client, crypto state,
     * transaction processor and cache; it runs on entry and after every failed login attempt.
     */
    private void unInit() {
        Intent intentService = new Intent(this, SyncService.class);
        stopService(intentService);

        PeerClient.Instance().unInit();
        Cryptor.Instance().unInit();
        TransactionProcessor.Instance().unInit();
        TrsCache.Instance().unInit();
    }

    public void btnLoginClick(View v) {
        final Button btnLogin = (Button) v;
        // Disabled for the whole attempt: processLoginException re-enables it on failure, and on
        // success the activity finishes.
        btnLogin.setEnabled(false);

        final CheckBox chkCreate = findViewById(R.id.chkCreate);
        final String peerAddress = _edtPeer.getText().toString();
        final String passPhrase = _edtPassPhrase.getText().toString();
        final boolean createAccount = chkCreate.isChecked();
        try {
            // The phrase is loaded into Cryptor first because the account id is derived from it,
            // and that id then keys the crash-report tag and the storage. Failures in these
            // synchronous steps go to the outer catch.
            Cryptor.Instance().init(passPhrase);
            final String myAccountId = Cryptor.Instance().getMyAccountId();
            ACRA.getErrorReporter().putCustomData("acc", myAccountId);
            ChatApp.getApp().initStorage(myAccountId);
            PeerClient.Instance().init(peerAddress);
            new AsyncTask<Void, Void, Exception>() {
                @Override
                protected Exception doInBackground(Void... params) {
                    Exception exc = null;
                    try {
                        // Create with an existing account and login with a missing account both
                        // fail with an ExpectedException. Create with a missing account registers
                        // it first, and login with an existing account goes straight on.
                        boolean accExists = PeerClient.Instance().isPersonalAccountExists(myAccountId);
                        if (createAccount) {
                            if (accExists) {
                                throw new ExpectedException(getString(R.string.Account_is_already_exists));
                            }
                            else {
                                createAccount();
                            }
                        }
                        else {
                            if (! accExists) {
                                throw new ExpectedException(getString(R.string.Account_is_not_exists));
                            }
                        }
                        // Reached only after the checks pass, so a failed attempt never overwrites
                        // the saved peer and phrase.
                        saveLoginData(peerAddress, passPhrase);
                        // New accounts go to the profile form and existing ones go to the main
                        // screen; the activity is started and finished from this background
                        // thread.
                        Intent intent = createAccount ? new Intent(LoginActivity.this, FillProfileInfoActivity.class) : new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra(Params.MY_ACCOUNT_ID, myAccountId);
                        startActivity(intent);
                        finish();
                    }
                    catch (Exception e) {
                        exc = e;
                    }
                    return exc;
                }

                @Override
                protected void onPostExecute(Exception exc) {
                    // Runs on the UI thread, so the button can be re-enabled here.
                    if (exc != null) {
                        processLoginException(exc, btnLogin);
                    }
                }
            }.execute();
        }
        catch (Exception exc) {
            // Catches failures in the synchronous setup, before the background task is created.
            processLoginException(exc, btnLogin);
        }
    }

    /**
     * Re-enables the button and resets partial setup with unInit, then reports the error. An
     * ExpectedException's message is shown as it is, and any other exception is wrapped with the
     * generic login-error text.
     */
    private void processLoginException(Exception exc, Button btnLogin) {
        btnLogin.setEnabled(true);
        exc.printStackTrace();
        unInit();
        if (exc instanceof ExpectedException) {
            ChatApp.getApp().getMtBus().post(new ErrorEvent(exc.getMessage()));
        }
        else {
            ChatApp.getApp().getMtBus().post(new ErrorEvent(getString(R.string.Error_occurred_during_login), exc));
        }
    }

    private void createAccount() throws Exception {
        // Builds a registration transaction addressed to the user's own account, carrying the chat
        // public key in Base64, signs it with the current keys and sends it. A peer error becomes
        // an exception, which the calling task returns.
        CreateAccountTransaction tr = (CreateAccountTransaction) Transaction.create(Transaction.TYPE_REGISTRATION);
        tr.recipient = Cryptor.Instance().getMyAccountIdLong();
        tr.setChatPublicKey(Cryptor.Instance().getChatPkBase64());
        Cryptor.Instance().signTransaction(tr);
        PutTransactionResponse r = PeerClient.Instance().okPutTransaction(tr);
        if (r.hasError()) {
            throw new Exception(getString(R.string.Unable_to_create_account) + " " + r.getErrorMessage("okPutTransaction"));
        }
    }

    private boolean isAccountExists(String myAccountId) throws Exception {
        GetAccountResponse r = PeerClient.Instance().okGetAccount(myAccountId);
        if (r.hasError()) {
            throw new Exception(getString(R.string.Unable_to_check_if_account_exists) + " " + r.getErrorMessage("okGetAccount"));
        }
        // An account counts as existing only when the peer returns a transaction of registration
        // type; an error reply throws instead of returning false.
        return (r.transaction != null && r.transaction.type == Transaction.TYPE_REGISTRATION);
    }

    private void saveLoginData(String peerAddress, String newPassPhrase) {
        ChatApp.getApp().setLastPeer(peerAddress);
        ChatApp.getApp().setLastSecretPhrase(newPassPhrase);
    }

    private void showHelpDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.Help);
        alert.setMessage(getString(R.string.login_help));
        alert.setPositiveButton("Ok", null);
        AlertDialog alertDialog = alert.show();
        TextView textView = alertDialog.findViewById(android.R.id.message);
        // The message view exists only after show(), so its text size is set afterwards.
        textView.setTextSize(12);
    }

    private void updateLoginButton() {
        // Both conditions are needed: the peer probe has finished, whatever its result, and the
        // phrase meets the minimum length.
        _btnLogin.setEnabled(_isPeersChecked && _isSecretPhraseValid);
    }

    @Override
    protected void onDestroy() {
        ChatApp.getApp().getMtBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent errorEvent) {
        ChatTools.processErrorEvent(errorEvent, this);
    }

    /**
     * Probes the peers listed in resources in the background and fills the peer field from the
     * result.
     */
    private class GetBestPeerAsyncTask extends AsyncTask<Object, Void, ArrayList<PeerPingInfo>> {
        @Override
        protected void onPreExecute() {
            // The peer input is hidden while the probe runs.
            _tilPeer.setVisibility(View.INVISIBLE);
        }

        @Override
        protected ArrayList<PeerPingInfo> doInBackground(Object... params) {
            String[] peers = getResources().getStringArray(R.array.peers_available);
            return PeerClient.Instance().getPeerPingInfoList(peers);
        }

        @Override
        protected void onPostExecute(ArrayList<PeerPingInfo> pis) {
            _llPeerSearching.setVisibility(View.GONE);
            // Set even when no peer answered, because the user can then type a peer by hand.
            _isPeersChecked = true;
            updateLoginButton();
            String peer;
            // Only the first entry is checked. If the list is null, empty or that entry failed,
            // the field falls back to the last used peer and becomes editable and focused, and a
            // snackbar reports that no peer is online; its Ok button opens the keyboard on the
            // field.
            if (pis == null || pis.size() == 0 || pis.get(0).hasError) {
                peer = ChatApp.getApp().getLastPeer();
                _edtPeer.setTextColor(getResources().getColor(R.color.eon_black));
                _edtPeer.setText(peer);
                _edtPeer.setSelection(_edtPeer.getText().length());
                _edtPeer.requestFocus();
                String msg = getString(R.string.No_peer_online);
                Snackbar snack = ChatTools.createSnackbar(_edtPeer, msg);
                snack.setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatTools.showKeyboard(LoginActivity.this, _edtPeer);
                    }
                });
                snack.show();
                _tilPeer.setVisibility(View.VISIBLE);
            }
            else {
                // Otherwise the first entry's peer is used, the field is made read-only and grey,
                // and the input layout stays hidden.
                peer = pis.get(0).peer;
                _edtPeer.setText(peer);
                _edtPeer.setInputType(InputType.TYPE_NULL);
                _edtPeer.setTextIsSelectable(true);
    _edtPeer.setTextColor(getResources().getColor(R.color.eon_gray));
                _tilPeer.setVisibility(View.INVISIBLE);
            }
        }
    }
}
