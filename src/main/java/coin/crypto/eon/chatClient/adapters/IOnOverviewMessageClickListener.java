/*
 * Callback for a tap or long tap on a message.
 */
package coin.crypto.eon.chatClient.adapters;

import coin.crypto.eon.chatClient.objects.Message;

public interface IOnOverviewMessageClickListener {

    void onMessageClick(Message m);

    void onMessageLongClick(Message m);

}
