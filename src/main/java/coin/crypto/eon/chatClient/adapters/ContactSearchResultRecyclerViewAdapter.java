/*
 * Adapter for a list of account search results in which each row can be marked for adding or
 * removing. The caller supplies the list through setItems and later swaps in changed results one
 * at a time through updateItem, matched by account id. Taps on a row's button go to the listener
 * given at construction, which receives the result bound to that row.
 */
package coin.crypto.eon.chatClient.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.objects.AccountSearchResult;

import java.util.ArrayList;

public class ContactSearchResultRecyclerViewAdapter extends RecyclerView.Adapter<ContactSearchResultRecyclerViewAdapter.ViewHolder> implements Filterable {

    private ArrayList<AccountSearchResult> _csrList;

    private IOnContactSearchResultClickListener _clickListener;

    public ContactSearchResultRecyclerViewAdapter(IOnContactSearchResultClickListener clickListener) {
        _clickListener = clickListener;
    }

    /**
     * Stores the list by reference and sends no change notification; a null list shows zero rows.
     */
    public void setItems(ArrayList<AccountSearchResult> csrList){
        _csrList = csrList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_contact_search, parent, false);
        return new ViewHolder(view, _clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AccountSearchResult csr = _csrList.get(position);

        holder.set_csr(csr);
        holder.tvNickname.setText(csr.nickname);
        holder.tvAccountId.setText(csr.accountId);
        holder.tvInfo.setText(csr.info);
        // Info is shown only when non-empty; null or "" removes it from layout.
        holder.tvInfo.setVisibility(csr.info != null && csr.info.length() != 0 ? View.VISIBLE : View.GONE);
        holder.ivAvatar.setImageResource(csr.isGroupChat() ? R.drawable.ic_group : R.drawable.ic_person);
        holder.tvAccountType.setText(ChatTools.getGroupChatSubtypeName(csr.creteTr.subtype));
        // The check mark appears for results marked added or already in the contact list. For
        // existing contacts the add button is made INVISIBLE, not GONE, so the row keeps its
        // layout.
        holder.ivAdded.setVisibility(csr.isAdded || csr.isAlreadyInContactList ? View.VISIBLE : View.INVISIBLE);
        // Once a result is marked added, the icon switches to remove, matching the click handler's
        // choice below.
        holder.ibAdd.setImageResource(csr.isAdded ? R.drawable.ic_action_remove : R.drawable.ic_action_new);
        holder.ibAdd.setVisibility(csr.isAlreadyInContactList ? View.INVISIBLE : View.VISIBLE);

    }

    @Override
    public int getItemCount() {
        return _csrList == null ? 0 : _csrList.size();
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    /**
     * Replaces the first entry whose accountId equals csr's at the same index, so only that row is
     * rebound. Null entries are skipped, and no match leaves the list unchanged.
     */
    public void updateItem(AccountSearchResult csr){
        if (_csrList == null)
            return;
        int count = _csrList.size();
        for(int i = 0 ; i < count ; i++){
            AccountSearchResult csrExists = _csrList.get(i);
            if (csrExists == null)
                continue;
            if (csrExists.accountId.equals(csr.accountId)){
                _csrList.remove(csrExists);
                _csrList.add(i, csr);
                notifyItemChanged(i);
                return;
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Result last bound to this holder; set in onBindViewHolder so clicks act on the current
         * row, not one from before recycling.
         */
        private AccountSearchResult _csr;

        private IOnContactSearchResultClickListener _clickListener;

        private final LinearLayout llMain;
        private final ImageView ivAdded;
        private final ImageView ivAvatar;
        private final TextView tvNickname;
        private final TextView tvAccountId;
        private final TextView tvAccountType;
        private final TextView tvInfo;
        private final ImageButton ibAdd;

        public ViewHolder(View view, IOnContactSearchResultClickListener clickListener) {
            super(view);

            _clickListener = clickListener;

            llMain = view.findViewById(R.id.li_search_llMain);
            ivAdded = view.findViewById(R.id.li_search_ivAdded);
            ivAvatar = view.findViewById(R.id.li_search_ivAvatar);
            tvNickname = view.findViewById(R.id.li_search_tvNickname);
            tvAccountId = view.findViewById(R.id.li_search_tvAccountId);
            tvAccountType = view.findViewById(R.id.li_search_tvAccountType);
            tvInfo = view.findViewById(R.id.li_search_tvInfo);
            ibAdd = view.findViewById(R.id.li_search_ibAdd);

            // Without a listener the add button gets no click handler at all.
            if (_clickListener != null) {
                ibAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Add versus remove is decided from the result's flag at tap time.
                        if (_csr.isAdded)
                            _clickListener.onClickRemove(_csr);
                        else
                            _clickListener.onClickAdd(_csr);

                        // Rotates the button 45 degrees around its center over 500 ms;
                        // setFillAfter keeps it at the rotated angle after the animation ends.
                        RotateAnimation ra = new RotateAnimation(0, 45, ibAdd.getWidth() / 2, ibAdd.getHeight() / 2);
                        ra.setFillAfter(true);
                        ra.setDuration(500);
                        ibAdd.startAnimation(ra);
                    }
                });
            }
        }

        public void set_csr(AccountSearchResult csr){
            _csr = csr;
        }
    }
}
