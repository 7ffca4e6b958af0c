/*
 * Concrete EventEvent subtype; it only forwards its Event to the base constructor.
 */
package coin.crypto.eon.chatClient.events;

import coin.crypto.eon.chatClient.objects.Event;

public class EventSavedEvent extends EventEvent {
        public EventSavedEvent(Event e) { super(e); }
    }
