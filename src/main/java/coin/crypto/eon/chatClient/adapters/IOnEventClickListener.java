/*
 * Callback for taps and long taps on an event row.
 */
package coin.crypto.eon.chatClient.adapters;

import coin.crypto.eon.chatClient.objects.Event;

public interface IOnEventClickListener {

    void onEventClick(Event e);

    void onEventLongClick(Event e);

}
