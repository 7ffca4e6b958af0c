/*
 * Adapter for the contact list that keeps two collections. A SortedList ordered by display name is
 * what is shown and may be filtered. A plain list of all contacts is used to rebuild it when the
 * nickname filter changes. Rows reuse AccountLastMessageViewHolder, so each row also shows that
 * account's unread count and last message. Taps and long taps are passed to the listener with the
 * bound contact.
 */
package coin.crypto.eon.chatClient.adapters;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.objects.Contact;

import java.util.ArrayList;

public class ContactsRecyclerViewAdapter extends RecyclerView.Adapter<ContactsRecyclerViewAdapter.ViewHolder> implements Filterable {

    private SortedList<Contact> _cntsOrig;
    private ArrayList<Contact> _cntsClearOrig;

    private IOnContactClickListener _clickListener;

    public ContactsRecyclerViewAdapter(IOnContactClickListener clickListener) {

        _clickListener = clickListener;

        // The SortedList callback forwards inserts, moves and changes to this adapter. Rows are
        // ordered by display name ignoring case, identified by accId, and redrawn only when accId,
        // nickname or the group flag differ.
        _cntsOrig = new SortedList<>(Contact.class, new SortedListAdapterCallback<Contact>(this) {
            @Override
            public int compare(Contact c1, Contact c2) {
                return c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());
            }

            @Override
            public boolean areContentsTheSame(Contact oldItem, Contact newItem) {
                return TextUtils.equals(oldItem.accId, newItem.accId) &&
                        TextUtils.equals(oldItem.nickname, newItem.nickname) &&
                        oldItem.isGroupChat == newItem.isGroupChat;
            }

            @Override
            public boolean areItemsTheSame(Contact item1, Contact item2) {
                return TextUtils.equals(item1.accId, item2.accId);
            }
        });

        _cntsClearOrig = new ArrayList<>();
    }

    /**
     * Adds a batch with one set of notifications, then rebuilds the unfiltered copy from the
     * sorted list. The copy therefore ends up equal to what the sorted list holds at that moment.
     */
    public void add(ArrayList<Contact> contacts) {
        _cntsOrig.beginBatchedUpdates();
        for (Contact m : contacts)
            _cntsOrig.add(m);
        _cntsOrig.endBatchedUpdates();

        copyCntsOrig();
    }

    public void add(Contact c) {

        // Finds the existing entry by accId with a linear scan rather than indexOf. SortedList
        // lookups go through compare, which uses the display name and would miss a contact whose
        // name changed.
        int idx = -1;
        for(int i = 0; i < _cntsOrig.size(); ++i) {
            if (TextUtils.equals(_cntsOrig.get(i).accId, c.accId)) {
                idx = i;
                break;
            }
        }

        // updateItemAt moves the entry if the new display name sorts elsewhere.
        if (idx == -1)
            _cntsOrig.add(c);
        else
            _cntsOrig.updateItemAt(idx, c);

        // The unfiltered copy keeps one entry per account id, so a changed contact replaces its
        // old copy there too.
        for (int i = _cntsClearOrig.size() - 1; i >= 0; --i)
            if (TextUtils.equals(_cntsClearOrig.get(i).accId, c.accId))
                _cntsClearOrig.remove(i);
        _cntsClearOrig.add(c);
    }

    public Contact get(int position) {
        return _cntsOrig.get(position);
    }

    public void remove(Contact c) {
        _cntsOrig.remove(c);
        _cntsClearOrig.remove(c);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listiem_account_last_message, parent, false);
        return new ViewHolder(view, _clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Contact c = _cntsOrig.get(position);

        holder.set_contact(c);
        holder.set_interlocutorAccId(c.accId);
        holder.populateData(c.accId);
    }

    @Override
    public int getItemCount() {
        return _cntsOrig == null ? 0 : _cntsOrig.size();
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    /**
     * Rebuilds the shown list from the unfiltered copy, and an empty constraint restores all
     * contacts. Otherwise a contact stays when its non-empty nickname or its accId contains the
     * lowercased, trimmed text. For example, "bo" keeps nickname "Bob", and a blank " " becomes ""
     * and keeps everyone.
     */
    public void setFilterNick(CharSequence constraint) {
        _cntsOrig.clear();

        if (constraint.length() == 0) {
            _cntsOrig.addAll(_cntsClearOrig);
        } else {
            String filter = constraint.toString().toLowerCase().trim();

            for (Contact c: _cntsClearOrig) {
                if (!TextUtils.isEmpty(c.nickname) && c.nickname.toLowerCase().contains(filter) ||
                        c.accId.toLowerCase().contains(filter))
                    _cntsOrig.add(c);
            }
        }

        notifyDataSetChanged();
    }

    private void copyCntsOrig() {

        _cntsClearOrig.clear();
        for (int i = 0; i < _cntsOrig.size(); ++i)
            _cntsClearOrig.add(_cntsOrig.get(i));
    }

    public static class ViewHolder extends AccountLastMessageViewHolder {

        private String _interlocutorAccId;

        private Contact _contact;

        private IOnContactClickListener _clickListener;

        public ViewHolder(View view, IOnContactClickListener clickListener) {
            super(view);

            _clickListener = clickListener;

            if (_clickListener != null) {

                llMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _clickListener.onContactClick(_contact);
                    }
                });

                llMain.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        _clickListener.onContactLongClick(_contact);
                        // Returning false leaves the long press unconsumed, so a normal click can
                        // follow it when the touch is released.
                        return false;
                    }
                });
            }
        }

        public void set_interlocutorAccId(final String interlocutorAccId) {
            _interlocutorAccId = interlocutorAccId;
        }

        public void set_contact(Contact c) {
            _contact = c;
        }
    }
}
