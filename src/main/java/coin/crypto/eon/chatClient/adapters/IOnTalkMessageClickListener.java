/*
 * Callback for taps on a message's sender and long taps on a message.
 */
package coin.crypto.eon.chatClient.adapters;

import coin.crypto.eon.chatClient.objects.Message;

public interface IOnTalkMessageClickListener {

    void onSenderClick(Message m);

    void onMessageLongClick(Message m);

}
