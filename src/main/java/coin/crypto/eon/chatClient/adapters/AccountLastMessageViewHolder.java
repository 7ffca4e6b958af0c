/*
 * Abstract RecyclerView row holder that fills one account's row. ContactsManager supplies the
 * name, avatar and block state. TrsCache, keyed by the decoded account id, supplies the unread
 * count and the last message. Subclasses add click handling and call populateData from their
 * adapter's bind step, reusing the views found once in the constructor.
 */
package coin.crypto.eon.chatClient.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatConstants;
import coin.crypto.eon.chatClient.ContactsManager;
import coin.crypto.eon.chatClient.Cryptor;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.objects.Contact;
import coin.crypto.eon.chatClient.objects.Message;
import coin.crypto.eon.chatClient.storage.TrsCache;
import coin.crypto.eon.utils.Tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class AccountLastMessageViewHolder extends RecyclerView.ViewHolder {

    public final ImageView ivAvatar;

    public final ImageView ivContactState;

    public final TextView tvNickname;

    public final TextView tvMsgCnt;

    public final TextView tvMessage;

    public final TextView tvDate;

    public final LinearLayout llMain;

    public final LinearLayout llBackground;

    /**
     * These resource lookups run once, when the class is first loaded, so ChatApp.getApp() must
     * already return a live application by then.
     */
    private static final String messageHided = ChatApp.getApp().getResources().getString(R.string.Message_hided);

    private static final int colorBlack = ChatApp.getApp().getResources().getColor(R.color.eon_black);

    private static final int colorGray = ChatApp.getApp().getResources().getColor(R.color.eon_gray);

    /**
     * One formatter, built from the msg_time_pattern resource in the device locale, is shared by
     * all holders.
     */
    private static final DateFormat dateFormatter = new SimpleDateFormat(
            ChatApp.getApp().getResources().getString(R.string.msg_time_pattern), Locale.getDefault());

    public AccountLastMessageViewHolder(View view) {
        super(view);

        this.ivAvatar = view.findViewById(R.id.ivAvatar);

        this.ivContactState = view.findViewById(R.id.ivContactState);

        this.tvNickname = view.findViewById(R.id.tvNickname);

        this.tvMsgCnt = view.findViewById(R.id.tvMsgCnt);

        this.tvMessage = view.findViewById(R.id.tvMessage);

        this.tvDate = view.findViewById(R.id.tvDate);

        this.llMain = view.findViewById(R.id.llMain);

        this.llBackground = view.findViewById(R.id.llBackground);
    }

    /**
     * Contact data and cached message data are read independently, so a row can show a last
     * message for an account that is not a contact.
     */
    public void populateData(String accountId) {

        Contact c = ContactsManager.Instance().get(accountId);

        String nickname = c == null ? accountId : c.getDisplayName();

        this.tvNickname.setText(nickname);

        this.ivAvatar.setImageResource((c != null && c.isGroupChat) ? R.drawable.ic_group : R.drawable.ic_person);

        // The filter is cleared explicitly so a recycled holder that last showed a blacklisted
        // contact does not keep the gray tint.
        if (c != null && c.inBlackList)
            this.ivAvatar.setColorFilter(colorGray);
        else
            this.ivAvatar.setColorFilter(null);

        long msgCnt = 0;
        Message msg = null;
        // Decoding or cache lookup failures are only logged; the row then renders with no unread
        // messages and no last message.
        try {
            long talkId = Tools.AccountIdDecode(accountId);
            TrsCache.Item item = TrsCache.Instance().getItem(talkId);
            if (item != null) {
                msgCnt = item.newCount;
                msg = item.msg;
            }
        } catch(Exception e) { e.printStackTrace(); }

        // The badge reads "+3" for three new messages and is removed from layout (GONE) when the
        // count is zero.
        this.tvMsgCnt.setText("+" + msgCnt);
        this.tvMsgCnt.setVisibility(msgCnt > 0 ? View.VISIBLE : View.GONE);
        
        if (msg != null) {
            // Unconfirmed messages are dimmed to ChatConstants.UNCONFIRMED_MESSAGE_ALPHA; hidden
            // ones show the localized placeholder in red instead of their content.
            this.tvMessage.setAlpha(msg.confirmed ? 1f : ChatConstants.UNCONFIRMED_MESSAGE_ALPHA);
            this.tvMessage.setText(msg.hided ? messageHided : msg.content);
            this.tvMessage.setTextColor(msg.hided ? Color.RED : colorBlack);
            this.tvDate.setText(dateFormatter.format(Tools.timestampToDate(msg.timestamp)));
            // The own-message background applies when the sender matches this device's account id,
            // compared ignoring case.
            this.llBackground.setBackgroundResource(msg.sender.equalsIgnoreCase(Cryptor.Instance().getMyAccountId()) ?
                    R.color.eon_my_message_background : android.R.color.transparent);
        }
        else {
            // With no cached message, the text, date and background are cleared so a recycled row
            // shows nothing stale.
            this.tvMessage.setText(null);
            this.tvDate.setText(null);
            this.llBackground.setBackgroundResource(android.R.color.transparent);
        }

    }

}
