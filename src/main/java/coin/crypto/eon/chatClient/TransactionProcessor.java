/*
 * Turns transactions saved or deleted by the sync layer into local payment, message and event
 * records. init registers the single instance on the app's AT bus, and unInit removes it.
 * onTransactionSaved records payments first, then drops transactions from blacklisted personal
 * contacts, then sends chat and event types to their handlers. The message and payment handlers
 * look up an existing row by transaction id: if one exists they only update its confirmation, and
 * if not they build, save and possibly announce a new one through an ordered broadcast kept inside
 * the app. Failures are reported as ErrorEvent on the MT bus.
 */
package coin.crypto.eon.chatClient;

import android.content.Intent;

import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.activities.Params;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.events.TransactionSavedEvent;
import coin.crypto.eon.chatClient.events.TransactionsDeletedEvent;
import coin.crypto.eon.chatClient.objects.Contact;
import coin.crypto.eon.chatClient.objects.CreateAccountTransaction;
import coin.crypto.eon.chatClient.objects.CreateChatAccountTransaction;
import coin.crypto.eon.chatClient.objects.Event;
import coin.crypto.eon.chatClient.objects.HideMessageTransaction;
import coin.crypto.eon.chatClient.objects.InviteTransaction;
import coin.crypto.eon.chatClient.objects.Message;
import coin.crypto.eon.chatClient.objects.MessageTransaction;
import coin.crypto.eon.chatClient.objects.Payment;
import coin.crypto.eon.chatClient.objects.Transaction;
import coin.crypto.eon.utils.Tools;

import com.squareup.otto.Subscribe;

public class TransactionProcessor {
    /**
     * Created on first call to Instance() and kept for the process; no lock guards creation.
     */
    private static TransactionProcessor instance = null;

    /**
     * Returns the shared processor; it receives no bus events until init is called.
     */
    public static TransactionProcessor Instance(){
        if (instance == null)
            instance = new TransactionProcessor();
        return instance;
    }

    private TransactionProcessor() {
    }

    /**
     * True between init and unInit, so registering or unregistering twice in a row is a no-op.
     */
    public boolean _inited;

    public void init(){
        if (!_inited) {
            ChatApp.getApp().getAtBus().register(this);
        }
        _inited = true;
    }

    public boolean inited() {
        return _inited;
    }

    public void unInit(){
        if (_inited) {
            ChatApp.getApp().getAtBus().unregister(this);
        }
        _inited = false;
    }




    /**
     * Any exception from a handler is caught below, so it never reaches the bus that delivered the
     * event.
     */
    @Subscribe
    public void onTransactionSaved(TransactionSavedEvent event){
        Transaction tr = event.getTr();

        try {
            // Payment types TYPE_PAYMENT, TYPE_PEER_FEE and TYPE_EMISSION are handled before the
            // black list check, so payments from blacklisted senders are still recorded.
            switch (tr.type){
                case Transaction.TYPE_PAYMENT:
                case Transaction.TYPE_PEER_FEE:
                case Transaction.TYPE_EMISSION:
                    processPayment(tr);
                    break;
                default:
                    break;
            }

            //fetching out of black list senders transactions
            Contact c = ContactsManager.Instance().get(Tools.AccountIdEncode(tr.getSender()));
            // Only personal contacts are filtered here. A blacklisted group chat contact still
            // passes, because processChatMessage checks the group chat's own flag by recipient.
            if (c != null && c.inBlackList && !c.isGroupChat)
                return;

            //fetching chat and event specific transactions
            switch (tr.type){
                case Transaction.TYPE_REGISTRATION: //Create account
                    processAccountRegistration(new CreateAccountTransaction(tr));
                    break;
                case Transaction.TYPE_CHAT_MESSAGE: //Message
                    processChatMessage(new MessageTransaction(tr));
                    break;
                case Transaction.TYPE_GROUP_CHAT: //Create group chat account
                    processGroupChatRegistration(new CreateChatAccountTransaction(tr));
                    break;
                case Transaction.TYPE_INVITE: //Groupchat invite
                    processGroupChatInvite(new InviteTransaction(tr));
                    break;
                case Transaction.TYPE_HIDE_MESSAGE: //HideMessage
                    hideChatMessage(new HideMessageTransaction(tr));
                    break;
                default:
                    break;
            }
        } catch (Exception exc){
            exc.printStackTrace();

            // The localized error text and the exception go to the MT bus, where activities such
            // as BaseActivity subclasses handle ErrorEvent.
            ChatApp.getApp().getMtBus().post(
                    new ErrorEvent(ChatApp.getApp().getString(R.string.Transaction_processing_error_occurred),exc));
        }
    }

