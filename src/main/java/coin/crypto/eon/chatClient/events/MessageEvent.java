/*
 * Abstract base that carries one Message. The constructor assigns it, getMsg reads it, and
 * subclasses only forward it.
 */
package coin.crypto.eon.chatClient.events;

import coin.crypto.eon.chatClient.objects.Message;

public abstract class MessageEvent {
            private Message _msg;

    public Message getMsg() {
        return _msg;
    }

    public MessageEvent(Message msg){
                _msg = msg;
            }
    }
