/*
 * Concrete PaymentEvent subtype; its constructor only passes the payment to the base class.
 */
package coin.crypto.eon.chatClient.events;

import coin.crypto.eon.chatClient.objects.Payment;

public class PaymentConfStateChangedEvent extends PaymentEvent {
        public PaymentConfStateChangedEvent(Payment payment) {
            super(payment);
        }
    }
