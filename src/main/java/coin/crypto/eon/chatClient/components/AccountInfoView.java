/*
 * A compound view that shows an account's avatar, nickname, id, creation line and info text, or a
 * progress panel in their place while a lookup runs. It inflates its own layout into itself. It
 * reads two boolean attributes that decide whether the nickname and id rows are shown, and both
 * can be changed later through setters. A caller switches between the two panels with showProgress
 * and showResults.
 */
package coin.crypto.eon.chatClient.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.objects.AccountSearchResult;
import coin.crypto.eon.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AccountInfoView extends LinearLayout {

    private final RelativeLayout _rlAccountInfo;
    private final ImageView _ivAvatar;
    private final TextView _tvNickname;
    private final TextView _tvAccountId;
    private final TextView _tvAccountType;
    private final TextView _tvInfo;
    private final LinearLayout _llProgress;

    private boolean _nicknameVisible;
    private boolean _accountIdVisible;

    public AccountInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attributes are read by index, so index 0 is the nickname flag and index 1 is the id
        // flag. Both default to visible when not set in XML.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AccountInfoView, 0, 0);
        try {
            _nicknameVisible = a.getBoolean(0, true);
            _accountIdVisible = a.getBoolean(1, true);
        } finally {
            // The TypedArray is recycled in finally so it is released even if reading a value
            // throws.
            a.recycle();
        }

        // Passing this with attachToRoot true puts the layout's children directly inside this
        // LinearLayout. The lookups below search that subtree.
        View v = LayoutInflater.from(context).inflate(R.layout.account_info_view, this, true);
        _rlAccountInfo = v.findViewById(R.id.rlAccountInfo);
        _ivAvatar = v.findViewById(R.id.ivAvatar);
        _tvNickname = v.findViewById(R.id.tvNickname);
        _tvAccountId = v.findViewById(R.id.tvAccountId);
        _tvAccountType = v.findViewById(R.id.tvAccountType);
        _tvInfo = v.findViewById(R.id.tvInfo);
        _llProgress = v.findViewById(R.id.llProgress);

        // The visibility flags are applied to the text views here, at construction, and by their
        // setters.
        _tvNickname.setVisibility(_nicknameVisible ? VISIBLE : GONE);
        _tvAccountId.setVisibility(_accountIdVisible ? VISIBLE : GONE);

    }

    public boolean isNicknameVisible() {
        return _nicknameVisible;
    }

    /**
     * Besides storing the flag, this hides or shows the row and asks for a redraw and a new
     * layout, since GONE changes the view's size.
     */
    public void setNicknameVisible(boolean nicknameVisible) {
        _nicknameVisible = nicknameVisible;
        _tvNickname.setVisibility(_nicknameVisible ? VISIBLE : GONE);
        invalidate();
        requestLayout();
    }

    public boolean isAccountIdVisible() {
        return _accountIdVisible;
    }

    public void setAccountIdVisible(boolean accountIdVisible) {
        _accountIdVisible = accountIdVisible;
        _tvAccountId.setVisibility(_accountIdVisible ? VISIBLE : GONE);
        invalidate();
        requestLayout();
    }

    /**
     * Empties every text field and the avatar but leaves the panel visibility as it is.
     */
    public void clear() {
        _ivAvatar.setImageDrawable(null);
        _tvNickname.setText(null);
        _tvAccountId.setText(null);
        _tvAccountType.setText(null);
        _tvInfo.setText(null);
    }

    /**
     * Swaps the info panel for the progress panel and empties the old data, so stale details don't
     * reappear when the info panel comes back.
     */
    public void showProgress(String recepientId) {
        _rlAccountInfo.setVisibility(GONE);
        _llProgress.setVisibility(VISIBLE);
        clear();
    }
    /**
     * Always shows the info panel. For a null result or an account that doesn't exist, the fields
     * keep whatever they held before, which is empty after showProgress or clear.
     */
    public void showResults(AccountSearchResult asr) {
        _rlAccountInfo.setVisibility(VISIBLE);
        _llProgress.setVisibility(GONE);
        if (asr != null && asr.isAccountExists()) {
            _ivAvatar.setImageResource(asr.isGroupChat() ? R.drawable.ic_group : R.drawable.ic_person);
            _tvNickname.setText(asr.nickname);
            _tvAccountId.setText(asr.accountId);
            // The type label comes from the subtype of the account's creating transaction.
            String accType = ChatTools.getGroupChatSubtypeName(asr.creteTr.subtype);
            // The creation time is formatted with a pattern from resources in the default locale.
            String accCreateTime = new SimpleDateFormat(getContext().getString(R.string.account_timestamp_pattern), Locale.getDefault()).format(Tools.timestampToDate(asr.creteTr.timestamp));
            String createdAt;
            if (asr.isGroupChat() ) {
                // For group chats, the nickname shown as the creator is taken from the recipient
                // of the creating transaction, after encoding it as an account-id string.
                String accCreator = ChatTools.getAccountNickname(Tools.AccountIdEncode(asr.creteTr.recipient));
                createdAt = String.format(getContext().getString(R.string.s_created_at_s_by_s),accType,accCreateTime,accCreator);
            } else {
                createdAt = String.format(getContext().getString(R.string.s_created_at_s),accType,accCreateTime);
            }
            // The templates may contain HTML markup, so the line is set as styled text rather than
            // raw text.
            _tvAccountType.setText(Html.fromHtml(createdAt));
            _tvInfo.setText(asr.info);
        }
    }
}
