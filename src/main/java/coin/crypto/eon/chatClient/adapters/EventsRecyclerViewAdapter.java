/*
 * Adapter for a timeline of account events kept in a SortedList by timestamp and identified by
 * transaction id. Binding turns each event into HTML text chosen by its type and shows a date
 * header only where the day changes from the row above. For unviewed events, binding also
 * schedules a storage write that marks them viewed after a delay. Adding a single event also
 * rebinds the row after it, since that row's header depends on its new neighbour. Taps and long
 * taps on a row go to the listener with the bound event.
 */
package coin.crypto.eon.chatClient.adapters;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatConstants;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.ContactsManager;
import coin.crypto.eon.chatClient.Cryptor;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.objects.Contact;
import coin.crypto.eon.chatClient.objects.Event;
import coin.crypto.eon.chatClient.objects.Transaction;
import coin.crypto.eon.utils.DefaultComparator;
import coin.crypto.eon.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EventsRecyclerViewAdapter extends RecyclerView.Adapter<EventsRecyclerViewAdapter.ViewHolder> implements Filterable {

    private SortedList<Event> _events;

    private final IOnEventClickListener _clickListener;

    /**
     * Formatters are per instance and built from the date and time patterns in resources with the
     * device locale; the date string alone decides whether two rows share a header.
     */
    private final SimpleDateFormat _dateFormatter;
    private final SimpleDateFormat _timeFormatter;

    private final Comparator<Integer> _integerComparator = DefaultComparator.getInstance();

    /**
     * A single background thread, shared by every instance, runs the delayed viewed-marking writes
     * off the UI thread.
     */
    private static final ScheduledExecutorService _scheduler = Executors.newScheduledThreadPool(1);

    public EventsRecyclerViewAdapter(IOnEventClickListener clickListener) {

        _clickListener = clickListener;

        _dateFormatter = new SimpleDateFormat(ChatApp.getApp().getString(R.string.date_pattern), Locale.getDefault());
        _timeFormatter = new SimpleDateFormat(ChatApp.getApp().getString(R.string.time_pattern), Locale.getDefault());

        // Arguments are swapped, so rows run in the reverse of the comparator's timestamp order. A
        // row counts as changed when its viewed flag or data differ, so a re-added copy with
        // viewed set hides the unviewed marker.
        _events = new SortedList<>(Event.class, new SortedListAdapterCallback<Event>(this) {
            @Override
            public int compare(Event e1, Event e2) {
                return _integerComparator.compare(e2.timestamp, e1.timestamp);
            }

            @Override
            public boolean areContentsTheSame(Event oldItem, Event newItem) {
                return oldItem.trId == newItem.trId && oldItem.viewed == newItem.viewed && oldItem.data.equalsIgnoreCase(newItem.data);
            }

            @Override
            public boolean areItemsTheSame(Event item1, Event item2) {
                return item1.trId == item2.trId;
            }
        });
    }

    public Event get(int position) {
        return _events.get(position);
    }

    public void add(ArrayList<Event> events) {
        _events.beginBatchedUpdates();
        for (Event e : events)
            _events.add(e);
        _events.endBatchedUpdates();
    }

    /**
     * indexOf finds the event by sort position and transaction id; a known event is replaced in
     * place.
     */
    public void add(Event e) {
        int idx = _events.indexOf(e);

        if (idx == -1) {
            // After an insert at newIdx, the row at newIdx + 1 has a different predecessor and may
            // need to show or hide its date header. Updating it with its own item asks the list to
            // rebind it. At the end of the list there is no such row.
            int newIdx = _events.add(e);
            ++newIdx;
            if (_events.size() > newIdx) {
                _events.updateItemAt(newIdx, _events.get(newIdx));
            }
        }
        else
            _events.updateItemAt(idx, e);
    }

    public void remove(Event m) {
        _events.remove(m);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_event, parent, false);
        return new ViewHolder(view, _clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Event event = _events.get(position);
        holder.set_event(event);

        Event eventPrev = null;
        if (position > 0)
            eventPrev = _events.get(position - 1);

        final String eventDate = _dateFormatter.format(Tools.timestampToDate(event.timestamp));
        final String eventTime = _timeFormatter.format(Tools.timestampToDate(event.timestamp));
        final String prevEventDate = eventPrev != null ? _dateFormatter.format(Tools.timestampToDate(eventPrev.timestamp)) : null;
        // Two events on the same day at 10:00 and 09:00 format to the same date, so the second row
        // hides its header; position 0 always shows it.
        final boolean sameDate = eventPrev != null && eventDate.equals(prevEventDate);

        holder.tvDate.setText(eventDate);
        holder.tvDate.setVisibility(position == 0 || !sameDate ? View.VISIBLE : View.GONE);
        holder.tvTime.setText(eventTime);

        // The unviewed marker follows the in-memory flag, which the scheduled write below does not
        // change.
        holder.llViewed.setVisibility(event.viewed ? View.GONE : View.VISIBLE);

        String htmlContent;
        int ivStateVisibility;
        switch(event.type){

            // account registration
            case Transaction.TYPE_REGISTRATION:

                // Templates are filled with String.format, so each slot takes an account nickname
                // in the order passed.
                String template = ChatApp.getApp().getString(R.string.event_content_for_account_registration);
                htmlContent =  String.format(template, ChatTools.getAccountNickname(
                        Cryptor.Instance().getMyAccountId()));

                ivStateVisibility = View.INVISIBLE;
                break;

            // chat registration
            case Transaction.TYPE_GROUP_CHAT:

                    template = ChatApp.getApp().getString(R.string.event_content_for_chat_registration);
                    htmlContent =  String.format(template, ChatTools.getAccountNickname(
                            Cryptor.Instance().getMyAccountId()), ChatTools.getAccountNickname(
                            event.sender));

                ivStateVisibility = View.INVISIBLE;
                break;

            // chat invite
            case Transaction.TYPE_INVITE:

                template = ChatApp.getApp().getString(R.string.event_content_for_invite);
                // The chat account id comes from Cryptor for the event's data. The state icon
                // appears only when that chat is already a contact: a block icon if blacklisted,
                // otherwise a done icon.
                String chatAccountId = Cryptor.Instance(event.data).getMyAccountId();
                htmlContent =  String.format(template, ChatTools.getAccountNickname(
                        event.sender), ChatTools.getAccountNickname(
                        chatAccountId));

                Contact chatContact = ContactsManager.Instance().get(chatAccountId);

                ivStateVisibility = chatContact != null ? View.VISIBLE : View.INVISIBLE;

                if (chatContact != null)
                    holder.ivState.setImageResource(chatContact.inBlackList ?
                            R.drawable.ic_block : R.drawable.ic_done);

                break;

            default:
                // Unknown types show fixed plain text and no state icon.
                htmlContent = "Unknown event";
                ivStateVisibility = View.INVISIBLE;
                break;
        }

        // The formatted string is parsed as HTML, so markup in templates is rendered. ivState
        // visibility is set on every path, so a recycled row never keeps an earlier row's
        // visibility.
        holder.tvContent.setText(Html.fromHtml(htmlContent));
        holder.ivState.setVisibility(ivStateVisibility);

        // Each bind of a still-unviewed event schedules one more write after
        // ChatConstants.TRANSACTION_VIEWED_SECONDS; it runs on the shared background thread, not
        // the UI thread.
        if (!event.viewed) {
            _scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    ChatApp.getApp().getStorageOps().getEventsSo().setViewed(event.trId);
                }
            }, ChatConstants.TRANSACTION_VIEWED_SECONDS, TimeUnit.SECONDS);
        }
    }

    @Override
    public int getItemCount() {
        return _events == null ? 0 : _events.size();
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout llViewed;

        private final TextView tvDate;

        private final TextView tvTime;

        private final TextView tvContent;

        private final ImageView ivState;

        private final LinearLayout llMain;

        private final IOnEventClickListener _clickListener;

        private Event _event;

        public ViewHolder(View view, IOnEventClickListener clickListener) {
            super(view);

            _clickListener = clickListener;

            llViewed = view.findViewById(R.id.llViewed);

            tvDate = view.findViewById(R.id.tvDate);

            tvTime = view.findViewById(R.id.tvTime);

            tvContent = view.findViewById(R.id.tvContent);

            ivState = view.findViewById(R.id.ivState);

            llMain = view.findViewById(R.id.llMain);

            if (_clickListener != null) {

                llMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _clickListener.onEventClick(_event);
                    }
                });

                llMain.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        _clickListener.onEventLongClick(_event);
                        // Returning false leaves the long press unconsumed, so a normal click can
                        // still follow.
                        return false;
                    }
                });
            }
        }

        public void set_event(Event event){
            _event = event;
        }
    }
}
