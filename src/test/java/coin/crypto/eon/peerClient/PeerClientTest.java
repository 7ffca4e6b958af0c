package coin.crypto.eon.peerClient;

import static org.junit.Assert.*;

import org.junit.Test;

import coin.crypto.eon.chatClient.AppTestBase;
import coin.crypto.eon.chatClient.Cryptor;
import coin.crypto.eon.chatClient.objects.Transaction;
import coin.crypto.eon.peerClient.responses.PeerResponse;

public class PeerClientTest extends AppTestBase {
    private static PeerResponse balance(String peer, String acc, int code) throws Exception {
        // init switches the shared client's peer, so later synchronous calls in the test use the
        // address last passed here.
        PeerClient.Instance().init(peer);
        PeerResponse[] got = new PeerResponse[1];
        PeerClient.Instance().getBalance(acc, r -> got[0] = r);
        // The callback arrives on another thread, so the result is polled through a one-element
        // array until it is set.
        waitFor("balance", () -> got[0] != null);
        assertEquals(code, got[0].errorCode);
        // Any nonzero code must come with a message.
        assertTrue(got[0].errorMessage != null || code == 0);
        return got[0];
    }

    @Test
    public void peerErrorsComeBackAsErrorResponses() throws Exception {
        PeerClient pc = PeerClient.Instance();
        Cryptor.Instance().init(newPhrase());
        String me = Cryptor.Instance().getMyAccountId();
        balance("127.0.0.1:1", me, -1);
        try {
            pc.okGetAccount(me);
            fail("no error from an unreachable peer");
        } catch (Exception expected) {
        }
        balance("127.0.0.1:9443", me, 3);
        PeerResponse r = pc.okGetAccount(me);
        assertEquals(3, r.errorCode);
        assertTrue(r.getErrorMessage("m").contains(r.errorMessage));
        Transaction pay = Transaction.create(Transaction.TYPE_PAYMENT);
        pay.recipient = Cryptor.Instance().getMyAccountIdLong();
        Cryptor.Instance().signTransaction(pay);
        assertEquals(3, pc.okPutTransaction(pay).errorCode);
        Transaction reg = Transaction.create(Transaction.TYPE_REGISTRATION);
        reg.recipient = pay.recipient;
        Cryptor.Instance().signTransaction(reg);
        assertFalse(pc.okPutTransaction(reg).hasError());
        // The same signed registration, sent a second time, is no longer accepted and yields code
        // 2.
        assertEquals(2, pc.okPutTransaction(reg).errorCode);
        pay.amount = Long.MAX_VALUE / 2;
        // Signed again because the amount changed after the first signature.
        Cryptor.Instance().signTransaction(pay);
        r = pc.okPutTransaction(pay);
        assertEquals(1, r.errorCode);
        assertNotNull(r.errorMessage);
    }
}
