/*
 * Abstract base that holds one contact in a final field, set at construction and returned by
 * getContact.
 */
package coin.crypto.eon.chatClient.events;

import coin.crypto.eon.chatClient.objects.Contact;

/**
 * Subclasses add no state and only pass their contact up to this constructor.
 */
public abstract class ContactEvent {
        private final Contact _contact;

        public Contact getContact() { return _contact; }

        public ContactEvent(Contact contact) { _contact = contact; }
    }
