/*
 * Carries an array of boxed ids. getTrIds returns the very array that was passed in, not a copy.
 */
package coin.crypto.eon.chatClient.events;

public class TransactionsDeletedEvent {
        private final Long[] _trIds;

        public Long[] getTrIds() {
            return _trIds;
        }

        public TransactionsDeletedEvent(Long[] trIds) {
            _trIds = trIds;
        }
    }
