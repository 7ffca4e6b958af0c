/*
 * Concrete EventEvent subtype; it only forwards its Event to the base constructor.
 */
package coin.crypto.eon.chatClient.events;

import coin.crypto.eon.chatClient.objects.Event;

public class EventViewedEvent extends EventEvent {
        public EventViewedEvent(Event e) { super(e); }
    }
