/*
 * Keeps the user's contacts in memory, keyed by account id, and mirrors them to the per-account
 * key-value store and to the external service as a JSON array encrypted with the user's own chat
 * public key. load reads the local copy first and falls back to the service only when that copy
 * yields no contacts. Each add or remove updates the map under a shared lock, then saves
 * asynchronously and posts list-changed events on the main-thread bus. It also caches each
 * account's chat public key, taken from the user's own keys, a group chat's secret phrase or the
 * account's creating transaction.
 */
package coin.crypto.eon.chatClient;

import android.os.AsyncTask;
import android.text.TextUtils;

import coin.crypto.eon.chatClient.events.ContactAddedEvent;
import coin.crypto.eon.chatClient.events.ContactListChangedEvent;
import coin.crypto.eon.chatClient.events.ContactRemovedEvent;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.objects.Contact;
import coin.crypto.eon.chatClient.objects.CreateAccountTransaction;
import coin.crypto.eon.chatClient.objects.Transaction;
import coin.crypto.eon.exceptions.ExternalServiceException;
import coin.crypto.eon.peerClient.ExternalService;
import coin.crypto.eon.peerClient.PeerClient;
import coin.crypto.eon.peerClient.responses.ExternalServiceResponse;
import coin.crypto.eon.peerClient.responses.GetAccountResponse;
import coin.crypto.eon.peerClient.responses.PeerResponse;
import coin.crypto.eon.utils.Tools;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsManager {

    private static ContactsManager instance;
    /**
     * Static lock guarding every access to _map; load also clears _pkMap under it.
     */
    private static final Object lock = new Object();
    private static final String contactsDbKey = "contacts";
    /**
     * Maps account id to contact, including blacklisted contacts.
     */
    private final HashMap<String, Contact> _map;
    /**
     * Maps account id to Base64 chat public key, filled on demand by getChatPublicKey.
     */
    private final HashMap<String, String> _pkMap;

    private ContactsManager() {
        _map = new HashMap<String, Contact>();
        _pkMap = new HashMap<String, String>();
    }

    public static ContactsManager Instance() {
        if (instance == null) {
            instance = new ContactsManager();
        }
        return instance;
    }

    /**
     * Requires initialized storage and crypto state. Both maps are cleared first, so contacts and
     * cached keys from a previous account are dropped.
     */
    public void load() throws Exception {
        synchronized (lock) {
            _pkMap.clear();
            String contactsEncrypted = ChatApp.getApp().getStorageOps().getKvSo().getValue(contactsDbKey);
            _map.clear();
            if (!TextUtils.isEmpty(contactsEncrypted)) {
                parseContactsEncrypted(contactsEncrypted);
            }

            // Falls back when the local value was blank or decoded to no contacts; the fetched
            // list is not written back to local storage here.
            if (_map.size() == 0) {
                ExternalServiceResponse esr;
                try {
                    esr = ExternalService.Instance().okGetContacts();
                } catch (Exception exc) {
                    // Both failure paths throw ExternalServiceException with the localized message
                    // plus the cause, leaving the map empty.
                    throw new ExternalServiceException(ChatApp.getApp().getString(R.string.Unable_to_load_contact_list_from_External_Service) + "\n" + exc.getMessage());
                }

                if (esr.hasError()) {
                    throw new ExternalServiceException(ChatApp.getApp().getString(R.string.Unable_to_load_contact_list_from_External_Service) + "\n" + esr.getErrorMessage("okGetContacts"));
                }

                if (!TextUtils.isEmpty(esr.data)) {
                    parseContactsEncrypted(esr.data);
                }
            }

            // Posted even when no contacts were found.
            ChatApp.getApp().getMtBus().post(new ContactListChangedEvent());
        }
    }

    /**
     * Decrypts with the user's own chat public key and adds each parsed contact without clearing
     * the map. A later entry with the same accId replaces an earlier one, and a null JSON result
     * adds nothing.
     */
    private void parseContactsEncrypted(String contactsEncrypted) throws Exception {
        String myChatPkBase64 = Cryptor.Instance().getChatPkBase64();
        String contactsString = Cryptor.Instance().decrypt(contactsEncrypted, myChatPkBase64);
        Gson gson = new Gson();
        Contact[] contacts = gson.fromJson(contactsString, Contact[].class);
        if (contacts != null) {
            for (Contact c : contacts) {
                _map.put(c.accId, c);
            }
        }
    }

    /**
     * Each listing method returns a new list built under the lock, but the Contact objects in it
     * are the same ones held in the map.
     */
    public ArrayList<Contact> all() {
        synchronized (lock) {
            ArrayList<Contact> ret = new ArrayList<Contact>();
            for (Contact c : _map.values()) {
                if(!c.inBlackList) {
                    ret.add(c);
                }
            }
            return ret;
        }
    }

    public ArrayList<Contact> allPersons() {
        synchronized (lock) {
            ArrayList<Contact> ret = new ArrayList<Contact>();
            for (Contact c : _map.values()) {
                if (!c.isGroupChat && !c.inBlackList) {
                    ret.add(c);
                }
            }
            return ret;
        }
    }

    public ArrayList<Contact> allGroupChats() {
        synchronized (lock) {
            ArrayList<Contact> ret = new ArrayList<Contact>();
            for (Contact c : _map.values()) {
                if (c.isGroupChat && !c.inBlackList) {
                    ret.add(c);
                }
            }
            return ret;
        }
    }

    public ArrayList<Contact> allInBlackList() {
        synchronized (lock) {
            ArrayList<Contact> ret = new ArrayList<Contact>();
            for (Contact c : _map.values()) {
                if (c.inBlackList) {
                    ret.add(c);
                }
            }
            return ret;
        }
    }

    /**
     * Puts the user's own account id first, then each non-blacklisted group chat in HashMap
     * iteration order, for example [me, chatA, chatB].
     */
    public String[] getMyAccIds(){
        ArrayList<Contact> gcs = allGroupChats();
        ArrayList<String> accIds = new ArrayList<>();
        accIds.add(Cryptor.Instance().getMyAccountId());
        for(Contact gc : gcs){
            accIds.add(gc.accId);
        }
        return accIds.toArray(new String[accIds.size()]);
    }

    /**
     * Null is ignored, and a contact with an existing accId replaces the old entry. The
     * list-changed event is posted at once, while ContactAddedEvent follows only after the local
     * save succeeds.
     */
    public void add(Contact c) {
        if (c != null) {
            synchronized (lock) {
                _map.put(c.accId, c);
                saveContactListAsync(new ContactAddedEvent(c));
                ChatApp.getApp().getMtBus().post(new ContactListChangedEvent());
            }
        }
    }

    public Contact get(String accountId) {
        synchronized (lock) {
            return _map.get(accountId);
        }
    }

    /**
     * Returns null for unknown accounts and for persons; blacklisted group chats are still
     * returned.
     */
    public Contact getGroupChat(String accId) {
        Contact c = get(accId);
        if (c == null || !c.isGroupChat) {
            c = null;
        }
        return c;
    }

    /**
     * Runs three background tasks. The first takes a snapshot of the list and encrypts it; only if
     * that succeeds does its main-thread callback start a local save, which posts the given event
     * or an error, and an upload to the external service, which posts only errors. If encryption
     * fails, an error is posted, both saves are skipped and the given event is never posted.
     */
    private void saveContactListAsync(final Object event) {
        AsyncTask<Void, Void, Exception> as = new AsyncTask<Void, Void, Exception>() {

            // Set in the first task and read by both follow-up tasks, which start only after it
            // has been assigned.
            public String _contactsEncrypted;

            protected Exception doInBackground(Void... params) {
                Exception exc = null;
                try {
                    // The map is copied when this task runs, so changes made between the call and
                    // this point are included. The copy holds the lock that guards every change.
                    ArrayList<Contact> contacts;
                    synchronized (lock) {
                        contacts = new ArrayList<>(_map.values());
                    }
                    _contactsEncrypted = getContactsEncrypted(contacts);
                } catch (Exception e) {
                    exc = e;
                    e.printStackTrace();
                }
                return exc;
            }

            protected void onPostExecute(Exception exc) {
                if (exc == null) {
                    AsyncTask<Void, Void, Exception> as = new AsyncTask<Void, Void, Exception>() {
                        protected Exception doInBackground(Void... params) {
                            Exception exc = null;
                            try {
                                ChatApp.getApp().getStorageOps().getKvSo().setValue(contactsDbKey, _contactsEncrypted);
                            } catch (Exception e) {
                                exc = e;
                                e.printStackTrace();
                            }
                            return exc;
                        }

                        protected void onPostExecute(Exception exc) {
                            if (exc != null) {
                                ChatApp.getApp().getMtBus().post(new ErrorEvent(ChatApp.getApp().getString(R.string.Unable_to_save_contact_list), exc));
                            } else {
                                ChatApp.getApp().getMtBus().post(event);
                            }
                        }
                    };
                    as.execute();
                    AsyncTask<Void, Void, Exception> as1 = new AsyncTask<Void, Void, Exception>() {

                        protected Exception doInBackground(Void... params) {
                            Exception e1 = null;
                            try {
                                PeerResponse r = ExternalService.Instance().okSetContacts(_contactsEncrypted);
                                if (r.hasError()) {
                                    throw new ExternalServiceException(r.getErrorMessage("okSetContacts"));
                                }
                            } catch (Exception e) {
                                e1 = e;
                                e.printStackTrace();
                            }
                            return e1;
                        }

                        protected void onPostExecute(Exception exc) {
                            if (exc != null) {
                                ChatApp.getApp().getMtBus().post(new ErrorEvent(ChatApp.getApp().getString(R.string.Unable_to_save_contact_list_on_External_Service), exc));
                            }
                        }
                    };
                    as1.execute();

                } else {
                    ChatApp.getApp().getMtBus().post(new ErrorEvent(ChatApp.getApp().getString(R.string.Unable_to_save_contact_list), exc));
                }
            }
        };
        as.execute();
    }

    /**
     * Serializes the given list to JSON and encrypts it with the user's own chat public key, the
     * reverse of parseContactsEncrypted.
     */
    private String getContactsEncrypted(ArrayList<Contact> contacts) throws Exception {
        String myChatPkBase64 = Cryptor.Instance().getChatPkBase64();
        Gson gson = new Gson();
        String contactsString = gson.toJson(contacts);
        return Cryptor.Instance().encrypt(contactsString, myChatPkBase64);
    }

    /**
     * Removes by accId, and null is ignored. Events follow the same pattern as add, with
     * ContactRemovedEvent posted after a successful local save.
     */
    public void remove(Contact c) {
        if (c != null) {
            synchronized (lock) {
                _map.remove(c.accId);
                saveContactListAsync(new ContactRemovedEvent(c));
                ChatApp.getApp().getMtBus().post(new ContactListChangedEvent());
            }
        }
    }

    /**
     * A cache hit returns at once without checking the id again. On a miss the id format is
     * checked, then the key comes from the user's own crypto state, from a group chat's stored
     * secret phrase, or from the account record fetched from the peer, whose creating transaction
     * carries the key. The result stays cached until the next load.
     */
    public String getChatPublicKey(String accountId) throws Exception {
        if (accountId == null) {
            throw new NullPointerException("accountId should be not null");
        }
        String pk;
        if (_pkMap.containsKey(accountId)) {
            pk = _pkMap.get(accountId);
        } else {
            try {
                Tools.AccountIdDecode(accountId);
            } catch (Exception e) {
                throw new Exception("Bad format: accountId");
            }

            // The match with the user's own id ignores case, but the cache is keyed by the exact
            // string given.
            if (accountId.equalsIgnoreCase(Cryptor.Instance().getMyAccountId())) {
                pk = Cryptor.Instance().getChatPkBase64();
            } else {
                Contact c = ContactsManager.Instance().get(accountId);
                if (c != null && c.isGroupChat) {
                    pk = Cryptor.Instance(c.secretPhrase).getChatPkBase64();
                } else {
                    GetAccountResponse r = PeerClient.Instance().okGetAccount(accountId);
                    if (r.hasError()) {
                        throw new Exception(r.getErrorMessage("okGetAccount"));
                    }
                    Transaction tr = Transaction.parse(r.transaction);
                    CreateAccountTransaction createAccTr = new CreateAccountTransaction(tr);
                    pk = createAccTr.getChatPublicKey();
                }
            }
            _pkMap.put(accountId, pk);
        }
        return pk;
    }
}
