/*
 * Checks Cryptor accounts built from phrases: the same phrase gives the same account id and chat
 * key and a different phrase gives a different id; signBytes signatures verify with Bouncy
 * Castle's Ed25519 against getAccountPk only for the right data and account; text that one account
 * encrypts for another opens for both of them and for no pair with a third account.
 */
package coin.crypto.eon.chatClient;

import static org.junit.Assert.*;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.junit.Test;


public class CryptorTest extends AppTestBase {
    /**
     * Verifies sig over all of data against c's public key read from offset 0, returning true only
     * on a match.
     */
    private static boolean verify(Cryptor c, byte[] data, byte[] sig) {
        Ed25519Signer v = new Ed25519Signer();
        v.init(false, new Ed25519PublicKeyParameters(c.getAccountPk(), 0));
        v.update(data, 0, data.length);
        return v.verifySignature(sig);
    }

    @Test
    public void samePhraseSameAccountAndSignaturesVerify() throws Exception {
        String p = newPhrase();
        Cryptor a = Cryptor.Instance(p), a2 = Cryptor.Instance(p), b = Cryptor.Instance(newPhrase());
        assertEquals(a.getMyAccountId(), a2.getMyAccountId());
        assertEquals(a.getChatPkBase64(), a2.getChatPkBase64());
        assertNotEquals(a.getMyAccountId(), b.getMyAccountId());
        byte[] sig = a.signBytes(new byte[]{5});
        assertTrue(verify(a, new byte[]{5}, sig));
        assertFalse(verify(a, new byte[]{6}, sig));
        assertFalse(verify(b, new byte[]{5}, sig));
    }

    @Test
    public void encryptedTextOpensOnlyForTheTwoParties() throws Exception {
        Cryptor a = Cryptor.Instance(newPhrase()), b = Cryptor.Instance(newPhrase()), c = Cryptor.Instance(newPhrase());
        String text = "héllo ✓", enc = a.encrypt(text, b.getChatPkBase64());
        assertEquals(text, b.decrypt(enc, a.getChatPkBase64()));
        assertEquals(text, a.decrypt(enc, b.getChatPkBase64())); // own sent message
        // The third account is tried in each role, as reader of text between a and b and as
        // claimed sender to b; any exception counts as refusal, while fail throws an
        // AssertionError, which is not an Exception and so escapes the catch.
        for (Cryptor[] k : new Cryptor[][]{{c, a}, {b, c}}) {
            try {
                k[0].decrypt(enc, k[1].getChatPkBase64());
                fail("opened with a third account's keys");
            } catch (Exception expected) {
            }
        }
    }
}
