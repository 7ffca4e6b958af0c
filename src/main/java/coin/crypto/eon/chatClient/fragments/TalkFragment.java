/*
 * Shows one chat conversation with a single interlocutor account and lets the user send messages
 * into it. The arguments set by newInstance are read in onAttach. onAttach decodes the numeric
 * talk id, sets the activity title, registers on the app's event bus and starts a background load
 * of stored messages. onCreateView builds the message list, its adapter and the input box.
 * Messages arriving over the bus, and the result of sending, all pass through addMessage, which
 * keeps only those whose talkId matches this talk. A long-clicked message is remembered so that
 * the context menu can act on it later.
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
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.ContactsManager;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.activities.BaseActivity;
import coin.crypto.eon.chatClient.activities.Params;
import coin.crypto.eon.chatClient.adapters.IOnTalkMessageClickListener;
import coin.crypto.eon.chatClient.adapters.TalkRecyclerViewAdapter;
import coin.crypto.eon.chatClient.asynkTasks.HideMessageAsyncTask;
import coin.crypto.eon.chatClient.asynkTasks.SendMessageAsyncTask;
import coin.crypto.eon.chatClient.components.LinearLayoutWithOnSizeChangedListener;
import coin.crypto.eon.chatClient.components.RelativeLayoutWithOnSizeChangedListener;
import coin.crypto.eon.chatClient.events.ContactAddedEvent;
import coin.crypto.eon.chatClient.events.ContactRemovedEvent;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.events.MessageSavedEvent;
import coin.crypto.eon.chatClient.events.MessageUpdatedEvent;
import coin.crypto.eon.chatClient.events.MessageViewedEvent;
import coin.crypto.eon.chatClient.objects.Contact;
import coin.crypto.eon.chatClient.objects.Message;
import coin.crypto.eon.chatClient.objects.MessageTransaction;
import coin.crypto.eon.exceptions.DecodeException;
import coin.crypto.eon.utils.Tools;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class TalkFragment extends Fragment implements IOnTalkMessageClickListener {
    /**
     * The message last long-clicked, set by onMessageLongClick and read by both context-menu
     * methods. It stays null until the first long click and is not cleared after the menu closes.
     */
    private Message _msg_context;

    /**
     * Loads the stored messages of this talk off the main thread, looking them up by the decoded
     * interlocutor account id.
     */
    private class GetMsgsForTalkAsyncTask extends AsyncTask<Void, Void, ArrayList<Message>> {

        @Override
        protected ArrayList<Message> doInBackground(Void... voids) {
            ArrayList<Message> msgsForTalk;
            try {
                // The id is decoded again here instead of reusing _talkId, so a decode failure
                // lands in the catch block like any storage error.
                msgsForTalk = ChatApp.getApp().getStorageOps().getMsgsSo().getMsgsForTalk(Tools.AccountIdDecode(_interlocutorAccId));
            }
            catch (Exception exc) {
                exc.printStackTrace();
                ChatApp.getApp().getMtBus().post(new ErrorEvent(ChatApp.getApp().getString(R.string.Unable_to_get_messages_for_talk_with_) + _interlocutorAccId, exc));
                // Returning an empty list instead of null lets onPostExecute add nothing and still
                // scroll without a null check.
                msgsForTalk = new ArrayList<>();
            }
            return msgsForTalk;
        }

        @Override
        protected void onPostExecute(ArrayList<Message> msgs) {
            // Runs on the main thread, where the adapter may be touched. All loaded messages are
            // added in one call before scrolling to the last one.
            _adapter.add(msgs);
            scrollToBottom();
        }
    }

    protected String _myAccountId;
    /**
     * Numeric form of _interlocutorAccId, compared with Message.talkId to filter incoming
     * messages. It stays 0 on a fresh instance if decoding fails.
     */
    protected long _talkId;
    protected String _interlocutorAccId;

    private TalkRecyclerViewAdapter _adapter;
    private EditText _etNewMsg;
    private ImageButton _ibSend;

    protected RecyclerView _recyclerView;

    public TalkFragment() {
    }

    /**
     * Values go into the arguments bundle rather than fields, so they are restored when the system
     * recreates the fragment; onAttach reads them back.
     */
    public static TalkFragment newInstance(String myAccountId, String interlocutorAccId) {
        TalkFragment f = new TalkFragment();

        Bundle args = new Bundle();
        args.putString(Params.MY_ACCOUNT_ID, myAccountId);
        args.putString(Params.INTERLOCUTOR_ACCOUNT_ID, interlocutorAccId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle args = getArguments();
        _myAccountId = args.getString(Params.MY_ACCOUNT_ID);
        _interlocutorAccId = args.getString(Params.INTERLOCUTOR_ACCOUNT_ID);
        // A failed decode only posts an ErrorEvent; setup carries on with the old _talkId.
        try {
            _talkId = Tools.AccountIdDecode(_interlocutorAccId);
        } catch (DecodeException exc) {
            ChatApp.getApp().getMtBus().post(new ErrorEvent(activity.getString(R.string.Unable_to_decode_interlocutor_account_id_) + _interlocutorAccId, exc));
        }

        updateTitle(activity);

        // From here on the @Subscribe methods receive bus events; the matching unregister is in
        // onDetach.
        ChatApp.getApp().getMtBus().register(this);

        new GetMsgsForTalkAsyncTask().execute();
    }

    @Override
    public void onDetach() {
        // The adapter exists only once onCreateView has run, hence the null check.
        if (_adapter != null) {
            _adapter.stopScheduler();
        }
        ChatApp.getApp().getMtBus().unregister(this);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayoutWithOnSizeChangedListener v =
                (RelativeLayoutWithOnSizeChangedListener)inflater.inflate(R.layout.fragment_talk, container, false);

        // Both the root layout and the message box scroll to the bottom when resized, so the
        // newest message stays in view whenever the screen area or the input box changes size.
        v.setOnSizeChangedListener(new RelativeLayoutWithOnSizeChangedListener.OnSizeChangedListener() {
            @Override
            public void onSizeChanged() {
                scrollToBottom();
            }
        });

        LinearLayoutWithOnSizeChangedListener rlMsgBox = v.findViewById(R.id.rlMsgBox);
        rlMsgBox.setOnSizeChangedListener(new LinearLayoutWithOnSizeChangedListener.OnSizeChangedListener() {
            @Override
            public void onSizeChanged() {
                scrollToBottom();
            }
        });

        Activity activity = getActivity();

        _recyclerView = v.findViewById(R.id.recyclerView);
        _recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Passing this fragment as the listener is what delivers onMessageLongClick and
        // onSenderClick from list rows.
        _adapter = new TalkRecyclerViewAdapter(_myAccountId, this);
        _recyclerView.setAdapter(_adapter);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // Item add and remove animations last 250 ms each.
        itemAnimator.setAddDuration(250);
        itemAnimator.setRemoveDuration(250);
        _recyclerView.setItemAnimator(itemAnimator);

        _etNewMsg = v.findViewById(R.id.etNewMsg);
        _ibSend = v.findViewById(R.id.ibSend);

        _ibSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                sendMessage(_etNewMsg);
            }
        });

        _etNewMsg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action is consumed; returning false for other actions leaves
                // them to the default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage(_etNewMsg);
                    handled = true;
                }
                return handled;
            }
        });

        // Enables the options menu built in onCreateOptionsMenu and the long-press context menu on
        // the list.
        setHasOptionsMenu(true);
        registerForContextMenu(_recyclerView);

        return v;
    }

    private void scrollToBottom() {
        // Called from bus events and size callbacks, which may arrive before onCreateView has set
        // up the view and adapter.
        if (_recyclerView != null && _adapter != null) {
            _recyclerView.scrollToPosition(_adapter.getItemCount() - 1);
        }
    }

    /**
     * The field is cleared at once and empty text sends nothing.
     */
    private void sendMessage(final EditText et) {
        String msg = et.getText().toString();
        et.setText("");
        if (msg.length() > 0) {
            new SendMessageAsyncTask() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The button is disabled and dimmed to half opacity while the send runs, then
                    // restored in onPostExecute.
                    _ibSend.setEnabled(false);
                    _ibSend.setAlpha(0.5f);
                }

                @Override
                protected void onPostExecute(MessageTransaction tr) {
                    super.onPostExecute(tr);
                    _ibSend.setEnabled(true);
                    _ibSend.setAlpha(1f);
                    // A non-null transaction means the send succeeded.
                    if (tr != null) {
                        Message m = new Message();
                        m.trId = tr.getId();
                        m.type = tr.type;
                        m.sender = _myAccountId;
                        m.recipient = _interlocutorAccId;
                        m.content = msg;
                        m.timestamp = tr.timestamp;
                        m.talkId = _talkId;
                        // The local copy is marked viewed, since the user wrote it.
                        m.viewed = true;
                        // Going through onMessageSaved reuses the talkId filter and the scroll,
                        // just as when the saved event comes over the bus.
                        onMessageSaved(new MessageSavedEvent(m));
                    }
                    else {
                        // On failure the text typed earlier is put back into the field so it is
                        // not lost.
                        et.setText(msg);
                    }
                }
            }.execute(new String[] {msg, _interlocutorAccId});
        }
    }

    @Subscribe
    public void onMessageSaved(MessageSavedEvent event) {
        // Only newly saved messages scroll the list; updated and viewed ones below are added in
        // place without moving the view.
        addMessage(event.getMsg());
        scrollToBottom();
    }

    @Subscribe
    public void onMessageUpdated(MessageUpdatedEvent event) {
        addMessage(event.getMsg());
    }

    @Subscribe
    public void onMessageViewed(MessageViewedEvent event) {
        addMessage(event.getMsg());
    }

    protected void addMessage(Message m) {
        // The bus carries events for every talk, so messages of other talks are dropped here.
        if (m.talkId == _talkId) {
            if (_adapter != null) {
                _adapter.add(m);
            }
        }
    }

    @Subscribe
    public void onContactSaved(ContactAddedEvent event) {
        updateContactsData(event.getContact());
    }

    @Subscribe
    public void onContactRemoved(ContactRemovedEvent event) {
        updateContactsData(event.getContact());
    }

    private void updateContactsData(Contact c) {
        // The title changes only when the changed contact is this interlocutor. The list is
        // redrawn on any contact change.
        if (TextUtils.equals(_interlocutorAccId, c.accId)) {
            updateTitle(getActivity());
        }
        if (_adapter != null) {
            _adapter.notifyDataSetChanged();
        }
    }

    private void updateTitle(Activity activity) {
        String nickname = ChatTools.getAccountNickname(_interlocutorAccId);
        // The activity is null-checked because getActivity() returns null while the fragment is
        // not attached.
        if (activity != null) activity.setTitle(nickname);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // With no long-clicked message the menu gets no items. The user's own messages offer Hide;
        // anyone else's offer Sender info.
        if (_msg_context != null) {
            if (TextUtils.equals(_msg_context.sender, _myAccountId)) {
                menu.add(0, R.integer.context_message_hide, 0, R.string.Hide_message);
            } else {
                menu.add(0, R.integer.context_message_sender_info, 0, R.string.Sender_info);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ids are integer resources, matching the ids used in onCreateContextMenu. The
        // method falls through to super's result even after handling an item.
        if (_msg_context != null) {
            switch (item.getItemId()) {
                case R.integer.context_message_hide:
                    new HideMessageAsyncTask().execute(_msg_context);
                    break;

                case R.integer.context_message_sender_info:
                    ((BaseActivity)getActivity()).showAccountInfo(_msg_context.sender);
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onMessageLongClick(Message msg) {
        _msg_context = msg;
    }

    @Override
    public void onSenderClick(Message msg) {
        // Clicking one's own name does nothing; this comparison ignores case.
        if (!msg.sender.equalsIgnoreCase(_myAccountId)) {
            if (_etNewMsg != null) {
                String to = ChatTools.getAccountNickname(msg.sender);

                String text = _etNewMsg.getText().toString();
                // Appends a "nickname: " prefix after the existing text, adding a space only when
                // the text is not empty. For example, text "hi" and nickname "Bob" give "hi Bob:
                // ". The cursor is then moved to the end.
                if (text.length() > 0) text += " ";
                text += (to + ": ");
                _etNewMsg.setText(text);
                _etNewMsg.setSelection(_etNewMsg.getText().length());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_talk, menu);

        // if is not a group chat - hide invite menu item
        Contact gc = ContactsManager.Instance().getGroupChat(_interlocutorAccId);
        if (gc == null) {
            MenuItem mi = menu.findItem(R.id.miSendInvite);
            if (mi != null) mi.setVisible(false);
        }
        else {
            // Group chats can't be removed as a contact or sent coins from here, so those items
            // are hidden instead.
            MenuItem mi = menu.findItem(R.id.miRemoveContact);
            if (mi != null) mi.setVisible(false);
            mi = menu.findItem(R.id.miSendCoins);
            if (mi != null) mi.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.miAccountInfo:
                ChatTools.showAccountInfoDialog((AppCompatActivity)getActivity(), _interlocutorAccId);
                result = true;
                break;

            case R.id.miSendInvite:
                ChatTools.showSendInviteDialog((AppCompatActivity)getActivity(), _interlocutorAccId);
                result = true;
                break;

            case R.id.miRemoveContact: {
                // Removal only happens for a known contact. Closing the activity leaves the talk
                // screen, yet the item counts as handled even when nothing was removed.
                Contact c = ContactsManager.Instance().get(_interlocutorAccId);
                if (c != null) {
                    ContactsManager.Instance().remove(c);
                    getActivity().finish();
                }
                result = true;
                break;
            }

            case R.id.miMoveToBlackList: {
                Contact c = ContactsManager.Instance().get(_interlocutorAccId);
                // An account not yet in the contact list gets a new Contact with just its id, so
                // it can still be blacklisted.
                if (c == null) {
                    c = new Contact();
                    c.accId = _interlocutorAccId;
                }
                c.inBlackList = true;

                // add is used for both new and existing contacts to store the blacklist flag, and
                // then the talk screen is closed.
                ContactsManager.Instance().add(c);
                getActivity().finish();
                result = true;
                break;
            }

            case R.id.miSendCoins:
                ((BaseActivity)getActivity()).moveTo(BaseActivity.VIEW_STATE_PAYMENT_CREATE, _interlocutorAccId);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
