/*
 * Checks that the transaction processor turns peer transactions into stored messages, payments and
 * events, hides messages and reports bad input. The helpers sign each transaction as the sending
 * Cryptor, submit it to the peer, parse the peer's copy, mark it confirmed and pass it to the
 * processor, the way a saved transaction would arrive. The test then reads the results back from
 * storage and checks the app's broadcasts. It counts ErrorEvents through the bus, so it registers
 * before processing and unregisters at the end.
 */
package coin.crypto.eon.chatClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import com.squareup.otto.Subscribe;

import org.junit.Test;

import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.events.TransactionSavedEvent;
import coin.crypto.eon.chatClient.objects.*;
import coin.crypto.eon.chatClient.storage.StorageOperations;
import coin.crypto.eon.peerClient.PeerClient;

public class TransactionProcessorTest extends AppTestBase {
    /**
     * Incremented by the bus handler below for each ErrorEvent posted while this instance is
     * registered.
     */
    public int errors;
    @Subscribe public void on(ErrorEvent e) { errors++; }

    private static void process(Transaction tr) {
        TransactionProcessor.Instance().onTransactionSaved(new TransactionSavedEvent(tr));
    }

    /**
     * The timestamp comes from the peer's clock, and the processor gets the peer's parsed copy
     * rather than the local object, with confirmationState forced to 1.
     */
    private static Transaction put(Cryptor c, Cryptor to, Transaction tr) throws Exception {
        tr.recipient = to.getMyAccountIdLong();
        tr.senderPublicKey = c.getAccountPk();
        tr.timestamp = PeerClient.Instance().okGetTime();
        c.signTransaction(tr);
        Transaction got = Transaction.parse(PeerClient.Instance().okPutTransaction(tr).transaction);
        got.confirmationState = 1;
        process(got);
        return got;
    }

    static long msg(Cryptor c, Cryptor to, String text) throws Exception {
        MessageTransaction m = new MessageTransaction();
        // A message to oneself is encrypted with the current account's chat key, so the processor
        // can decrypt it. Its later absence from storage then rests only on neither party being
        // the current account.
        m.setMessage(c.encrypt(text, (c == to ? Cryptor.Instance() : to).getChatPkBase64()));
        return put(c, to, m).getId();
    }

    /**
     * Broadcasts build up over the test, so n is the running total. Only the newest intent is
     * checked, for its action suffix and for being limited to this app's package.
     */
    private static void sent(int n, String last) {
        List<Intent> is = shadowOf(ChatApp.getApp()).getBroadcastIntents();
        assertEquals(n, is.size());
        assertTrue(is.get(n - 1).getAction().endsWith(last));
        assertEquals(ChatApp.getApp().getPackageName(), is.get(n - 1).getPackage());
    }

    @Test
    public void transactionsBecomeMessagesPaymentsAndEvents() throws Exception {
        String pb = newPhrase(), chat = newPhrase();
        // The second login leaves a fresh account as Cryptor.Instance(), and b is then looked up
        // by its phrase.
        login(pb, true);
        login(newPhrase(), true);
        Cryptor me = Cryptor.Instance(), b = Cryptor.Instance(pb);
        StorageOperations so = ChatApp.getApp().getStorageOps();
        ChatApp.getApp().getMtBus().register(this);

        long in = msg(b, me, "hi A"), out = msg(me, b, "hi B"), other = msg(b, b, "x");
        Message m = so.getMsgsSo().get(in), o = so.getMsgsSo().get(out);
        assertEquals("hi A|hi B", m.content + "|" + o.content);
        // Both messages belong to b's talk, so the two talk ids sum to twice b's id.
        assertEquals(b.getMyAccountIdLong() * 2, m.talkId + o.talkId);
        assertTrue(m.confirmed && !m.viewed && o.viewed);
        assertNull(so.getMsgsSo().get(other));
        // Only the incoming message is broadcast; the outgoing one and the b-to-b one add nothing.
        sent(1, "NEW_MESSAGE_RECEIVED");

        Transaction pIn = new Transaction(), pOut = new Transaction();
        pIn.amount = 500;
        pIn.fee = 3;
        pOut.amount = 200;
        pIn = put(b, me, pIn);
        pOut = put(me, b, pOut);
        Payment p = so.getPaysSo().get(pIn.getId()), q = so.getPaysSo().get(pOut.getId());
        // Direction sets the sign: the incoming 500 is stored as 500 and the outgoing 200 as -200.
        // Both payments name b as the other party.
        assertEquals(500 + " " + -200, p.amount + " " + q.amount);
        assertEquals(b.getMyAccountId() + b.getMyAccountId(), p.contragent + q.contragent);
        assertTrue(!p.viewed && q.viewed);
        // Processing the same payment again with state 0 must overwrite the stored state.
        pIn.confirmationState = 0;
        process(pIn);
        assertEquals(0, so.getPaysSo().get(pIn.getId()).confirmationState);
        sent(2, "NEW_PAYMENT_RECEIVED");

        InviteTransaction inv = new InviteTransaction();
        inv.setInvite(b.encrypt(chat, me.getChatPkBase64()));
        process(put(b, me, inv));
        assertEquals(b.getMyAccountId(), so.getEventsSo().get(Transaction.TYPE_INVITE, chat).sender);
        sent(3, "NEW_INVITE_RECEIVED");
        // Each account's registration is fetched from the peer, but only the current account's own
        // one becomes an event.
        for (Cryptor c : new Cryptor[]{me, b}) // registrations: only mine is to me
            process(Transaction.parse(PeerClient.Instance().okGetAccount(c.getMyAccountId()).transaction));
        assertNotNull(so.getEventsSo().get(Transaction.TYPE_REGISTRATION, me.getMyAccountId()));
        CreateChatAccountTransaction cc = CreateChatAccountTransaction.createAndSign((byte) 2, chat);
        assertFalse(PeerClient.Instance().okPutTransaction(cc).hasError());
        // The local object is processed directly, so the group chat event is keyed by the chat
        // account's id, not by the phrase.
        process(cc);
        assertNotNull(so.getEventsSo().get(Transaction.TYPE_GROUP_CHAT, Cryptor.Instance(chat).getMyAccountId()));
        assertEquals(3, so.getEventsSo().getAll().size());

        HideMessageTransaction h = new HideMessageTransaction();
        h.referencedTransaction = in;
        put(b, me, h);
        assertTrue(so.getMsgsSo().get(in).hided);
        assertFalse(so.getMsgsSo().get(out).hided);
        // A hide from the current account with no reference set still has to hide the outgoing
        // message.
        put(me, b, new HideMessageTransaction());
        assertTrue(so.getMsgsSo().get(out).hided);

        // This transaction never reaches the peer and has no recipient or timestamp. As a contact
        // list it must pass without error, but signed again as a chat message it must raise
        // exactly one error and add no event.
        Transaction t = new Transaction();
        t.type = Transaction.TYPE_CONTACT_LIST;
        t.senderPublicKey = b.getAccountPk();
        b.signTransaction(t);
        process(t);
        assertEquals(0, errors);
        t.type = Transaction.TYPE_CHAT_MESSAGE;
        b.signTransaction(t);
        process(t);
        assertEquals(1, errors);
        assertEquals(3, so.getEventsSo().getAll().size());
        ChatApp.getApp().getMtBus().unregister(this);
    }
}
