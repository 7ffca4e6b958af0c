/*
 * Shows the stored payments in a list under a child balance view and keeps both current through
 * bus events and a timer. The fragment is registered on the app's main bus from attach to detach.
 * Payment events add to the adapter and may scroll to the top or refresh the balance, while
 * contact events only redraw the rows. Each resume starts a background load of all stored payments
 * and a one-thread scheduler that refreshes the balance every minute, and pause shuts that
 * scheduler down. Views exist only after onCreateView, so the handlers check the adapter for null
 * before using it.
 */
package coin.crypto.eon.chatClient.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.Cryptor;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.adapters.PaymentsRecyclerViewAdapter;
import coin.crypto.eon.chatClient.events.ContactAddedEvent;
import coin.crypto.eon.chatClient.events.ContactRemovedEvent;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.events.PaymentConfStateChangedEvent;
import coin.crypto.eon.chatClient.events.PaymentEvent;
import coin.crypto.eon.chatClient.events.PaymentSavedEvent;
import coin.crypto.eon.chatClient.events.PaymentViewedEvent;
import coin.crypto.eon.chatClient.objects.Contact;
import coin.crypto.eon.chatClient.objects.Event;
import coin.crypto.eon.chatClient.objects.Payment;
import coin.crypto.eon.chatClient.objects.Transaction;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PaymentsFragment extends Fragment {

    private static String LOG_TAG = "PaymentsFragment";

    /**
     * Created in onResume and shut down and set to null in onPause, so the balance timer runs only
     * while the fragment is resumed.
     */
    private ScheduledExecutorService _getBalanceScheduler;

    /**
     * Child fragment hosted in fBalanceViewContainer; it is null until onCreateView runs, which is
     * why the timer and addPayment check it first.
     */
    private BalanceViewFragment _balanceViewFragment;

    private PaymentsRecyclerViewAdapter _adapter;
    private RecyclerView _recyclerView;
    private TextView _tvBackText;
    private ProgressBar _pgsLoad;

    public static PaymentsFragment newInstance() {
        return new PaymentsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(LOG_TAG, "onAttach");
        super.onAttach(activity);
        // Registering at attach means events can arrive before the views exist; the handlers guard
        // against a null adapter for that case.
        ChatApp.getApp().getMtBus().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ChatApp.getApp().getMtBus().unregister(this);
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();
        // Runs on every resume, so the list is loaded from storage again each time the fragment
        // returns to the foreground.
        new GetPaymentsAsyncTask().execute();
        _getBalanceScheduler = Executors.newScheduledThreadPool(1);
        // Initial delay 0 and period 1 minute: the balance refreshes at once on resume and then
        // every minute, with the runnable on the scheduler's thread, not the main thread.
        _getBalanceScheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                if(_balanceViewFragment != null) {
                    _balanceViewFragment.refreshBalance();
                }
            }
        }, 0, 1, TimeUnit.MINUTES);
    }

    @Override
    public void onPause() {
        if (_getBalanceScheduler != null) {
            // shutdownNow cancels future runs and interrupts a running one; a shut-down executor
            // takes no new tasks, so the next onResume builds a fresh one.
            _getBalanceScheduler.shutdownNow();
            _getBalanceScheduler = null;
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_payments, container, false);

        _recyclerView = v.findViewById(R.id.recyclerView);
        _recyclerView.setLayoutManager(new LinearLayoutManager(v.getContext()));
        _adapter = new PaymentsRecyclerViewAdapter();
        _recyclerView.setAdapter(_adapter);
        _recyclerView.setItemAnimator(new DefaultItemAnimator());

        _tvBackText = v.findViewById(R.id.back_text);

        _pgsLoad = v.findViewById(R.id.pgs_load);

        // A balance fragment that the child manager kept or restored is reused, not added again.
        _balanceViewFragment = (BalanceViewFragment) getChildFragmentManager().findFragmentById(R.id.fBalanceViewContainer);
        if (_balanceViewFragment == null) {
            _balanceViewFragment = new BalanceViewFragment();
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.fBalanceViewContainer, _balanceViewFragment)
                    .commit();
        }

        // The hint may have been set before the adapter existed, when setUserVisibleHint skipped
        // it, so it is applied here as well.
        _adapter.setIsVisible(this.getUserVisibleHint());

        return v;
    }

    @Subscribe
    public void onPaymentSaved(PaymentSavedEvent e){
        addPayment(e, true, true);
    }

    @Subscribe
    public void onPaymentViewed(PaymentViewedEvent e){
        addPayment(e, false, false);
    }

    @Subscribe
    public void onPaymentConfStateChanged(PaymentConfStateChangedEvent e) {
        addPayment(e, false, true);
    }

    /**
     * Shared by the three payment handlers: a saved payment scrolls to the top and refreshes the
     * balance, a viewed one does neither, and a confirmation-state change only refreshes the
     * balance. Nothing happens before the view is built or when the event carries no payment.
     */
    private void addPayment(PaymentEvent e, boolean scrollToTop, boolean refreshBalance) {
        if(_adapter != null) {
            Payment p = e.getPayment();
            if(p != null) {
                _adapter.add(p);
                // The empty-list text is hidden as soon as the adapter holds at least one item.
                updateBackTextVisibility();
                if (scrollToTop)
                    scrollToTop();
                if (refreshBalance) {
                    if (_balanceViewFragment != null)
                        _balanceViewFragment.refreshBalance();
                }
            }
        }
    }

    @Subscribe
    public void onContactSaved(ContactAddedEvent event){
        updateContactsData(event.getContact());
    }

    @Subscribe
    public void onContactRemoved(ContactRemovedEvent event){
        updateContactsData(event.getContact());
    }

    /**
     * Any contact add or removal redraws every row through notifyDataSetChanged.
     */
    private void updateContactsData(Contact contact) {
        if(_adapter != null) {
            _adapter.notifyDataSetChanged();
        }
    }

    private void scrollToTop() {
        if(_recyclerView != null && _adapter != null) {
            _recyclerView.scrollToPosition(0);
        }
    }

    private void updateBackTextVisibility() {
        updateBackTextVisibility(_adapter.getItemCount() == 0);
    }

    /**
     * INVISIBLE keeps the text's layout space, unlike GONE.
     */
    private void updateBackTextVisibility(boolean visible) {
        _tvBackText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground, which reads
     * storage off the main thread; the spinner is shown before the read and hidden after it.
     */
    private class GetPaymentsAsyncTask extends AsyncTask<Object, Void, ArrayList<Payment>>
    {
        @Override
        protected void onPreExecute() {
            _pgsLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Payment> doInBackground(Object... params) {
            ArrayList<Payment> list;
            try {
                list = ChatApp.getApp().getStorageOps().getPaysSo().getAll();
            } catch (Exception exc) {
                exc.printStackTrace();
                ChatApp.getApp().getMtBus().post(new ErrorEvent("Unable to load payments list", exc));
                list = new ArrayList<>();
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<Payment> list) {
            // Visibility here is decided from the loaded list, not from the adapter's item count.
            updateBackTextVisibility(list.isEmpty());
            _pgsLoad.setVisibility(View.INVISIBLE);
            if(_adapter == null) {
                Log.e(LOG_TAG, "_adapter is null");
            } else {
                _adapter.add(list);
            }
        }
    }

    /**
     * Event the context menu acts on; while it is null, no items are added and any selection falls
     * through to the superclass.
     */
    private Event context_event;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(context_event != null){
            // Only invite events get the accept and decline entries.
            if(context_event.type == Transaction.TYPE_INVITE) {
                menu.add(Menu.NONE, R.integer.context_event_invite_accept, Menu.NONE, getString(R.string.Add_chat_to_contacts));
                menu.add(Menu.NONE, R.integer.context_event_invite_decline, Menu.NONE, getString(R.string.Move_chat_to_black_list));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(context_event != null) {
            switch(item.getItemId()) {
                case R.integer.context_event_invite_accept:
                    try {
                        // Accepting is followed by a dialog for the account id that Cryptor
                        // derives from the event's data; any exception from either step becomes an
                        // error event with its message.
                        ChatTools.acceptInvite(context_event, null);
                        ChatTools.showAccountInfoDialog((AppCompatActivity) getActivity(),
                                Cryptor.Instance(context_event.data).getMyAccountId());
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        ChatApp.getApp().postEvent(new ErrorEvent(
                                getActivity().getString(R.string.Error_occurred_during_adding_group_chat_to_contact_list) + " " + exc.getMessage()));
                    }
                    break;
                case R.integer.context_event_invite_decline:
                    try {
                        ChatTools.declineInvite(context_event, null);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        ChatApp.getApp().postEvent(new ErrorEvent(
                                getActivity().getString(R.string.Error_occurred_during_moving_group_chat_to_black_list) + " " + exc.getMessage()));
                    }
                    break;
            }
        }
        // The superclass result is returned even when an item was handled above.
        return super.onContextItemSelected(item);
    }



    /**
     * The hint can arrive before or after the view is created; the null check covers the earlier
     * case and onCreateView applies the hint for it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(_adapter != null) {
            _adapter.setIsVisible(isVisibleToUser);
        }
    }
}
