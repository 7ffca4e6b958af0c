/*
 * Marker event with no fields or methods, so only its type carries meaning.
 */
package coin.crypto.eon.chatClient.events;

public class NeedSyncRestartEvent {
}
