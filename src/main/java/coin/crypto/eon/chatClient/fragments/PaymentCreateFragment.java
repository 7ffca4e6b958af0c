/*
 * Builds the payment form: a recipient found through AccountSearchView, then an amount and a fee,
 * then a button that runs CreatePaymentAsyncTask. The recipient can be typed, scanned from a QR
 * code, or preset from the argument bundle written by newInstance. The number fields and the
 * button stay hidden until the account search succeeds. The button is shown only while both fields
 * parse as positive longs. A child BalanceViewFragment shows the balance and is refreshed when the
 * view is built and on each resume. When the task returns a transaction, the fragment parses and
 * saves it, then finishes the host activity.
 */
package coin.crypto.eon.chatClient.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.activities.Params;
import coin.crypto.eon.chatClient.activities.QRcodeActivity;
import coin.crypto.eon.chatClient.asynkTasks.CreatePaymentAsyncTask;
import coin.crypto.eon.chatClient.components.AccountSearchView;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.objects.Transaction;
import coin.crypto.eon.chatClient.objects.TransactionRcv;

public class PaymentCreateFragment extends Fragment implements AccountSearchView.IAccountSearchListener
{
    /**
     * A null or empty id makes onViewCreated open the keyboard for a search instead of presetting
     * the recipient.
     */
    public static PaymentCreateFragment newInstance(String interlocutorAccId)
    {
        PaymentCreateFragment fragment = new PaymentCreateFragment();

        Bundle args = new Bundle();
        args.putString(Params.INTERLOCUTOR_ACCOUNT_ID,
                interlocutorAccId);
        fragment.setArguments(args);

        return fragment;
    }

