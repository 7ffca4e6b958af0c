package coin.crypto.eon.peerClient.responses;

import coin.crypto.eon.chatClient.objects.Block;

/**
 * blocks follow the newest of the given ids that the peer knows, lowest height first.
 * commonBlockHeight is that block's height, or -1 when the peer knows none of them.
 */
public class GetBlocksResponse extends PeerResponse {
	public long commonBlockHeight;
	public Block[] blocks;
}