    /**
     * Payments with the deleted ids are removed, but messages with those ids are kept and only
     * flagged as not confirmed.
     */
    @Subscribe
    public void onTransactionsDeleted(TransactionsDeletedEvent event){
        ChatApp.getApp().getStorageOps().getPaysSo().removeByIds(event.getTrIds());

        for (long trId : event.getTrIds())
            ChatApp.getApp().getStorageOps().getMsgsSo().updateConfirmed(trId, false);

    }


    /**
     * Stores a chat message once per transaction id, decrypting it only on first sight. Later
     * saves of the same transaction only sync the confirmed flag.
     */
    private void processChatMessage(MessageTransaction tr) throws Exception{
        String myAccountId = Cryptor.Instance().getMyAccountId();

        Message m = new Message();
        m.trId = tr.getId();
        m.type = tr.type;
        m.sender = Tools.AccountIdEncode(tr.getSender());
        m.recipient = Tools.AccountIdEncode(tr.recipient);
        m.timestamp = tr.timestamp;
        // Only CONF_STATE_CONFIRMED counts as confirmed.
        m.confirmed = tr.confirmationState == Transaction.CONF_STATE_CONFIRMED;

        // For a known message the content is never decrypted again; only a change in the confirmed
        // flag is written.
        Message mExists = ChatApp.getApp().getStorageOps().getMsgsSo().get(m.trId);

        if (mExists != null) {
            if (mExists.confirmed != m.confirmed)
                ChatApp.getApp().getStorageOps().getMsgsSo().updateConfirmed(m.trId, m.confirmed);

        } else {
            String encryptedMsg = tr.getMessage();

            String interlocutor;
            Cryptor cryptor;


            //2 cases possible here, group chat or regular message
            Contact cChat = ContactsManager.Instance().getGroupChat(m.recipient);

            // In a group chat, decryption uses a Cryptor built from the chat's secret phrase, and
            // the sender's chat public key is looked up.
            if (cChat != null) {
                if (cChat.inBlackList)
                    return;
                interlocutor = m.sender;
                cryptor = Cryptor.Instance(cChat.secretPhrase);
            } else if (m.sender.equalsIgnoreCase(myAccountId) && !m.recipient.equalsIgnoreCase(myAccountId)) {
                interlocutor = m.recipient;
                cryptor = Cryptor.Instance();
            } else if (m.recipient.equalsIgnoreCase(myAccountId)) {
                interlocutor = m.sender;
                cryptor = Cryptor.Instance();
            } else
                return;


            //2 cases are handled here, incoming message and our own outgoing messages
            m.viewed = m.sender.equalsIgnoreCase(myAccountId);

            // Group messages are filed under the group chat account, and direct ones under the
            // other party. The id is turned back into its numeric form with AccountIdDecode.
            m.talkId = Tools.AccountIdDecode(cChat != null ? cChat.accId : interlocutor);

            String interlocutorChatPk = null;
            // If the key lookup fails, the message is not stored. The rethrown exception names the
            // interlocutor and is caught in onTransactionSaved.
            try {
                interlocutorChatPk = ContactsManager.Instance().getChatPublicKey(interlocutor);
            } catch (Exception exc) {
                exc.printStackTrace();
                throw new Exception("Unable to get chatPublicKey for " + interlocutor + ": " + exc.getMessage());
            }

            // A decryption failure does not stop the save: the message is stored with the error
            // text as its content, and an ErrorEvent is posted as well.
            try {
                m.content = cryptor.decrypt(encryptedMsg, interlocutorChatPk);
            } catch (Exception exc) {
                exc.printStackTrace();
                m.content = "decryption error: " + exc.getMessage();
                ChatApp.getApp().getMtBus().post(
                        new ErrorEvent(ChatApp.getApp().getString(R.string.Message_decryption_error_occurred),exc));
            }

            ChatApp.getApp().getStorageOps().getMsgsSo().save(m);

            // Only messages not sent by me trigger the new-message broadcast.
            if (!m.viewed) {
                Intent intent = new Intent(ChatConstants.ACTION_NEW_MESSAGE_RECEIVED);
                intent.putExtra(Params.MESSAGE_ID, m.trId);
                intent.putExtra(Params.INTERLOCUTOR_ACCOUNT_ID, Tools.AccountIdEncode(m.talkId));
                // Kept inside this app, so no other app can read or abort it.
                intent.setPackage(ChatApp.getApp().getPackageName());
                // The broadcast is ordered, so the priority-1 receiver from
                // BaseActivity.brNewMessageRegister can abort it while a chat screen is in front.
                ChatApp.getApp().sendOrderedBroadcast(intent, null);
            }
        }
    }

    /**
     * A nonzero referencedTransaction clears the content of that message by id. Zero means no
     * reference, so the message is matched by sender, recipient and timestamp instead.
     */
    private void hideChatMessage(Transaction tr) throws Exception{
        if (tr.referencedTransaction != 0)
            ChatApp.getApp().getStorageOps().getMsgsSo().removeContent(tr.referencedTransaction);
        else
            ChatApp.getApp().getStorageOps().getMsgsSo().removeContent(
                        Tools.AccountIdEncode(tr.getSender()), Tools.AccountIdEncode(tr.recipient), tr.timestamp);
    }

