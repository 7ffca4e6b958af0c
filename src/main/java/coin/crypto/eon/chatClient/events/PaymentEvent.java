/*
 * Abstract base that carries one Payment. The constructor stores it, getPayment returns it, and no
 * setter exists.
 */
package coin.crypto.eon.chatClient.events;

import coin.crypto.eon.chatClient.objects.Payment;

public abstract class PaymentEvent {

        private Payment _payment;

        public PaymentEvent(Payment payment) {
            _payment = payment;
        }

        public Payment getPayment(){
            return _payment;
        }



    }
