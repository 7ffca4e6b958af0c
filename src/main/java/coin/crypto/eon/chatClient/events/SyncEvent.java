/*
 * Carries one boolean, set at construction and read through isStarted.
 */
package coin.crypto.eon.chatClient.events;

public class SyncEvent {

    private final boolean _started;

    public SyncEvent(boolean started) {
        _started = started;
    }

    public boolean isStarted() {
        return _started;
    }
}
