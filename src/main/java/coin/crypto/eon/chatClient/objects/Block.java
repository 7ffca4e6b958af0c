/*
 * Block as received from a peer, with its transactions still in string-encoded TransactionRcv
 * form, plus a static emission schedule by height.
 */
package coin.crypto.eon.chatClient.objects;

public class Block {

    public long height;
    public String previousBlock;
    public TransactionRcv[] transactions;
    public int timestamp;
    public long totalFee;
    public Block blockExtension;
    public String blockExtensionSignature;
    public String cumulativeDifficulty;
    public String emissionAccountID;
    public String peerAccountID;
    public String id;

    /**
     * Emission falls linearly with height, is capped at 1500000000 and floored at 0. Heights 1 to
     * 4266666 give the cap, height 4266667 gives 6400000000000000 − 4266666·1500000000 =
     * 1000000000, and every later height gives 0.
     */
    public static long getEmissionSize(long blockHeight)
    {
        long curEmission = 6400000000000000L-(blockHeight-1)*1500000000;
        if (curEmission>1500000000)
            curEmission = 1500000000;
        if (curEmission<0)
            curEmission = 0;
        return curEmission;
    }

    @Override
    public String toString()
    {
        return id;
    }
}
