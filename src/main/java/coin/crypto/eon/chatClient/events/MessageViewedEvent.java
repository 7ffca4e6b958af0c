/*
 * Concrete MessageEvent subtype; its constructor only passes the message to the base class.
 */
package coin.crypto.eon.chatClient.events;

import coin.crypto.eon.chatClient.objects.Message;

public class MessageViewedEvent extends MessageEvent {
            public MessageViewedEvent(Message msg) {
                super(msg);
            }
        }
