/*
 * Looks up an account on a peer and, if it exists, gathers its nickname and info into an
 * AccountSearchResult that callers read through getASR after the task ends. The peer lookup is
 * synchronous, but the nickname and info arrive through asynchronous callbacks. A CountDownLatch
 * sized to the number of requests actually sent blocks the background thread until each callback
 * has fired. Lookup failures are returned and reported on the UI thread, while callback failures
 * post their own error events.
 */
package coin.crypto.eon.chatClient.asynkTasks;

import android.os.AsyncTask;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.ContactsManager;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.objects.AccountSearchResult;
import coin.crypto.eon.chatClient.objects.Contact;
import coin.crypto.eon.chatClient.objects.Transaction;
import coin.crypto.eon.peerClient.ExternalService;
import coin.crypto.eon.peerClient.PeerClient;
import coin.crypto.eon.peerClient.PeerClientListener;
import coin.crypto.eon.peerClient.responses.ExternalServiceResponse;
import coin.crypto.eon.peerClient.responses.GetAccountResponse;
import coin.crypto.eon.peerClient.responses.PeerResponse;

import java.util.concurrent.CountDownLatch;

public class GetAccountInfoAsyncTask extends AsyncTask<Object, Void, Exception> {

    private AccountSearchResult _asr = new AccountSearchResult();
    private boolean _getNickname = true;
    private boolean _getInfo = true;

    public AccountSearchResult getASR() { return _asr; }

    @SuppressWarnings("WrongThread")
    @Override
    protected Exception doInBackground(Object... params) {
        // params[0] is the account id; the optional Boolean params[1] and params[2] can switch off
        // the nickname and info fetches, both on by default.
        String accountId = (String)params[0];
        if (params.length>1)
            _getNickname = (Boolean)params[1];
        if (params.length>2)
            _getInfo = (Boolean)params[2];

        _asr.accountId = accountId;
        try {
            GetAccountResponse r = PeerClient.Instance().okGetAccount(accountId);
            // Error code 3 is let through: it is not thrown and leaves creteTr unparsed, and the
            // fill step below runs only if isAccountExists passes.
            if (r.hasError() && r.errorCode != 3) {
                throw new Exception(ChatApp.getApp().getString(R.string.Unable_to_check_if_account_exists) + " " + r.getErrorMessage("okGetAccount"));
            }

            if (r.errorCode != 3)
                _asr.creteTr = Transaction.parse(r.transaction);
        }
        catch (Exception e) {
            e.printStackTrace();
            return e;
        }

        try {
            if (_asr.isAccountExists())
                fillCsr(accountId);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Exception e) {
        if (e != null)
            ChatApp.getApp().getMtBus().post(new ErrorEvent(ChatApp.getApp().getString(R.string.Error_occurred_during_getting_account_info), e));
    }

    private void fillCsr(String accountId) throws InterruptedException {
        _asr.accountId = accountId;
        Contact c = ContactsManager.Instance().get(accountId);

        // The latch count must equal the number of requests sent below, since each callback counts
        // down once. Example: a known contact with both flags true gives cnt 1 (info only), and an
        // unknown contact gives 2.
        int cnt = 0;
        if (c == null && _getNickname) cnt++;
        if (_getInfo) cnt++;

        final CountDownLatch requestCountDown = new CountDownLatch(cnt);

        if (c != null)
            _asr.nickname = ChatTools.getAccountNickname(accountId);
        else if (_getNickname) {
            ExternalService.Instance().getAccountAlias(_asr.accountId, new PeerClientListener() {
                @Override
                public void onResponse(PeerResponse response) {
                    if (response.hasError()) {
                        ChatApp.getApp().getMtBus().post(ErrorEvent.getAccountAliasError(response));
                    } else
                        _asr.nickname = ((ExternalServiceResponse) response).data;
                    // This counts down on error too, so a failed request still releases the wait.
                    requestCountDown.countDown();
                }
            });
        }

        if (_getInfo) {
            ExternalService.Instance().getAccountInfo(_asr.accountId, new PeerClientListener() {
                @Override
                public void onResponse(PeerResponse response) {
                    if (response.hasError()) {
                        ChatApp.getApp().getMtBus().post(ErrorEvent.getAccountInfoError(response));
                    } else
                        _asr.info = ((ExternalServiceResponse) response).data;
                    requestCountDown.countDown();
                }
            });
        }

        if (cnt > 0)
           requestCountDown.await();
    }
}
