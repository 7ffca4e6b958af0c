/*
 * Concrete MessageEvent subtype; its constructor only passes the message to the base.
 */
package coin.crypto.eon.chatClient.events;

import coin.crypto.eon.chatClient.objects.Message;

public class MessageUpdatedEvent extends MessageEvent {
        public MessageUpdatedEvent(Message msg) {
            super(msg);
        }
    }
