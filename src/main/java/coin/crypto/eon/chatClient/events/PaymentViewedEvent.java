/*
 * Concrete PaymentEvent subtype; its constructor only passes the payment to the base.
 */
package coin.crypto.eon.chatClient.events;

import coin.crypto.eon.chatClient.objects.Payment;

public class PaymentViewedEvent extends PaymentEvent {
        public PaymentViewedEvent(Payment payment) {
            super(payment);
        }
    }
