/*
 * Lists the last messages held by TrsCache, leaving out those whose contact is blacklisted, and
 * keeps the list current from bus events. The own account id comes from the argument bundle
 * written by newInstance and is read in onAttach. A row click uses it to pick the other party and
 * open the talk view. A long press records the message that the context menu uses for account info
 * or blacklisting. Contact-added events then add or remove that account's last message, according
 * to its blacklist flag.
 */
package coin.crypto.eon.chatClient.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ContactsManager;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.activities.BaseActivity;
import coin.crypto.eon.chatClient.activities.Params;
import coin.crypto.eon.chatClient.adapters.IOnOverviewMessageClickListener;
import coin.crypto.eon.chatClient.adapters.MessagesOverviewRecyclerViewAdapter;
import coin.crypto.eon.chatClient.events.ContactAddedEvent;
import coin.crypto.eon.chatClient.events.ContactRemovedEvent;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.events.MessageSavedEvent;
import coin.crypto.eon.chatClient.events.MessageUpdatedEvent;
import coin.crypto.eon.chatClient.events.MessageViewedEvent;
import coin.crypto.eon.chatClient.objects.Contact;
import coin.crypto.eon.chatClient.objects.Message;
import coin.crypto.eon.chatClient.storage.TrsCache;
import coin.crypto.eon.exceptions.DecodeException;
import coin.crypto.eon.utils.Tools;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class MessagesOverviewFragment extends Fragment implements IOnOverviewMessageClickListener
{
	private static final Object					_syncGlmo	= new Object();
	private static String						LOG_TAG		= "MessagesOverviewFragment";
	private MessagesOverviewRecyclerViewAdapter	_adapter;
	/**
	 * Message last long-clicked, set by onMessageLongClick and read by onContextItemSelected; null
	 * until the first long click.
	 */
	private Message							_context_message;

	/**
	 * Own account id, compared with message recipients to find the interlocutor.
	 */
	private String							_myAccountId;

	@Override
	public void onAttach(Activity activity)
	{
		Log.d(LOG_TAG, "onAttach");
		super.onAttach(activity);
		// getArguments is non-null only when the fragment was created through newInstance, so
		// building it any other way fails here.
		_myAccountId = getArguments().getString(Params.MY_ACCOUNT_ID);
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
		// Each resume rebuilds the list through _adapter.set, replacing what the adapter held.
		loadMessageList();
	}

	public static MessagesOverviewFragment newInstance(String myAccountId)
	{
		MessagesOverviewFragment fragment = new MessagesOverviewFragment();

		Bundle args = new Bundle();
		args.putString(Params.MY_ACCOUNT_ID, myAccountId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.fragment_messages_overview, container, false);
		rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
		_adapter = new MessagesOverviewRecyclerViewAdapter(this);
		rv.setAdapter(_adapter);
		rv.setItemAnimator(new DefaultItemAnimator());

		registerForContextMenu(rv);

		return rv;
	}

	private void loadMessageList()
	{
		try
		{
			ArrayList<Message> lastMsgs = TrsCache.Instance().getLastMsgs();
			ArrayList<Message> filtered = new ArrayList<>();
			for (Message msg : lastMsgs)
			{
				// The numeric talkId is encoded to the account id string used as the
				// ContactsManager key; a message with no contact is shown.
				String interlocutorAddr = Tools.AccountIdEncode(msg.talkId);
				Contact c = ContactsManager.Instance().get(interlocutorAddr);
				if (c != null && c.inBlackList)
				{
					// do not show contacts which are in black list
					continue;
				}
				filtered.add(msg);
			}
			_adapter.set(filtered);
		}
		catch (Exception exc)
		{
			// On any failure the adapter keeps its previous contents, and an ErrorEvent carries
			// the localized text and the exception.
			ChatApp.getApp().postEvent(new ErrorEvent(
				getActivity().getString(R.string.Error_occurred_during_loading_last_message_list), exc));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Both items are added for every long press, in insertion order since both use order 0.
		int grpId = 0;
		int id = R.integer.context_account_info;
		int order = 0;
		menu.add(grpId, id, order, getString(R.string.Account_info));

		id = R.integer.context_account_move_to_black_list;
		order = 0;
		menu.add(grpId, id, order, getString(R.string.Move_to_black_list));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// With no recorded message nothing is handled; the superclass result is returned in every
		// case.
		if (_context_message != null)
		{
			String interlocutorAccId = Tools.AccountIdEncode(_context_message.talkId);
			switch (itemId)
			{
				case R.integer.context_account_info:
					BaseActivity ba = (BaseActivity) getActivity();
					ba.showAccountInfo(interlocutorAccId);
					break;
				case R.integer.context_account_move_to_black_list:
					// mark this contact as IN BLACK list
					Contact c = ContactsManager.Instance().get(interlocutorAccId);
					// A contact is created for an account that has none, so the blacklist flag can
					// be stored for unknown interlocutors too.
					if (c == null)
					{
						c = new Contact();
						c.accId = interlocutorAccId;
					}
					c.inBlackList = true;
					// The list itself is not changed here; onContactSaved removes the row when a
					// ContactAddedEvent with a blacklisted contact arrives.
					ContactsManager.Instance().add(c);
					break;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Subscribe
	public void onMessageSaved(MessageSavedEvent event)
	{
		if (_adapter != null)
		{
			Message m = event.getMsg();
			String interlocutor = Tools.AccountIdEncode(m.talkId);
			Contact c = ContactsManager.Instance().get(interlocutor);
			// Same filter as loadMessageList: shown unless a contact exists and is blacklisted.
			if (c == null || !c.inBlackList)
			{
				_adapter.add(m);
			}
		}
	}

	@Subscribe
	public void onMessageUpdated(MessageUpdatedEvent event)
	{
		if (_adapter != null)
		{
			// Updated and viewed messages both go through _adapter.update, so a row changes in
			// place instead of being added.
			_adapter.update(event.getMsg());
		}
	}

	@Subscribe
	public void onMessageViewed(MessageViewedEvent event)
	{
		if (_adapter != null)
		{
			_adapter.update(event.getMsg());
		}
	}

	@Subscribe
	public void onContactSaved(ContactAddedEvent event)
	{
		if (_adapter != null)
		{
			Contact c = event.getContact();
			Message m = null;
			try
			{
				// A DecodeException leaves m null, so nothing in the list changes for that
				// contact.
				m = TrsCache.Instance().getLastMsg(Tools.AccountIdDecode(c.accId));
			}
			catch (DecodeException e)
			{
				e.printStackTrace();
			}
			if (m != null)
			{
				// A blacklisted contact's last message is removed; otherwise it is added, which
				// restores it once the flag is cleared.
				if (c.inBlackList)
				{
					_adapter.remove(m);
				}
				else
				{
					_adapter.add(m);
				}
				_adapter.notifyDataSetChanged();
			}
		}
	}

	@Subscribe
	public void onContactRemoved(ContactRemovedEvent event)
	{
		if (_adapter != null)
		{
			_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onMessageClick(Message msg)
	{
		// Recipient and own id are compared ignoring case; for own id "A", sender "B" and
		// recipient "a" the talk opens with "B", while for recipient "C" it opens with "C".
		String s = (_myAccountId.equalsIgnoreCase(msg.recipient)) ? msg.sender : msg.recipient;
		BaseActivity ba = (BaseActivity) getActivity();
		// The host activity must be a BaseActivity for this cast.
		ba.moveTo(BaseActivity.VIEW_STATE_TALK, s);
	}

	@Override
	public void onMessageLongClick(Message msg)
	{
		_context_message = msg;
	}
}
