/*
 * Shows the messages of one conversation oldest first and groups consecutive rows from the same
 * sender. Each bind looks at the row above to set spacing and to decide whether to repeat the
 * nickname and time header. It also highlights the local account's own messages. Incoming unviewed
 * messages get a marker colour and a delayed task that records them as viewed. The SortedList
 * callback turns add and remove calls into adapter notifications, and stopScheduler ends the
 * adapter's own executor.
 */
package coin.crypto.eon.chatClient.adapters;

import android.graphics.Color;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatConstants;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.objects.Message;
import coin.crypto.eon.utils.DefaultComparator;
import coin.crypto.eon.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TalkRecyclerViewAdapter extends RecyclerView.Adapter<TalkRecyclerViewAdapter.ViewHolder> {

    private final Comparator<Integer>           _integerComparator = DefaultComparator.getInstance();
    /**
     * Unlike the payments adapter, each instance owns its executor, which stopScheduler shuts
     * down.
     */
    private final ScheduledExecutorService      _scheduler         = Executors.newScheduledThreadPool(1);
    private final int                           _colorBlack;
    private       SortedList<Message>           _msgsOrig;
    private final IOnTalkMessageClickListener   _clickListener;
    private final SimpleDateFormat              _dateFormatter;
    private final String                        _messageHided;
    private final String                        _hideMessage;
    /**
     * Compared ignoring case with each message's sender to tell own messages from incoming ones.
     */
    private final String                        _myAccountId;

    public TalkRecyclerViewAdapter(String myAccountId, IOnTalkMessageClickListener clickListener) {
        _myAccountId = myAccountId;
        _clickListener = clickListener;
        _colorBlack   = ChatApp.getApp().getResources().getColor(R.color.eon_black);
        // Resources are read once here. Binding compares strings made with this pattern, so its
        // precision sets how close in time two messages must be to share a header.
        _dateFormatter= new SimpleDateFormat(ChatApp.getApp().getResources().getString(R.string.msg_time_pattern), Locale.getDefault());
        _messageHided = ChatApp.getApp().getResources().getString(R.string.Message_hided);
        _hideMessage  = ChatApp.getApp().getResources().getString(R.string.Hide_message);
        _msgsOrig = new SortedList<>(Message.class, new SortedListAdapterCallback<Message>(this) {
            @Override
            public int compare(Message m1, Message m2) { return _integerComparator.compare(m1.timestamp, m2.timestamp); }
            @Override
            public boolean areContentsTheSame(Message oldItem, Message newItem) {
                // Content is compared ignoring case, so a change only in letter case does not
                // rebind the row.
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

    public void add(ArrayList<Message> msgs) {
        _msgsOrig.beginBatchedUpdates();
        for (Message m : msgs) {
            _msgsOrig.add(m);
        }
        _msgsOrig.endBatchedUpdates();
    }
    public void add(Message m) {
        // A known trId replaces the stored message; otherwise m is inserted in timestamp order.
        int idx = _msgsOrig.indexOf(m);
        if(idx == -1) _msgsOrig.add(m);
        else _msgsOrig.updateItemAt(idx, m);
    }

    public Message get(int position)    { return _msgsOrig.get(position); }
    public void remove(Message m)       { _msgsOrig.remove(m); }

    public void stopScheduler()         {
        // shutdownNow drops pending viewed-marking tasks. The executor rejects any later schedule
        // call with RejectedExecutionException, which a bind of an incoming unviewed row would
        // make.
        _scheduler.shutdownNow();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private Message _message;
        private final IOnTalkMessageClickListener _clickListener;
        private final LinearLayout _llBackground;
        private final RelativeLayout _header;
        private final Space _space12;
        private final Space _space3;
        private final TextView _tvNickname;
        private final TextView _tvDate;
        private final TextView _tvContent;
        private final LinearLayout _llReaded;

        public ViewHolder(View view, IOnTalkMessageClickListener clickListener) {
            super(view);
            _clickListener= clickListener;
            _llBackground = view.findViewById(R.id.li_msg_det_llBackground);
            _header       = view.findViewById(R.id.li_msg_det_header);
            _space12      = view.findViewById(R.id.li_msg_det_space12);
            _space3       = view.findViewById(R.id.li_msg_det_space3);
            _tvNickname   = view.findViewById(R.id.li_msg_det_nickname);
            _tvDate       = view.findViewById(R.id.li_msg_det_date);
            _tvContent    = view.findViewById(R.id.li_msg_det_content);
            _llReaded     = view.findViewById(R.id.li_msg_readed);

            // The listeners read _message when the event fires, so they act on the most recently
            // bound message.
            if(_clickListener != null) {
                _tvNickname.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _clickListener.onSenderClick(_message);
                    }
                });

                _tvContent.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        _clickListener.onMessageLongClick(_message);
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
            }
        }

        public void set_message(Message msg) {
            _message = msg;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                   .inflate(R.layout.listitem_talk, parent, false);
        return new ViewHolder(view, _clickListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Message msgPrev = position > 0 ? _msgsOrig.get(position - 1) : null;
        final Message msg = _msgsOrig.get(position);

        String msgDate = _dateFormatter.format(Tools.timestampToDate(msg.timestamp));
        String msgPrevDate = msgPrev != null ? _dateFormatter.format(Tools.timestampToDate(msgPrev.timestamp)) : null;

        // Both flags are false for the first row, since it has no predecessor.
        boolean sameSender = msgPrev != null && msg.sender.equals(msgPrev.sender);
        boolean sameMinute = msgPrev != null && msgDate.equals(msgPrevDate);

        holder.set_message(msg);
        // The first row and continuation rows (same sender and same formatted time as the row
        // above) get no extra spacing. Otherwise space3 always shows and space12 shows only when
        // the sender changes. A then B shows both spaces before B, while A then A with a different
        // formatted time shows only space3.
        if(position == 0 || sameSender && sameMinute) {
            holder._space12.setVisibility(View.GONE);
            holder._space3.setVisibility(View.GONE);
        } else {
            holder._space12.setVisibility(sameSender ? View.GONE : View.VISIBLE);
            holder._space3.setVisibility(View.VISIBLE);
        }
        // The header is hidden only for continuation rows, so the first row always shows it.
        holder._header.setVisibility(sameSender && sameMinute ? View.GONE : View.VISIBLE);

        holder._tvDate.setText(msgDate);
        holder._tvNickname.setText(ChatTools.getAccountNickname(msg.sender));
        holder._tvContent.setAlpha(msg.confirmed ? 1f : ChatConstants.UNCONFIRMED_MESSAGE_ALPHA);
        // Hidden messages show the Message_hided text in red. The colour is set on every bind
        // because holders are recycled.
        holder._tvContent.setText(msg.hided ? _messageHided : msg.content);
        holder._tvContent.setTextColor(msg.hided ? Color.RED : _colorBlack);

        holder._llBackground.setBackgroundResource(msg.sender.equalsIgnoreCase(_myAccountId) ?  R.color.eon_my_message_background : android.R.color.transparent);

        // Own messages are never marked. Each bind of an incoming unviewed row schedules a new
        // setViewed call, which runs on the executor thread after TRANSACTION_VIEWED_SECONDS.
        if(!msg.sender.equalsIgnoreCase(_myAccountId) && !msg.viewed) {
            holder._llReaded.setBackgroundResource(R.color.eon_new_message);
            _scheduler.schedule(new Runnable() {
                public void run() {
                    ChatApp.getApp().getStorageOps().getMsgsSo().setViewed(msg.trId);
                }
            }, ChatConstants.TRANSACTION_VIEWED_SECONDS, TimeUnit.SECONDS);
        } else  holder._llReaded.setBackgroundResource(android.R.color.transparent);
    }

    @Override
    public int getItemCount() {
        return _msgsOrig == null ? 0 : _msgsOrig.size();
    }
}
