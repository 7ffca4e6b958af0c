/*
 * A compound view for entering an account id, by typing it or by QR scan, that checks the id in
 * the background as it is typed. Each text change resets the error and keyboard action. It then
 * either flags an invalid id or starts a lookup task, and a running lookup is cancelled first.
 * When the lookup finishes, the result is shown in the embedded AccountInfoView and reported to
 * the listener as success or failure. Only a success turns on the configured keyboard action,
 * which in turn lets the editor-action handler call the listener. The QR scan result comes back
 * through onActivityResult, which the host activity must forward.
 */
package coin.crypto.eon.chatClient.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.activities.QRcodeActivity;
import coin.crypto.eon.chatClient.asynkTasks.GetAccountInfoAsyncTask;
import coin.crypto.eon.chatClient.fragments.AfterTextChangedWatcher;
import coin.crypto.eon.chatClient.objects.AccountSearchResult;

public class AccountSearchView extends LinearLayout {

    /**
     * The keyboard action the host wants on the field. It stays off (NONE) until a lookup
     * succeeds.
     */
    private int _accountIdImeOptions = EditorInfo.IME_ACTION_NONE;
    /**
     * When false, an existing group-chat account counts as a failed search.
     */
    private boolean _isGroupChatAvailable = false;
    private IAccountSearchListener _searchListener;

    /**
     * The request code is fetched once per view and used both when asking for a scan and when
     * matching the returned result.
     */
    private final int QR_CODE_SCAN_REQUEST_ID = QRcodeActivity.GetScanRequestId();

    private final TextInputLayout _tilAccountId;
    private final InstantAutoComplete _iacAccountId;
    private final ImageButton _ibQrScan;
    private final AccountInfoView _accountInfoView;
    /**
     * The most recent lookup, kept so a newer edit can cancel it.
     */
    private GetRecipientInfoAsyncTask _searchTask;

    public AccountSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View v = LayoutInflater.from(context).inflate(R.layout.account_search_view, this, true);
        _tilAccountId = v.findViewById(R.id.tilAccountId);
        _iacAccountId = v.findViewById(R.id.iacAccountId);
        _ibQrScan = v.findViewById(R.id.ibQrScan);
        _accountInfoView = v.findViewById(R.id.accountInfoView);

