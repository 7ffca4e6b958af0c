/*
 * Callback for taps and long taps on a contact row, given the bound contact.
 */
package coin.crypto.eon.chatClient.adapters;

import coin.crypto.eon.chatClient.objects.Contact;

public interface IOnContactClickListener {

    void onContactClick(Contact contact);

    void onContactLongClick(Contact contact);

}
