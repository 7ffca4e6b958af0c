/*
 * Concrete ContactEvent subtype; it only hands its contact to the base constructor.
 */
package coin.crypto.eon.chatClient.events;

import coin.crypto.eon.chatClient.objects.Contact;

public class ContactAddedEvent extends ContactEvent {
        public ContactAddedEvent(Contact contact) { super(contact); }
    }
