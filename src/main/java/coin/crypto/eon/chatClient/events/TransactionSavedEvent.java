/*
 * Wraps one Transaction in a final field, set by the constructor and returned by getTr. Unlike the
 * other wrappers here, it extends no base class.
 */
package coin.crypto.eon.chatClient.events;

import coin.crypto.eon.chatClient.objects.Transaction;

public class TransactionSavedEvent {

        private final Transaction _tr;

        public Transaction getTr() {
            return _tr;
        }

        public TransactionSavedEvent(Transaction tr) {
            _tr = tr;
        }
    }
