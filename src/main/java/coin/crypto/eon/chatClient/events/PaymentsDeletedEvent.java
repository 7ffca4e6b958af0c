/*
 * Carries an array of boxed ids. getTrIds returns the very array that was passed in, not a copy.
 */
package coin.crypto.eon.chatClient.events;

public class PaymentsDeletedEvent {

        private final Long[] _trIds;

        public Long[] getTrIds() {
            return _trIds;
        }

        public PaymentsDeletedEvent(Long[] trIds) {
            _trIds = trIds;
        }
    }
