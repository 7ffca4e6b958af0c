/*
 * Shows the stored events in a RecyclerView and keeps the list current from notifications on the
 * app's main bus. The fragment is registered on that bus only while attached. Each resume runs a
 * background load of every stored event and appends the result to the adapter. Saved or viewed
 * events that arrive on the bus are appended as they come. A long click records the pressed event,
 * and the context menu then uses it to offer accepting or declining an invite. An empty-list text
 * and a progress bar around the load reflect the adapter's state.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.Cryptor;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.adapters.EventsRecyclerViewAdapter;
import coin.crypto.eon.chatClient.adapters.IOnEventClickListener;
import coin.crypto.eon.chatClient.events.ContactAddedEvent;
import coin.crypto.eon.chatClient.events.ContactRemovedEvent;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.events.EventEvent;
import coin.crypto.eon.chatClient.events.EventSavedEvent;
import coin.crypto.eon.chatClient.events.EventViewedEvent;
import coin.crypto.eon.chatClient.objects.Contact;
import coin.crypto.eon.chatClient.objects.Event;
import coin.crypto.eon.chatClient.objects.Transaction;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class EventsFragment extends Fragment implements IOnEventClickListener
{
	/**
	 * Tag used for every Log call in this fragment.
	 */
	private static String	LOG_TAG		= "EventsFragment";

	public static EventsFragment newInstance()
	{
		return new EventsFragment();
	}

	private RecyclerView			_recyclerView;
	private EventsRecyclerViewAdapter	_adapter;
	private TextView				_tvBackText;
	private ProgressBar			_pgsLoad;

	/**
	 * Event last long-clicked, written by onEventLongClick and read by both context menu methods;
	 * null until the first long click, after which it keeps the most recent one across menus.
	 */
	private Event					context_event;

	@Override
	public void onAttach(Activity activity)
	{
		Log.d(LOG_TAG, "onAttach");
		super.onAttach(activity);
		// Registering here and unregistering in onDetach limits the @Subscribe handlers to the
		// attached period; they can run before onCreateView has built the adapter, which is why
		// each handler checks _adapter for null.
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
		// A new load starts on every resume, and its result is passed to _adapter.add rather than
		// replacing the adapter's contents.
		new GetEventsAsyncTask().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_events, container, false);
		_recyclerView = v.findViewById(R.id.recyclerView);
		_recyclerView.setLayoutManager(new LinearLayoutManager(v.getContext()));

		_adapter = new EventsRecyclerViewAdapter(this);
		_recyclerView.setAdapter(_adapter);

		_recyclerView.setItemAnimator(new DefaultItemAnimator());
		setHasOptionsMenu(true);

		// A long press on the list opens the menu built in onCreateContextMenu, which reads
		// context_event as set by onEventLongClick.
		registerForContextMenu(_recyclerView);

		_tvBackText = v.findViewById(R.id.events_back_text);
		_pgsLoad = v.findViewById(R.id.events_pgs_load);

		return v;
	}

	@Subscribe
	public void onEventSaved(EventSavedEvent e)
	{
		addEvent(e, true);
	}

	@Subscribe
	public void onEventViewed(EventViewedEvent e)
	{
		addEvent(e, false);
	}

	/**
	 * Does nothing when the view is not built yet or the bus event carries no Event; otherwise it
	 * adds the event, recomputes the empty text and, if asked, scrolls to position 0.
	 */
	private void addEvent(EventEvent e, boolean scrollToTop)
	{
		if (_adapter != null)
		{
			Event event = e.getEvent();
			if (event != null)
			{
				_adapter.add(event);
				updateBackTextVisibility();

				if (scrollToTop)
				{
					scrollToTop();
				}
			}
		}
	}

	@Subscribe
	public void onContactSaved(ContactAddedEvent event)
	{
		updateContactsData(event.getContact());
	}

	@Subscribe
	public void onContactRemoved(ContactRemovedEvent event)
	{
		updateContactsData(event.getContact());
	}

	private void updateContactsData(Contact contact)
	{
		if (_adapter != null)
		{
			// Any contact change redraws every row.
			_adapter.notifyDataSetChanged();
		}
	}

	private void scrollToTop()
	{
		if (_recyclerView != null && _adapter != null)
		{
			_recyclerView.scrollToPosition(0);
		}
	}

	private void updateBackTextVisibility()
	{
		// The empty text is visible exactly when the adapter holds zero items.
		updateBackTextVisibility(_adapter.getItemCount() == 0);
	}

	private void updateBackTextVisibility(boolean visible)
	{
		// INVISIBLE rather than GONE, so the text keeps its space in the layout.
		_tvBackText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Both items use group 0 and order 0, so they appear in the order they are added.
		int grpId = 0;
		if (context_event != null)
		{
			// Only events whose type equals Transaction.TYPE_INVITE get the accept and decline items.
			if (context_event.type == Transaction.TYPE_INVITE)
			{
				// The item ids are integer resource ids, matched again by the cases in
				// onContextItemSelected.
				int id = R.integer.context_event_invite_accept;
				int order = 0;
				menu.add(grpId, id, order, getString(R.string.Add_chat_to_contacts));

				id = R.integer.context_event_invite_decline;
				menu.add(grpId, id, order, getString(R.string.Move_chat_to_black_list));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Without a recorded event nothing is handled, and the result comes from the superclass.
		if (context_event != null)
		{
			switch (itemId)
			{
				case R.integer.context_event_invite_accept:
					try
					{
						// An exception from accepting or from building the account dialog is
						// caught, printed, and posted as an ErrorEvent whose text joins the
						// localized message with the exception message.
						ChatTools.acceptInvite(context_event, null);
						// The cast requires the host activity to be an AppCompatActivity.
						ChatTools.showAccountInfoDialog((AppCompatActivity) getActivity(), Cryptor.Instance(context_event.data).getMyAccountId());
					}
					catch (Exception exc)
					{
						exc.printStackTrace();
						ChatApp.getApp().postEvent(new ErrorEvent(getActivity().getString(R.string.Error_occurred_during_adding_group_chat_to_contact_list) + " " + exc.getMessage()));
					}
					break;
				case R.integer.context_event_invite_decline:
					try
					{
						ChatTools.declineInvite(context_event, null);
					}
					catch (Exception exc)
					{
						exc.printStackTrace();
						ChatApp.getApp().postEvent(new ErrorEvent(getActivity().getString(R.string.Error_occurred_during_moving_group_chat_to_black_list) + " " + exc.getMessage()));
					}
					break;
			}
		}
		// The superclass result is returned in every case, including after an item was handled.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onEventClick(Event event)
	{
	}

	@Override
	public void onEventLongClick(Event event)
	{
		context_event = event;
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, which reads
	 * storage off the UI thread; the progress bar is shown before the read and hidden after it.
	 */
	private class GetEventsAsyncTask extends AsyncTask<Object, Void, ArrayList<Event>>
	{
		@Override
		protected void onPreExecute()
		{
			_pgsLoad.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Event> doInBackground(Object... params)
		{
			// Starting with an empty list means a failed read still hands onPostExecute a list, so
			// the empty text is shown.
			ArrayList<Event> events = new ArrayList<>();
			try
			{
				events = ChatApp.getApp().getStorageOps().getEventsSo().getAll();
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
				// On a read failure the error goes to the main bus and the empty list is returned.
				ChatApp.getApp().getMtBus().post(new ErrorEvent("Clear list event", exc));
			}
			return events;
		}

		@Override
		protected void onPostExecute(ArrayList<Event> events)
		{
			// When the adapter is missing, only the log line is written, and the progress bar is
			// left as it is.
			if (_adapter == null)
			{
				Log.e(LOG_TAG, "_adapter is null");
			}
			else
			{
				// The empty text here is decided from the loaded list alone, not from the
				// adapter's total count.
				updateBackTextVisibility(events.isEmpty());

				_pgsLoad.setVisibility(View.INVISIBLE);
				_adapter.add(events);
			}
		}
	}

}
