/*
 * Lets the user find accounts by exact account id, by a pattern matched against aliases, or by a
 * scanned QR code, and lists the matches so each can be added as a contact or removed. The
 * editor's search action, the search button and a successful scan each start a SearchAsyncTask.
 * That task gathers results off the main thread from the peer client and the external service,
 * marks results already held by ContactsManager, and hands the list to the adapter. Adding a group
 * chat result sends a self invite through SendSelfInviteAsyncTask, while adding any other result
 * stores a Contact at once. The adapter reports clicks through onClickAdd and onClickRemove, and
 * changed items are handed back to it through updateItem.
 */
package coin.crypto.eon.chatClient.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.ContactsManager;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.activities.QRcodeActivity;
import coin.crypto.eon.chatClient.adapters.ContactSearchResultRecyclerViewAdapter;
import coin.crypto.eon.chatClient.adapters.IOnContactSearchResultClickListener;
import coin.crypto.eon.chatClient.components.InstantAutoComplete;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.objects.AccountSearchResult;
import coin.crypto.eon.chatClient.objects.Contact;
import coin.crypto.eon.chatClient.objects.InviteTransaction;
import coin.crypto.eon.chatClient.objects.Transaction;
import coin.crypto.eon.peerClient.ExternalService;
import coin.crypto.eon.peerClient.PeerClient;
import coin.crypto.eon.peerClient.PeerClientListener;
import coin.crypto.eon.peerClient.responses.ExternalServiceResponse;
import coin.crypto.eon.peerClient.responses.GetAccountResponse;
import coin.crypto.eon.peerClient.responses.PeerResponse;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class ContactSearchFragment extends Fragment implements IOnContactSearchResultClickListener
{
    /**
     * Request code sent with the scan intent and compared in onActivityResult; its value comes
     * from QRcodeActivity.
     */
    private final int QR_CODE_SCAN_REQUEST = QRcodeActivity.GetScanRequestId();

    private LinearLayout _llSearchBox;
    private InstantAutoComplete _etSearch;
    private ImageButton _ibQrScan;
    private ImageButton _ibSearch;
    private RecyclerView _rvResults;
    private LinearLayout _llProgress;
    private TextView _tvNoResults;
    private ContactSearchResultRecyclerViewAdapter _adapter;

    public static ContactSearchFragment newInstance()
    {
        return new ContactSearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_contact_search, container, false);

        _llSearchBox = v.findViewById(R.id.search_llSearchBox);
        _etSearch = v.findViewById(R.id.search_etSearch);
        // The dropdown offers a single suggestion, the literal "EON-".
        ArrayAdapter<String> ad = new ArrayAdapter<String>(getActivity(), R.layout.instant_auto_complete_dropdown, new String[]{"EON-"});
        _etSearch.setAdapter(ad);
        _ibQrScan = v.findViewById(R.id.search_ibQrScan);
        _ibSearch = v.findViewById(R.id.search_ibSearch);
        _rvResults = v.findViewById(R.id.search_rvResults);
        _llProgress = v.findViewById(R.id.search_llProgress);
        _tvNoResults = v.findViewById(R.id.search_tvNoResults);
        // The keyboard search action starts a search with no length check, unlike the button. A
        // short pattern that is not a valid account id still reaches doInBackground, which then
        // returns an empty list.
        _etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    new SearchAsyncTask().execute(v.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        _ibSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String pattern = _etSearch.getText().toString();
                // The button ignores patterns of two characters or fewer, so "abc" starts a search
                // and "ab" does nothing.
                if (pattern.length() > 2)
                {
                    new SearchAsyncTask().execute(pattern);
                }
            }
        });
        _ibQrScan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The scanned text comes back in onActivityResult under QR_CODE_SCAN_REQUEST.
                Intent intent = new Intent(getActivity(), QRcodeActivity.class);
                startActivityForResult(intent, QR_CODE_SCAN_REQUEST);
            }
        });

        _rvResults.setLayoutManager(new LinearLayoutManager(_rvResults.getContext()));
        // The adapter gets this fragment as its IOnContactSearchResultClickListener, the interface
        // behind onClickAdd and onClickRemove.
        _adapter = new ContactSearchResultRecyclerViewAdapter(this);
        _rvResults.setAdapter(_adapter);
        _rvResults.setItemAnimator(new DefaultItemAnimator());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Focuses the search field and opens the keyboard once the view exists.
        _etSearch.requestFocus();
        ChatTools.showKeyboard(getActivity(), _etSearch);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer to the scan request is handled. The scanned text is put into the
        // field and searched directly, without the button's length check.
        if (requestCode == QR_CODE_SCAN_REQUEST)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String text = data.getStringExtra("QRcodeActivity.CAPTURE_QR");
                _etSearch.setText(text);
                new SearchAsyncTask().execute(text);
            }
        }
    }

    /**
     * Runs one search. onPreExecute on the main thread swaps the list for the progress view,
     * doInBackground makes blocking network calls, and onPostExecute shows the results or the
     * no-results text. Every search start creates a new task.
     */
    private class SearchAsyncTask extends AsyncTask<String, Void, ArrayList<AccountSearchResult>>
    {
        private static final String LOG_TAG = "SearchAsyncTask";

        @Override
        protected void onPreExecute()
        {
            // Resets the search box to full width and wrap-content height within its
            // RelativeLayout parent. It also hides the keyboard and the list, shows progress, and
            // hides the no-results text while the search runs.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ChatTools.hideKeyboard(getActivity());
            _etSearch.clearFocus();
            _llSearchBox.setLayoutParams(params);
            _rvResults.setVisibility(View.GONE);
            _llProgress.setVisibility(View.VISIBLE);
            setBackTextVisibility(false);
        }

        @Override
        protected ArrayList<AccountSearchResult> doInBackground(String... params)
        {
            // Only the first argument is read, and every execute call in this class passes exactly
            // one string.
            String pattern = params[0];
            ArrayList<AccountSearchResult> results = new ArrayList<>();

            // A valid account id gets an exact peer lookup. On success the method returns early,
            // after checkInContactManager has marked a saved contact. A failed lookup falls
            // through with an empty list.
            if (ChatTools.isValidAccountId(pattern))
            {
                AccountSearchResult csr = getAccountCSR(pattern);
                if (csr != null)
                {
                    results.add(csr);
                    checkInContactManager(results);
                    return results;
                }
            } else if (pattern.length() > 2)
            {
                // Alias search gets only patterns longer than two characters that are not valid
                // account ids.
                results.addAll(searchByAlias(pattern));
            }

            checkInContactManager(results);

            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<AccountSearchResult> results)
        {
            _llProgress.setVisibility(View.GONE);
            // An empty result shows the no-results text and hides the list, and a non-empty result
            // does the opposite.
            setBackTextVisibility(results.isEmpty());
            _rvResults.setVisibility((!results.isEmpty()) ? View.VISIBLE : View.GONE);
            if (_adapter == null)
                Log.e(LOG_TAG, "_adapter is null");
            else
            {
                // Replaces the adapter contents with this search's results and redraws the whole
                // list.
                _adapter.setItems(results);
                _adapter.notifyDataSetChanged();
            }
        }

        /**
         * Builds a result for one account id, upper-cased first. The peer lookup is required: if
         * it throws, an ErrorEvent is posted and null is returned, so doInBackground falls
         * through. A failed external-service lookup is only posted, and the result holding the
         * peer data is still returned.
         */
        private AccountSearchResult getAccountCSR(String accountId)
        {
            AccountSearchResult csr = new AccountSearchResult();
            csr.accountId = accountId.toUpperCase();
            try
            {
                csr = getDataFromPeer(csr);
            } catch (Exception exc)
            {
                exc.printStackTrace();
                ChatApp.getApp().getMtBus().post(new ErrorEvent(null, exc));
                return null;
            }
            try
            {
                csr = getDataFromExternalService(csr);
            } catch (Exception exc)
            {
                exc.printStackTrace();
                ChatApp.getApp().getMtBus().post(new ErrorEvent(null, exc));
            }

            return csr;
        }

        /**
         * Fetches the account from the peer client and parses its creation transaction into
         * creteTr, which SendSelfInviteAsyncTask later requires. An error response becomes an
         * Exception that carries the response's message.
         */
        private AccountSearchResult getDataFromPeer(AccountSearchResult csr) throws Exception
        {
            GetAccountResponse r = PeerClient.Instance().okGetAccount(csr.accountId);

            if (r.hasError()) throw new Exception(r.getErrorMessage("okGetAccount"));
            csr.creteTr = Transaction.parse(r.transaction);

            return csr;
        }

        /**
         * Starts two asynchronous external-service requests, for alias and for info. The
         * background thread then blocks until both listeners have counted the latch down from 2 to
         * 0. Failures are posted on the bus and leave that field unset. The await has no timeout.
         */
        private AccountSearchResult getDataFromExternalService(final AccountSearchResult csr) throws Exception
        {
            final CountDownLatch requestCountDown = new CountDownLatch(2);

            ExternalService.Instance().getAccountAlias(csr.accountId, new PeerClientListener()
            {
                @Override
                public void onResponse(PeerResponse response)
                {
                    if (response.hasError())
                        ChatApp.getApp().getMtBus().post(ErrorEvent.getAccountAliasError(response));
                    else
                        csr.nickname = ((ExternalServiceResponse) response).data;

                    // Counting down outside the if/else lets the await return even when this
                    // request failed.
                    requestCountDown.countDown();
                }
            });
            ExternalService.Instance().getAccountInfo(csr.accountId, new PeerClientListener()
            {
                @Override
                public void onResponse(PeerResponse response)
                {
                    if (response.hasError())
                        ChatApp.getApp().getMtBus().post(ErrorEvent.getAccountInfoError(response));
                    else
                        csr.info = ((ExternalServiceResponse) response).data;

                    requestCountDown.countDown();
                }
            });

            requestCountDown.await();

            return csr;
        }

        /**
         * Any failure of the alias search itself yields an empty list and posts an error. Per
         * entry, a peer failure drops that entry and posts an error. A failed info lookup only
         * leaves info unset.
         */
        private ArrayList<AccountSearchResult> searchByAlias(String pattern)
        {
            ArrayList<AccountSearchResult> ret = new ArrayList<>();

            try
            {
                // The response data is parsed as a JSON object mapping account id keys to nickname
                // values. For example, {"A":"bob"} yields one entry with accountId A and nickname
                // bob.
                ExternalServiceResponse r = ExternalService.Instance().okSearchAlias(pattern);
                if (r.hasError()) throw new Exception(r.getErrorMessage("okSearchAlias"));
                Gson gson = new Gson();
                LinkedTreeMap map = gson.fromJson(r.data, LinkedTreeMap.class);

                // A null map, for example from null data, yields no entries and so an empty list.
                if (map != null)
                    for (Object key : map.keySet())
                    {
                        AccountSearchResult csr = new AccountSearchResult();
                        csr.accountId = key.toString();
                        // String.valueOf turns a non-string JSON value into its text form, and a
                        // null value into "null".
                        csr.nickname = String.valueOf(map.get(key));
                        try
                        {
                            csr = getDataFromPeer(csr);
                            try
                            {
                                // Here the info lookup is synchronous, unlike in
                                // getDataFromExternalService. It reuses r, which is no longer
                                // needed once the keys come from map.
                                r = ExternalService.Instance().okGetAccountInfo(csr.accountId);
                                if (!r.hasError())
                                    csr.info = r.data;
                            } catch (Exception exc)
                            {
                                exc.printStackTrace();
                            }
                            ret.add(csr);
                        } catch (Exception exc)
                        {
                            exc.printStackTrace();
                            ChatApp.getApp().getMtBus().post(new ErrorEvent(null, exc));
                        }
                    }

            } catch (Exception e)
            {
                e.printStackTrace();
                ChatApp.getApp().getMtBus().post(new ErrorEvent(null, e));
            }

            return ret;
        }

        /**
         * Each result whose account id ContactsManager knows is flagged as already a contact, and
         * its nickname is replaced with the stored contact's nickname. Results not found keep
         * their values.
         */
        private void checkInContactManager(ArrayList<AccountSearchResult> results)
        {
            for (AccountSearchResult csr : results)
            {
                Contact c = ContactsManager.Instance().get(csr.accountId);
                if (c != null)
                {
                    csr.isAlreadyInContactList = true;
                    csr.nickname = c.nickname;
                }
            }
        }
    }

    /**
     * Shows or hides the no-results text; GONE keeps it from taking space in the layout.
     */
    private void setBackTextVisibility(boolean visible)
    {
        _tvNoResults.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClickAdd(AccountSearchResult csr)
    {
        // Marks the item added before any work is done. For a group chat SendSelfInviteAsyncTask
        // later sets the flag from its outcome. For other accounts a Contact with the result's id
        // and nickname goes to ContactsManager directly.
        csr.isAdded = true;
        if (csr.isGroupChat())
            new SendSelfInviteAsyncTask().execute(csr);
        else
        {
            Contact c = new Contact();
            c.accId = csr.accountId;
            c.nickname = csr.nickname;
            ContactsManager.Instance().add(c);
        }
        _adapter.updateItem(csr);
    }

    @Override
    public void onClickRemove(AccountSearchResult csr)
    {
        // Clears the added flag and removes the stored contact if ContactsManager has one; for an
        // unknown id only the item is updated.
        csr.isAdded = false;
        Contact c = ContactsManager.Instance().get(csr.accountId);
        if (c != null)
            ContactsManager.Instance().remove(c);
        _adapter.updateItem(csr);
    }

    /**
     * Sends a group chat an invite to oneself, built from the chat's creation transaction id and
     * its secret phrase. The invite is put through the peer client, then saved locally. The
     * exception is returned rather than thrown, so onPostExecute on the main thread can report it;
     * null means success.
     */
    private class SendSelfInviteAsyncTask extends AsyncTask<Object, Void, Exception>
    {
        AccountSearchResult _csr;

        @Override
        protected Exception doInBackground(Object... params)
        {
            _csr = (AccountSearchResult) params[0];
            Exception ret = null;
            try
            {

                // creteTr is set only by getDataFromPeer, so a result whose peer lookup failed
                // stops here.
                if (_csr.creteTr == null)
                    throw new Exception("Creation transaction is not set");

                String secretPhrase = _csr.getChatSecretPhrase();
                if (TextUtils.isEmpty(secretPhrase))
                    throw new Exception("Secret phrase is not set");

                InviteTransaction tr = InviteTransaction.getSelfInvite(_csr.creteTr.getId(), secretPhrase);

                PeerResponse r = PeerClient.Instance().okPutTransaction(tr);

                if (r.hasError())
                    throw new Exception(r.getErrorMessage("okPutTransaction"));

                // The local save comes only after the put succeeded, so an invite the peer
                // rejected is not stored.
                ChatApp.getApp().getStorageOps().getTransSo().save(tr);

            } catch (Exception e)
            {
                ret = e;
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Exception e)
        {
            super.onPostExecute(e);
            if (e != null)
            {
                e.printStackTrace();
                ChatApp.getApp().getMtBus().post(
                        new ErrorEvent(ChatApp.getApp().getString(R.string.Error_occurred_during_sending_invitation_to_self), e));
            }

            if (_adapter != null && _csr != null)
            {
                // The added flag ends true only on success, replacing the value onClickAdd set.
                // _csr stays null if doInBackground never assigned it.
                _csr.isAdded = e == null;
                _adapter.updateItem(_csr);
            }
        }
    }
}
