/*
 * Shows the user's contacts in a list, filters it by nickname from a search view in the options
 * menu, and offers per-contact actions in a context menu. The fragment registers on the bus from
 * getMtBus in onAttach and unregisters in onDetach. While registered, contact and message events
 * add or remove rows in the adapter. Each onResume loads all contacts from ContactsManager in a
 * background task and adds them to the adapter. A long click stores the pressed contact in
 * context_contact, which onCreateContextMenu and onContextItemSelected then read, so the long
 * click has to come first.
 */
package coin.crypto.eon.chatClient.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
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
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.ContactsManager;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.activities.BaseActivity;
import coin.crypto.eon.chatClient.activities.Params;
import coin.crypto.eon.chatClient.adapters.ContactsRecyclerViewAdapter;
import coin.crypto.eon.chatClient.adapters.IOnContactClickListener;
import coin.crypto.eon.chatClient.events.ContactAddedEvent;
import coin.crypto.eon.chatClient.events.ContactRemovedEvent;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.events.MessageEvent;
import coin.crypto.eon.chatClient.events.MessageSavedEvent;
import coin.crypto.eon.chatClient.events.MessageUpdatedEvent;
import coin.crypto.eon.chatClient.events.MessageViewedEvent;
import coin.crypto.eon.chatClient.objects.Contact;
import coin.crypto.eon.chatClient.objects.Message;
import coin.crypto.eon.utils.Tools;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ContactsFragment extends Fragment implements IOnContactClickListener
{
    private static String LOG_TAG = "ContactsFragment";

    private ContactsRecyclerViewAdapter _adapter;
    private Contact context_contact;
    private String _myAccountId;
    private SearchView _searchView;
    private String _searchViewQuery;
    private TextView _tvBackText;
    private ProgressBar _pgsLoad;

    public ContactsFragment() {}

    public static ContactsFragment newInstance(String myAccountId)
    {
        ContactsFragment f = new ContactsFragment();

        // The account id travels in the fragment arguments and is read back in onAttach.
        Bundle args = new Bundle();
        args.putString(Params.MY_ACCOUNT_ID, myAccountId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity)
    {
        Log.d(LOG_TAG, "onAttach");
        super.onAttach(activity);
        _myAccountId = getArguments().getString(Params.MY_ACCOUNT_ID);
        // Registration happens on attach, before onCreateView, so events can arrive while _adapter
        // is still null; each handler checks for that.
        ChatApp.getApp().getMtBus().register(this);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        ChatApp.getApp().getMtBus().unregister(this);
    }

    @Override
    public void onResume()
    {
        Log.d(LOG_TAG, "onResume");
        super.onResume();

        new GetContactsAsyncTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_contacts, container, false);
        RecyclerView rv = v.findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(v.getContext()));
        _adapter = new ContactsRecyclerViewAdapter(this);
        rv.setAdapter(_adapter);
        rv.setItemAnimator(new DefaultItemAnimator());
        // setHasOptionsMenu leads to onCreateOptionsMenu being called. registerForContextMenu
        // makes long presses on the list open the menu built in onCreateContextMenu.
        setHasOptionsMenu(true);       // for the options menu
        registerForContextMenu(rv);    // for the context menu
        _tvBackText = v.findViewById(R.id.contacts_back_text);
        _pgsLoad = v.findViewById(R.id.contacts_pgs_load);

        return v;
    }

    @Subscribe
    public void onContactAdded(ContactAddedEvent e)
    {
        Contact c = e.getContact();
        if (_adapter != null)
        {
            // An added event for a black-listed contact removes its row instead of adding one.
            if (!c.inBlackList)
                _adapter.add(c);
            else
                _adapter.remove(c);
            updateBackTextVisibility();
        }
    }

    @Subscribe
    public void onContactRemoved(ContactRemovedEvent e)
    {
        Contact c = e.getContact();
        if (_adapter != null)
        {
            _adapter.remove(c);
            updateBackTextVisibility();
        }
    }

    @Subscribe
    public void onMessageSaved(MessageSavedEvent event)
    {
        processMessageEvent(event);
    }

    @Subscribe
    public void onMessageUpdated(MessageUpdatedEvent event)
    {
        processMessageEvent(event);
    }

    @Subscribe
    public void onMessageViewed(MessageViewedEvent event)
    {
        processMessageEvent(event);
    }

    /**
     * Shared handling for saved, updated and viewed messages, each of which can bring that talk's
     * contact into the list. A failure posts an ErrorEvent naming the message's trId.
     */
    private void processMessageEvent(MessageEvent event)
    {
        if (_adapter != null)
        {
            Message m = event.getMsg();
            try
            {
                // The talk id is encoded into an account id. Only contacts that ContactsManager
                // knows, and that are not in the black list, are added to the list.
                String accountId = Tools.AccountIdEncode(m.talkId);
                Contact c = ContactsManager.Instance().get(accountId);
                if (c != null && !c.inBlackList)
                    _adapter.add(c);
            } catch (Exception exc)
            {
                ChatApp.getApp().postEvent(new ErrorEvent("Error occurred during processing message " + m.trId, exc));
            }
        }
    }

    private void updateBackTextVisibility()
    {
        // An empty adapter shows the back text.
        updateBackTextVisibility(_adapter.getItemCount() == 0);
    }

    private void updateBackTextVisibility(boolean visible)
    {
        // INVISIBLE rather than GONE keeps the text's space in the layout.
        _tvBackText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Loads all contacts off the main thread. onPreExecute shows the progress bar, and
     * onPostExecute hides it and adds the contacts. If _adapter is null, the progress bar stays
     * visible.
     */
    private class GetContactsAsyncTask extends AsyncTask<Object, Void, ArrayList<Contact>>
    {
        @Override
        protected void onPreExecute()
        {
            _pgsLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Contact> doInBackground(Object... params)
        {
            return ContactsManager.Instance().all();
        }

        @Override
        protected void onPostExecute(ArrayList<Contact> contacts)
        {
            if (_adapter == null)
                Log.e(LOG_TAG, "_adapter is null");
            else
            {
                updateBackTextVisibility(contacts.isEmpty());
                _pgsLoad.setVisibility(View.INVISIBLE);
                _adapter.add(contacts);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_contacts, menu);
        MenuItem item = menu.findItem(R.id.menu_contact_search);
        _searchView = (SearchView) MenuItemCompat.getActionView(item);
        // Each text change stores the query and filters the adapter by nickname. Submit returns
        // false, which leaves submission to the default handling.
        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                _searchViewQuery = newText;
                _adapter.setFilterNick(newText);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
        // When the menu is rebuilt, a kept non-empty query reopens the search view and restores
        // its text without submitting it.
        if (!TextUtils.isEmpty(_searchViewQuery))
        {
            _searchView.setIconified(false);
            _searchView.setQuery(_searchViewQuery, false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;

        // The search item only reports itself handled; create new chat opens a dialog.
        switch (item.getItemId())
        {
            case R.id.menu_create_new_chat:
                ChatTools.showChatCreateDialog((AppCompatActivity) getActivity());
                ret = true;
                break;

            case R.id.menu_contact_search:
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The items depend on the contact type. A group chat gets account info, black list and
        // send invite; any other contact gets account info, remove, black list and send coins. The
        // item ids are integer resources.
        if (context_contact != null)
        {
            menu.add(Menu.NONE, R.integer.context_contact_account_info, Menu.NONE, getString(R.string.Account_info));
            if (context_contact.isGroupChat == false)
                menu.add(Menu.NONE, R.integer.context_contact_remove, Menu.NONE, getString(R.string.Remove_contact));
            menu.add(Menu.NONE, R.integer.context_contact_move_to_black_list, Menu.NONE, R.string.Move_to_black_list);
            if (context_contact.isGroupChat)
                menu.add(Menu.NONE, R.integer.context_chat_send_invite, Menu.NONE, getString(R.string.Send_invite));
            if (context_contact.isGroupChat == false)
                menu.add(Menu.NONE, R.integer.context_account_send_coins, Menu.NONE, getString(R.string.Send_coins));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Every action uses the contact from the last long click. Black-listing sets inBlackList
        // and stores the contact again through ContactsManager.add. Handled or not, the method
        // returns the superclass result.
        if (context_contact != null)
            switch (item.getItemId())
            {
                case R.integer.context_contact_remove:
                    ContactsManager.Instance().remove(context_contact);
                    break;
                case R.integer.context_contact_account_info:
                    ((BaseActivity)getActivity()).showAccountInfo(context_contact.accId);
                    break;
                case R.integer.context_contact_move_to_black_list:
                    context_contact.inBlackList = true;
                    ContactsManager.Instance().add(context_contact);
                    break;
                case R.integer.context_chat_send_invite:
                    ChatTools.showSendInviteDialog((AppCompatActivity) getActivity(), context_contact.accId);
                    break;
                case R.integer.context_account_send_coins:
                    ((BaseActivity) getActivity()).moveTo(BaseActivity.VIEW_STATE_PAYMENT_CREATE, context_contact.accId);
                    break;
            }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onContactClick(Contact contact)
    {
        ((BaseActivity) getActivity()).moveTo(BaseActivity.VIEW_STATE_TALK, contact.accId);
    }

    @Override
    public void onContactLongClick(Contact contact)
    {
        // Only records the contact; the context menu registered on the list opens on its own.
        context_contact = contact;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // Hiding the page clears focus from the search view, which is null until the options menu
        // is created.
        super.setUserVisibleHint(isVisibleToUser);

        if (_searchView != null)
            if (!isVisibleToUser)
                _searchView.clearFocus();
    }
}
