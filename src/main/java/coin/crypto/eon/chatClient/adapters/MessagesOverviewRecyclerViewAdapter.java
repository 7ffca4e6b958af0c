/*
 * Keeps the newest message of each conversation in a list sorted by timestamp, newest first, and
 * shows one row per conversation. The SortedList callback turns list changes directly into adapter
 * notifications, so set, add, update and remove only edit the list and the RecyclerView follows.
 * Each row is bound with the message's talkId encoded to an account id. Each ViewHolder passes
 * clicks on its row to the listener along with the message it was last bound to.
 */
package coin.crypto.eon.chatClient.adapters;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.objects.Message;
import coin.crypto.eon.utils.DefaultComparator;
import coin.crypto.eon.utils.Tools;

import java.util.ArrayList;
import java.util.Comparator;

public class MessagesOverviewRecyclerViewAdapter
        extends RecyclerView.Adapter<MessagesOverviewRecyclerViewAdapter.ViewHolder>
        implements Filterable {

    private final Comparator<Integer>   _integerComparator = DefaultComparator.getInstance();
    private       SortedList<Message>   _msgsOrig;
    private       IOnOverviewMessageClickListener _clickListener;

    public MessagesOverviewRecyclerViewAdapter(IOnOverviewMessageClickListener clickListener) {
        _clickListener = clickListener;
        _msgsOrig = new SortedList<>(Message.class, new SortedListAdapterCallback<Message>(this) {
            @Override
            public int compare(Message m1, Message m2) {
                // The arguments are swapped so that larger timestamps sort first: timestamps 300,
                // 100 and 200 are held as 300, 200, 100.
                return _integerComparator.compare(m2.timestamp, m1.timestamp);
            }
            @Override
            public boolean areContentsTheSame(Message oldItem, Message newItem) {
                // Decides whether updateItemAt must rebind a row. Content is compared ignoring
                // case, so a message whose text differs only in letter case counts as unchanged.
                return oldItem.trId == newItem.trId && oldItem.confirmed == newItem.confirmed
                        && oldItem.hided == newItem.hided && oldItem.viewed == newItem.viewed
                        && oldItem.content.equalsIgnoreCase(newItem.content);
            }
            @Override
            public boolean areItemsTheSame(Message item1, Message item2) {
                return item1.trId == item2.trId;
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listiem_account_last_message, parent, false);
        return new ViewHolder(view, _clickListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Message msg = _msgsOrig.get(position);
        final String interlocutorAccId = Tools.AccountIdEncode(msg.talkId);
        holder.set_message(msg);
        holder.set_interlocutorAccId(interlocutorAccId);
        holder.populateData(interlocutorAccId);
    }

    @Override
    public int getItemCount() {
        return _msgsOrig == null ? 0 : _msgsOrig.size();
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    public void set(ArrayList<Message> msgs) {
        // Clearing and refilling inside one batch lets SortedList merge the notifications instead
        // of sending one per item.
        _msgsOrig.beginBatchedUpdates();
        _msgsOrig.clear();
        _msgsOrig.addAll(msgs);
        _msgsOrig.endBatchedUpdates();
    }

    public void add(Message m) {//add if no item with m.talkId exists
        for (int i = 0; i < _msgsOrig.size(); i++) {
            Message mExists = _msgsOrig.get(i);
            if(mExists.talkId != m.talkId) continue;
            // A same-talk message that is not older replaces the stored one. When the stored one
            // is newer, it is passed back to itself, which SortedList counts as a change, so that
            // row is only rebound and m is dropped. Example: with 500 stored, an incoming 400
            // leaves the 500 message in place.
            if(mExists.timestamp <= m.timestamp)
                _msgsOrig.updateItemAt(i, m);
            else
                _msgsOrig.updateItemAt(i, mExists);
            return;
        }
        _msgsOrig.add(m);
    }

    public void update(Message m) {
        // indexOf places m by timestamp and then matches trId, so m must carry the stored
        // timestamp to be found; otherwise nothing changes.
        int idx = _msgsOrig.indexOf(m);
        if(idx != -1) _msgsOrig.updateItemAt(idx, m);
    }

    public void remove(Message m) {//remove if item with m.talkId exists
        for (int i = 0; i < _msgsOrig.size(); i++) {
            Message mExists = _msgsOrig.get(i);
            if(mExists.talkId != m.talkId) continue;
            // Only the first match is removed. When the list is filled through add, each talkId
            // appears at most once.
            _msgsOrig.removeItemAt(i);
            return;
        }
    }

    public static class ViewHolder extends AccountLastMessageViewHolder {
        private String                 _interlocutorAccId;
        private Message                _message;
        private IOnOverviewMessageClickListener _clickListener;

        public ViewHolder(View view, IOnOverviewMessageClickListener clickListener) {
            super(view);
            _clickListener = clickListener;
            if(_clickListener != null) {
                // Both listeners read _message when the event fires, so they report the most
                // recently bound message.
                llMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _clickListener.onMessageClick(_message);
                    }
                });

                llMain.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        _clickListener.onMessageLongClick(_message);
                        // Returning false leaves the long press unconsumed, so the click listener
                        // can still run when the finger lifts.
                        return false;
                    }
                });
            }
        }

        public void set_interlocutorAccId(String interlocutorAccId) {
            _interlocutorAccId = interlocutorAccId;
        }

        public void set_message(Message m) {
            _message = m;
        }
    }
}