    private AccountSearchView _accountSearchView;
    private LinearLayout _llNumbers;
    private TextInputLayout _tilAmount;
    private EditText _etAmount;
    private TextInputLayout _tilFee;
    private EditText _etFee;
    private FloatingActionButton _fabCreate;
    private BalanceViewFragment _balanceViewFragment;
    private ProgressDialog _pgsDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_payment_create, container,
                false);

        _accountSearchView = v
                .findViewById(R.id.accountSearchView);
        // The IME "next" action on the search field reaches onActionButtonPressed, which moves
        // focus to the amount field.
        _accountSearchView
                .setActionButton(EditorInfo.IME_ACTION_NEXT);
        _accountSearchView.setSearchListener(this);

        _llNumbers = v.findViewById(R.id.llNumbers);
        _tilAmount = v.findViewById(R.id.tilAmount);
        _etAmount = v.findViewById(R.id.etAmount);
        _tilFee = v.findViewById(R.id.tilFee);
        _etFee = v.findViewById(R.id.etFee);
        _fabCreate = v.findViewById(R.id.fabCreate);

        // Amount, fee and button start hidden until onAccountSearchFinished reports success.
        hideControls();

        // One watcher is shared by both fields, so an edit in either one re-checks whether the
        // button may be shown.
        AfterTextChangedWatcher showFabWatcher = new AfterTextChangedWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                showFab();
            }
        };
        _etAmount.addTextChangedListener(showFabWatcher);
        _etFee.addTextChangedListener(showFabWatcher);
        _fabCreate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                createPayment();
            }
        });

        // A new child fragment is added on every onCreateView; commit() only schedules the add, so
        // the refresh at this point runs before the child has been attached.
        _balanceViewFragment = new BalanceViewFragment();
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.fBalanceViewContainer,
                        _balanceViewFragment)
                .commit();
        if (_balanceViewFragment != null)
        {
            _balanceViewFragment.refreshBalance();
        }

        return v;
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        String interlocutor = getArguments()
                .getString(Params.INTERLOCUTOR_ACCOUNT_ID);
        // TextUtils.isEmpty is true for both null and "", so a missing argument counts as no
        // recipient.
        if (TextUtils.isEmpty(interlocutor))
        {
            _accountSearchView.showKeyboard(getActivity());
        }
        else
        {
            _accountSearchView.setAccountId(interlocutor);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (_balanceViewFragment != null)
        {
            _balanceViewFragment.refreshBalance();
        }
    }

    @Override
    public void onAccountSearchFinished(boolean success)
    {
        // showFab re-checks the fields right away, so values typed before a later successful
        // search show the button immediately.
        if (success)
        {
            _llNumbers.setVisibility(View.VISIBLE);
            showFab();
        }
        else
        {
            // A failed search hides the number fields and the button together.
            hideControls();
        }
    }

    @Override
    public void onQrScanPressed(int qrScanRequestId)
    {
        Intent intent = new Intent(getActivity(), QRcodeActivity.class);
        // The request id comes from the search view; the scan result returns through
        // onActivityResult.
        startActivityForResult(intent, qrScanRequestId);
    }

    @Override
    public void onActionButtonPressed()
    {
        _tilAmount.requestFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (_accountSearchView != null)
        {
            // Every activity result is forwarded unfiltered to the search view.
            _accountSearchView.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void hideControls()
    {
        _llNumbers.setVisibility(View.INVISIBLE);
        _fabCreate.setVisibility(View.INVISIBLE);
    }

    /**
     * Any parse failure, such as empty text, non-digits or a value outside the long range, leaves
     * the button hidden; for example amount "10" with fee "0" hides it, "10" with "1" shows it,
     * and "" with "1" throws and hides it.
     */
    private void showFab()
    {
        boolean showFab = false;
        try
        {
            long amount = Long.valueOf(_etAmount.getText().toString());
            long fee = Long.valueOf(_etFee.getText().toString());
            showFab = (amount > 0) && (fee > 0);
        } catch (Exception e)
        {
        }

        _fabCreate.setVisibility(showFab ? View.VISIBLE
                : View.INVISIBLE);
    }

    /**
     * Showing builds a new dialog that the user cannot cancel; hiding dismisses and clears it, and
     * does nothing if no dialog is open.
     */
    private void showCretePaymentProgress(boolean show)
    {
        if (show)
        {
            _pgsDialog = new ProgressDialog(getActivity());
            _pgsDialog.setMessage(getActivity().getString(R.string.Creating));
            _pgsDialog.setCancelable(false);
            _pgsDialog.show();
        }
        else
        {
            if (_pgsDialog != null)
            {
                _pgsDialog.dismiss();
                _pgsDialog = null;
            }
        }

    }

    private void createPayment()
    {
        String recipient = _accountSearchView.getAccountId();
        // These parses are not guarded; the button runs them only after showFab has seen both
        // fields parse as positive.
        long amount = Long.valueOf(_etAmount.getText().toString());
        long fee = Long.valueOf(_etFee.getText().toString());

        CreatePaymentAsyncTask async = new CreatePaymentAsyncTask()
        {
            @Override
            protected void onPreExecute()
            {
                showCretePaymentProgress(true);
            }

            @Override
            protected void onPostExecute(TransactionRcv trRcv)
            {
                // The dialog is closed first, whatever the result.
                showCretePaymentProgress(false);
                // A null result closes the dialog and keeps the activity open, with no message
                // posted here.
                if (trRcv != null)
                {
                    try
                    {
                        Transaction tr = Transaction.parse(trRcv);
                        ChatApp.getApp().getStorageOps().getTransSo().save(tr);
                    }
                    catch (Exception exc)
                    {
                        // The application context supplies the error text, since the activity may
                        // already have gone by the time the task ends.
                        ChatApp.getApp().postEvent(new ErrorEvent(
                                ChatApp.getApp().getString(R.string.Error_occurred_during_saving_payment_transaction), exc));
                    }
                    // The activity finishes even when saving fails, after the error has been
                    // posted, unless the fragment has left it meanwhile.
                    if (getActivity() != null)
                        getActivity().finish();
                }

            }
        };
        // The task parameters are passed in the order recipient, amount, fee, with the two longs
        // boxed.
        async.execute(recipient, amount, fee);
    }

}
