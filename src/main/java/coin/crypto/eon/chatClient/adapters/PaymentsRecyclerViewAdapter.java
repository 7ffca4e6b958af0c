/*
 * Lists payments newest first and marks the ones not yet viewed as viewed after a delay. A row
 * shows a date heading only when its date differs from the row above. For that reason add and
 * remove rebind the neighbour whose upper row changed. Unviewed payments bound while the list is
 * hidden are queued in _viewedList and handed to the shared scheduler once setIsVisible(true) is
 * called. Visible ones are scheduled at bind time.
 */
package coin.crypto.eon.chatClient.adapters;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatConstants;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.objects.Payment;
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

public class PaymentsRecyclerViewAdapter extends
        RecyclerView.Adapter<PaymentsRecyclerViewAdapter.ViewHolder> {

    private final Comparator<Integer>         _integerComparator = DefaultComparator.getInstance();
    /**
     * Static, so one single-threaded scheduler serves every instance of this adapter.
     */
    private static final ScheduledExecutorService _scheduler         = Executors.newScheduledThreadPool(1);
    /**
     * Holds the transaction ids of unviewed payments bound while hidden. The contains check keeps
     * each id at most once until the next flush.
     */
    private final ArrayList<Long>             _viewedList        = new ArrayList<>();
    private       boolean                     _isVisible;
    private final int                         _colorRed          = ChatApp.getApp().getResources().getColor(R.color.eon_red);
    private final int                         _colorGreen        = ChatApp.getApp().getResources().getColor(R.color.eon_green);

    /**
     * Both formatters are built once per adapter from string resources and the default locale.
     * Binding compares formatted date strings, so the date pattern decides what counts as the same
     * day.
     */
    private final SimpleDateFormat _dateFormatter = new SimpleDateFormat(ChatApp.getApp().getString(R.string.date_pattern), Locale.getDefault());
    private final SimpleDateFormat _timeFormatter = new SimpleDateFormat(ChatApp.getApp().getString(R.string.time_pattern), Locale.getDefault());

    private final SortedList<Payment> _payments = new SortedList<>(Payment.class, new SortedListAdapterCallback<Payment>(this) {
        @Override
        public int compare(Payment p1, Payment p2) {
            return _integerComparator.compare(p2.timestamp, p1.timestamp);
        }
        @Override
        public boolean areContentsTheSame(Payment oldItem, Payment newItem) {
            // Only trId, confirmationState and viewed are compared, so a change in amount or
            // contragent alone does not rebind the row.
            return oldItem.trId == newItem.trId && oldItem.confirmationState == newItem.confirmationState && oldItem.viewed == newItem.viewed;
        }
        @Override
        public boolean areItemsTheSame(Payment item1, Payment item2) {
            return item1.trId == item2.trId;
        }
    });

    public void add(ArrayList<Payment> payments) {
        _payments.beginBatchedUpdates();
        for (Payment p : payments)
            _payments.add(p);
        _payments.endBatchedUpdates();
    }

    public void add(Payment p) {
        int idx = _payments.indexOf(p);
        if(idx == -1) {
            // SortedList.add returns the index where p landed. The older row just below it now has
            // p as its upper neighbour. It is updated with itself, which SortedList reports as a
            // change, so the row rebinds and its date heading is recomputed. Example: with days 5
            // and 3 listed, inserting day 4 at index 1 rebinds index 2.
            int newIdx = _payments.add(p);
            if (_payments.size() > newIdx + 1) {
                _payments.updateItemAt(newIdx + 1, _payments.get(newIdx + 1));
            }
        } else _payments.updateItemAt(idx, p);
    }
    public Payment get(int position)   { return _payments.get(position); }
    public void remove(Payment p)     {
        // As in add, the row that moves into the removed place gets a new upper neighbour and is
        // rebound.
        int idx = _payments.indexOf(p);
        if (_payments.remove(p) && idx < _payments.size())
            _payments.updateItemAt(idx, _payments.get(idx));
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout llViewed;
        private final TextView     tvDate;
        private final TextView     tvTime;
        private final TextView     tvContragent;
        private final ImageView    ivType;
        private final TextView     tvAmount;

        private Payment            _payment;

        public ViewHolder(View view) {
            super(view);

            llViewed    = view.findViewById(R.id.llViewed);
            tvDate      = view.findViewById(R.id.tvDate);
            tvTime      = view.findViewById(R.id.tvTime);
            tvContragent= view.findViewById(R.id.tvContragent);
            ivType      = view.findViewById(R.id.ivType);
            tvAmount    = view.findViewById(R.id.tvAmount);
        }

        public void set_payment(Payment payment) {
            _payment = payment;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_payment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Payment p = _payments.get(position);
        holder.set_payment(p);

        // Only positive amounts get an explicit plus sign; %,d supplies locale grouping and the
        // minus sign. In an English locale, 1500 becomes +1,500, -200 stays -200, and zero shows
        // as 0 in red.
        String amount = (p.amount > 0 ? "+" : "") + String.format("%,d", p.amount);

        // pPrev is the newer payment shown directly above this one.
        final Payment pPrev = position > 0 ?_payments.get(position - 1) : null;

        String trDate = _dateFormatter.format(Tools.timestampToDate(p.timestamp));
        String trTime = _timeFormatter.format(Tools.timestampToDate(p.timestamp));
        String prevPaymentDate = pPrev != null ? _dateFormatter.format(Tools.timestampToDate(pPrev.timestamp)) : null;

        // For rows dated day A, day A, day B, the heading shows at positions 0 and 2 only.
        boolean sameDate = pPrev != null && trDate.equals(prevPaymentDate);

        holder.tvDate.setText(trDate);
        holder.tvDate.setVisibility(position == 0 || !sameDate ? View.VISIBLE : View.GONE);
        holder.llViewed.setVisibility(p.viewed ? View.GONE : View.VISIBLE);
        holder.tvTime.setText(trTime);
        holder.tvContragent.setText(ChatTools.getAccountNickname(p.contragent));
        holder.tvAmount.setText(amount);
        holder.tvAmount.setTextColor(p.amount > 0 ? _colorGreen : _colorRed);
        // Payments with confirmationState 0 or below are drawn at 30% opacity.
        holder.tvAmount.setAlpha(p.confirmationState > 0 ? 1 : 0.3f);

        switch (p.type) {
            case Transaction.TYPE_PAYMENT:   holder.ivType.setImageResource(R.drawable.transfer);   break;
            case Transaction.TYPE_PEER_FEE:   holder.ivType.setImageResource(R.drawable.percent);    break;
            case Transaction.TYPE_EMISSION:   holder.ivType.setImageResource(R.drawable.star);       break;
            // Unknown types clear the icon so that a recycled holder does not keep the previous
            // row's image.
            default:  holder.ivType.setImageDrawable(null); break;
        }

        // While visible, the id is scheduled at once, and each rebind of the same unviewed row
        // schedules it again. While hidden, the id is queued for setIsVisible.
        if(p.viewed == false) {
            if(_isVisible)
                addSchedulerTask(p.trId);
            else if(!_viewedList.contains(p.trId))
                _viewedList.add(p.trId);
        }
    }

    @Override
    public int getItemCount() { return _payments.size(); }

    public void setIsVisible(boolean isVisible) {
        _isVisible = isVisible;
        if(_isVisible) {
            // Flushes the queue in insertion order. Hiding the list again does not cancel tasks
            // already scheduled.
            for (Long trId : _viewedList) addSchedulerTask(trId);
            _viewedList.clear();
        }
    }

    private void addSchedulerTask(final long trId) {
        _scheduler.schedule(new Runnable() {
            // Runs on the scheduler thread after TRANSACTION_VIEWED_SECONDS and writes the viewed
            // flag through the storage layer without touching the adapter.
            public void run() {ChatApp.getApp().getStorageOps().getPaysSo().setViewed(trId);}}, ChatConstants.TRANSACTION_VIEWED_SECONDS, TimeUnit.SECONDS);
    }
}