    private void processGroupChatInvite(InviteTransaction tr) throws Exception{
        // Invites addressed to another account are ignored; the check compares numeric ids.
        if (tr.recipient != Cryptor.Instance().getMyAccountIdLong())
            return;

        //decryption
        String chatPublicKey = ContactsManager.Instance().getChatPublicKey(Tools.AccountIdEncode(tr.getSender()));
        // The invite payload is the group chat's secret phrase, decrypted with my key and the
        // sender's chat public key.
        String groupchatSecretPhrase = Cryptor.Instance().decrypt(tr.getInvite(), chatPublicKey);

        Event event = new Event(tr);
        event.data = groupchatSecretPhrase;
        // saveEvent deduplicates by type and data, so a second invite with the same secret phrase
        // is not stored again and is not announced.
        boolean saved = saveEvent(event);


        // The announcement is also skipped for my own invites, and when a contact already exists
        // for the group chat account derived from the secret phrase.
        if (saved && !event.sender.equalsIgnoreCase(Cryptor.Instance().getMyAccountId()) &&
                ContactsManager.Instance().get(Cryptor.Instance(groupchatSecretPhrase).getMyAccountId()) == null){
            Intent intent = new Intent(ChatConstants.ACTION_NEW_INVITE_RECEIVED);
            intent.putExtra(Params.EVENT_ID, event.trId);
            intent.setPackage(ChatApp.getApp().getPackageName());
            ChatApp.getApp().sendOrderedBroadcast(intent, null);
        }
    }


    /**
     * Data is the sender id, so at most one registration event is stored per sender.
     */
    private void processAccountRegistration(CreateAccountTransaction tr){
        if (tr.recipient != Cryptor.Instance().getMyAccountIdLong())
            return;

        Event event = new Event(tr);
        event.data = event.sender;

        saveEvent(event);
    }

    private void processGroupChatRegistration(CreateChatAccountTransaction tr){
        if (tr.recipient != Cryptor.Instance().getMyAccountIdLong())
            return;

        Event event = new Event(tr);
        event.data = event.sender;

        saveEvent(event);
    }

    /**
     * Returns true only when nothing with the same type and data was stored yet. An existing event
     * is left untouched even if its trId differs.
     */
    private boolean saveEvent(Event event){
        boolean isNew = false;

        Event oldEvent = ChatApp.getApp().getStorageOps().getEventsSo().get(event.type, event.data);

        if (oldEvent == null) {
            ChatApp.getApp().getStorageOps().getEventsSo().save(event);
            isNew = true;
        }

        return isNew;
    }

    /**
     * Keeps one payment row per transaction id and refreshes only its confirmation state on later
     * saves.
     */
    private void processPayment(Transaction tr) {
        // Blocks hold everyone's payments; only those from or to my account are mine.
        if (tr.recipient != Cryptor.Instance().getMyAccountIdLong() && tr.getSender() != Cryptor.Instance().getMyAccountIdLong())
            return;

        long trId = tr.getId();

        Payment pExists = ChatApp.getApp().getStorageOps().getPaysSo().get(trId);

        if (pExists != null) {
            if (pExists.confirmationState != tr.confirmationState)
                ChatApp.getApp().getStorageOps().getPaysSo().updateConfState(trId, tr.confirmationState);

        } else {
            long sender = tr.getSender();
            boolean debit = tr.recipient == Cryptor.Instance().getMyAccountIdLong();
            long contragent = debit ? sender : tr.recipient;

            Payment p = new Payment();
            p.trId = trId;
            p.type = tr.type;
            p.contragent = Tools.AccountIdEncode(contragent);
            p.amount = (debit ? 1 : -1) * tr.amount;
            p.fee = tr.fee;
            p.timestamp = tr.timestamp;
            p.confirmationState = tr.confirmationState;
            p.viewed = sender == Cryptor.Instance().getMyAccountIdLong() && p.type == Transaction.TYPE_PAYMENT; //own outgoing TYPE_PAYMENT payments count as viewed


            ChatApp.getApp().getStorageOps().getPaysSo().save(p);


            // Incoming payments, and fee or emission entries, are announced through an ordered
            // broadcast that BaseActivity.brNewPaymentRegister can abort.
            if (!p.viewed) {
                Intent intent = new Intent(ChatConstants.ACTION_NEW_PAYMENT_RECEIVED);
                intent.putExtra(Params.PAYMENT_ID, p.trId);
                intent.setPackage(ChatApp.getApp().getPackageName());
                ChatApp.getApp().sendOrderedBroadcast(intent, null);
            }
        }
    }
}
