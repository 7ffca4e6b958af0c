/*
 * Abstract base that holds one Event in a final field, set by the constructor and returned by
 * getEvent.
 */
package coin.crypto.eon.chatClient.events;

import coin.crypto.eon.chatClient.objects.Event;

public abstract class EventEvent {
            private final Event _event;

    public Event getEvent() {
        return _event;
    }

    public EventEvent(Event e) { _event = e; }
    }
