/*
 * Shows the contacts marked as black-listed in a searchable list and lets the user open a
 * contact's account info or take it off the list. While attached, the fragment is registered on
 * the app's main-thread bus, so contact add and remove events keep the adapter in step with the
 * contact store. Each resume also reloads the black list on a background task. A long click on a
 * row records that contact, and the context-menu actions then apply to it. The search box filters
 * the adapter by nick, and its last query is kept so the box can be refilled when the options menu
 * is rebuilt.
 */
package coin.crypto.eon.chatClient.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ContactsManager;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.activities.BaseActivity;
import coin.crypto.eon.chatClient.activities.Params;
import coin.crypto.eon.chatClient.adapters.ContactsRecyclerViewAdapter;
import coin.crypto.eon.chatClient.adapters.IOnContactClickListener;
import coin.crypto.eon.chatClient.events.ContactAddedEvent;
import coin.crypto.eon.chatClient.events.ContactRemovedEvent;
import coin.crypto.eon.chatClient.objects.Contact;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class BlackListFragment extends Fragment implements IOnContactClickListener {
    private static String LOG_TAG = "BlackListFragment";

    private String _myAccountId;
    private ContactsRecyclerViewAdapter _adapter;
    private SearchView _searchView;
    /**
     * Last text typed in the search box; onCreateOptionsMenu uses it to reopen the box with the
     * same filter when the menu is recreated.
     */
    private String _searchViewQuery;
    private ProgressBar _pgsLoad;
    private TextView _tvBackText;
    /**
     * Contact picked by the most recent long click. It stays null until one happens, and
     * context-menu choices do nothing while it is null; it is never cleared afterwards.
     */
    private Contact context_contact;

    public BlackListFragment() {
        // Required empty public constructor
    }

    /**
     * Passes the account id through the arguments bundle, so the value survives the system
     * recreating the fragment through the empty constructor.
     */
    public static BlackListFragment newInstance(String myAccountId) {
        BlackListFragment f = new BlackListFragment();
        Bundle args = new Bundle();
        args.putString(Params.MY_ACCOUNT_ID, myAccountId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(LOG_TAG, "onAttach");

        super.onAttach(activity);
        // getArguments() is only non-null when the fragment was built through newInstance; with
        // the empty constructor alone this line would throw.
        this._myAccountId = getArguments().getString(Params.MY_ACCOUNT_ID);

        // Registered here and unregistered in onDetach, so the @Subscribe handlers run only while
        // attached. They can still run before onCreateView has built the adapter, which is why
        // they check _adapter.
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

        // Runs on every resume, not just the first, so black-list changes made while the fragment
        // was paused are picked up.
        new GetBlackListAsyncTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_black_list, container, false);

        RecyclerView rv = v.findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(v.getContext()));
        // The fragment is the adapter's click listener, so long clicks reach onContactLongClick
        // and set the context-menu target.
        _adapter = new ContactsRecyclerViewAdapter(this);
        rv.setAdapter(_adapter);
        rv.setItemAnimator(new DefaultItemAnimator());

        // Without this, onCreateOptionsMenu is not called and the search box never appears.
        this.setHasOptionsMenu(true);
        // Registering the RecyclerView makes a long press open the menu built in
        // onCreateContextMenu.
        registerForContextMenu(rv);

        _tvBackText = v.findViewById(R.id.back_text);
        _pgsLoad = v.findViewById(R.id.pgs_load);

        return v;
    }

    @Subscribe
    public void onContactAdded(ContactAddedEvent e) {
        Contact c = e.getContact();
        if (_adapter != null) {
            // An add event also carries changes to the black-list flag, so a contact that is no
            // longer black-listed is removed from this list rather than ignored.
            if (c.inBlackList)
                _adapter.add(c);
            else
                _adapter.remove(c);
            updateBackTextVisibility();
        }
    }

    @Subscribe
    public void onContactRemoved(ContactRemovedEvent e) {
        Contact c = e.getContact();
        if (_adapter != null) {
            _adapter.remove(c);
            updateBackTextVisibility();
        }
    }

    private void updateBackTextVisibility() {
        // The empty-list text is shown exactly when the adapter holds no rows, for example after
        // the last black-listed contact is removed.
        updateBackTextVisibility(_adapter.getItemCount() == 0);
    }

    private void updateBackTextVisibility(boolean visible) {
        // INVISIBLE rather than GONE keeps the text's layout space reserved.
        _tvBackText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_black_list, menu);

        final MenuItem item = menu.findItem(R.id.menu_contact_search);
        _searchView = (SearchView) MenuItemCompat.getActionView(item);
        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Stored before filtering so the same query can be restored after the menu is
                // rebuilt.
                _searchViewQuery = newText;
                _adapter.setFilterNick(newText);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);

        // An earlier non-empty query is restored by expanding the box first and then setting the
        // text without submitting it.
        if (!TextUtils.isEmpty(_searchViewQuery)) {
            _searchView.setIconified(false);
            _searchView.setQuery(_searchViewQuery, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        switch (item.getItemId()) {
            // The search item only expands its action view, so it is consumed here instead of
            // being passed on.
            case R.id.menu_contact_search:
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // R.integer resource ids serve as the menu item ids that onContextItemSelected matches
        // against.
        menu.add(0, R.integer.context_black_list_account_info, 0, getString(R.string.Account_info));
        menu.add(0, R.integer.context_black_list_remove, 0, getString(R.string.Remove_from_black_list));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Nothing happens until a long click has chosen a contact.
        if (context_contact != null)
            switch (item.getItemId()) {
                case R.integer.context_black_list_account_info:
                    ((BaseActivity) getActivity()).showAccountInfo(context_contact.accId);
                    break;
                case R.integer.context_black_list_remove:
                    // Group chats and contacts with a nickname stay as ordinary contacts: their
                    // flag is cleared and they are saved again. Any other contact is removed from
                    // the contact store entirely.
                    if (context_contact.isGroupChat || !TextUtils.isEmpty(context_contact.nickname)) {
                        // we should keep group chat contacts and aliased contacts
                        context_contact.inBlackList = false;
                        ContactsManager.Instance().add(context_contact);
                    } else
                        ContactsManager.Instance().remove(context_contact);
                    break;
                default:
                    break;
            }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onContactClick(Contact contact) {

    }

    @Override
    public void onContactLongClick(Contact contact) {
        // Records which row the next context-menu choice applies to.
        this.context_contact = contact;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment stops being visible, the search box drops focus so its keyboard is not
        // left on a hidden page.
        if (_searchView != null && !isVisibleToUser)
            _searchView.clearFocus();
    }

    /**
     * Loads the black list off the main thread; onPreExecute and onPostExecute run on the main
     * thread and are the only parts that touch views.
     */
    private class GetBlackListAsyncTask extends AsyncTask<Object, Void, ArrayList<Contact>> {
        @Override
        protected void onPreExecute() {

            _pgsLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Contact> doInBackground(Object... params) {

            // Runs on a worker thread, so it only reads the contact store and touches no views.
            return ContactsManager.Instance().allInBlackList();
        }

        @Override
        protected void onPostExecute(ArrayList<Contact> contacts) {
            // Returns early when no adapter has been created.
            if (_adapter == null) {
                Log.e(LOG_TAG, "_adapter is null");
                return;
            }

            // update back text visibility
            updateBackTextVisibility(contacts.isEmpty());

            // hide loading progress
            _pgsLoad.setVisibility(View.INVISIBLE);

            // show black listed contacts
            _adapter.add(contacts);
        }
    }
}