        //------- подготовка значений для поля "Получатель"
        ArrayAdapter<String> ad = new ArrayAdapter<>(context,
                R.layout.instant_auto_complete_dropdown, new String[]{"EON-"});
        // The dropdown offers a single suggestion, the "EON-" prefix.
        _iacAccountId.setAdapter(ad);
        _iacAccountId.addTextChangedListener(new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit withdraws the previous verdict. The error is hidden and the action key
                // is switched off until the new text passes the lookup.
                _tilAccountId.setErrorEnabled(false);
                ChatTools.setImeOptions(_iacAccountId, EditorInfo.IME_ACTION_NONE);
                String accountId = _iacAccountId.getText().toString();
                // A lookup still running for the earlier text is cancelled, so its late result
                // can't show or report success.
                if (_searchTask != null && _searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                    _searchTask.cancel(false);
                    _accountInfoView.showResults(null);
                }
                // Ids that fail the local format check are never looked up, and the listener hears
                // failure at once.
                if (!ChatTools.isValidAccountId(accountId)) {
                    _tilAccountId.setError(ChatApp.getApp().getString(R.string.Enter_a_valid_account_id));
                    _accountInfoView.clear();
                    notifyListener(false);
                } else {
                    // проверяем существование счета
                    _searchTask = new GetRecipientInfoAsyncTask();
                    // The lookup runs off the UI thread, and its outcome arrives in
                    // GetRecipientInfoAsyncTask.onPostExecute.
                    _searchTask.execute(accountId);
                }
            }
        });
        // The action key is NONE until a lookup succeeds, so in practice the listener is only
        // called for a verified id. The event is left unhandled when no listener is set.
        _iacAccountId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId != EditorInfo.IME_ACTION_NONE) {
                    if (_searchListener!= null) {
                        _searchListener.onActionButtonPressed();
                        handled = true;
                    }
                }
                return handled;
            }
        });

        _ibQrScan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning itself is left to the listener. It receives the request code that
                // onActivityResult will later match.
                if (_searchListener != null) {
                    _searchListener.onQrScanPressed(QR_CODE_SCAN_REQUEST_ID);
                }
            }
        });

        _accountInfoView.clear();
    }

    /**
     * The value is only stored here. It takes effect the next time a lookup succeeds.
     */
    public void setActionButton(int imeOptions) {
        _accountIdImeOptions = imeOptions;
    }

    public boolean isGroupChatAvailable() {
        return _isGroupChatAvailable;
    }

    public void setIsGroupChatAvailable(boolean isGroupChatAvailable) {
        _isGroupChatAvailable = isGroupChatAvailable;
    }

    public void showKeyboard(Activity activity) {
        _iacAccountId.requestFocus();
        ChatTools.showKeyboard(activity, _iacAccountId);
    }

    public interface IAccountSearchListener {
        /**
         * Вызывается когда пользователь коснулся кнопки действия на клавиатуре
         */
        void onActionButtonPressed();

        /**
         * Вызывается когда пользователь коснулся кнопки сканирования QR кода
         */
        void onQrScanPressed(int qrRequestId);

        /**
         * Сообщает о результатах поиска аккаунта
         *
         * @param success true, если аккаунт найден,
         *                false - в случае любой ошибки
         */
        void onAccountSearchFinished(boolean success);
    }

    /**
     * The host activity must forward its result here. Setting the scanned text fires the text
     * watcher, which validates and looks up the id like typed input.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == QR_CODE_SCAN_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            String text = data.getStringExtra("QRcodeActivity.CAPTURE_QR");
            _iacAccountId.setText(text);
        }
    }

    public String getAccountId() { return _iacAccountId.getText().toString(); }

    public void setAccountId(String value) { _iacAccountId.setText(value); }


    /**
     * Вызывает обработчик результатов поиска аккаунта
     * @param success Если success == true, запрашиваемый аккаунт был найден
     */
    private void notifyListener(boolean success) {
        // Without a listener the result is dropped quietly.
        if (_searchListener != null) {
            _searchListener.onAccountSearchFinished(success);
        }
    }

    public void setSearchListener(IAccountSearchListener listener) {
        _searchListener = listener;
    }

    /**
     * A lookup bound to this view: it switches the info view to progress when it starts and maps
     * the result to an error message or success when it ends.
     */
    private class GetRecipientInfoAsyncTask extends GetAccountInfoAsyncTask {
        @Override
        protected void onPreExecute() {
            _accountInfoView.clear();
            // showProgress also clears, so the clear above is repeated. The argument isn't read.
            _accountInfoView.showProgress(null);
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            // The result is read only after the base onPostExecute has run.
            AccountSearchResult asr = getASR();
            _accountInfoView.showResults(asr);
            // Failure covers two cases: an account that doesn't exist, and a group-chat account
            // while group chats aren't allowed. Each case sets its own error text.
            if (!asr.isAccountExists()) {
                _tilAccountId.setError(ChatApp.getApp().getString(R.string.Account_is_not_exists));
                notifyListener(false);
            } else if (asr.isGroupChat() && !_isGroupChatAvailable) {
                _tilAccountId.setError(ChatApp.getApp().getString(R.string.Enter_a_personal_account_id));
                notifyListener(false);
            } else {
                // Success is the only path that turns on the host's keyboard action, so the
                // editor-action listener can take effect.
                ChatTools.setImeOptions(_iacAccountId, _accountIdImeOptions);
                notifyListener(true);
            }
        }
    }

}
