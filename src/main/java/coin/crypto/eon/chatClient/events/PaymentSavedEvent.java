/*
 * Concrete PaymentEvent subtype; its constructor only passes the payment to the base.
 */
package coin.crypto.eon.chatClient.events;

import coin.crypto.eon.chatClient.objects.Payment;

public class PaymentSavedEvent extends PaymentEvent {
        public PaymentSavedEvent(Payment payment) {
            super(payment);
        }
    }
