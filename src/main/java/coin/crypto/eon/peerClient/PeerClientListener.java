/*
 * Callback for asynchronous PeerClient calls; failures also arrive here, as a PeerResponse whose
 * hasError is true.
 */
package coin.crypto.eon.peerClient;

import coin.crypto.eon.peerClient.responses.PeerResponse;

public interface PeerClientListener {
	void onResponse(PeerResponse response);
}
