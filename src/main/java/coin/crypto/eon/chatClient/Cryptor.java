package coin.crypto.eon.chatClient;

import android.util.Base64;

import coin.crypto.eon.chatClient.objects.Transaction;
import coin.crypto.eon.utils.Tools;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Keys come from the secret phrase alone: the Ed25519 account key seed is SHA-256(phrase) and the
 * X25519 chat key seed is SHA-256 of that seed. Messages are encrypted with AES-256/GCM under
 * SHA-256 of the X25519 shared secret, written as Base64 (ChatConstants.base64Flags) of the
 * 12-byte nonce followed by the ciphertext and tag.
 */
public class Cryptor {

    private static final int NONCE_LEN = 12;
    private static final SecureRandom random = new SecureRandom();
    private static Cryptor instance;

    private Ed25519PrivateKeyParameters _accountKey;
    private X25519PrivateKeyParameters _chatKey;
    private byte[] _accountPk;
    private String _chatPkBase64;
    private long _accountIdLong;
    private String _accountId;

    public static Cryptor Instance() {
        if (instance == null) {
            instance = new Cryptor();
        }
        return instance;
    }

    /**
     * A separate, already initialized instance for another phrase, such as a group chat's.
     */
    public static Cryptor Instance(String secretPhrase) {
        Cryptor cryptor = new Cryptor();
        try {
            cryptor.init(secretPhrase);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return cryptor;
    }

    public void init(String secretPhrase) throws Exception {
        byte[] seed = MessageDigest.getInstance("SHA-256").digest(secretPhrase.getBytes("UTF-8"));
        _accountKey = new Ed25519PrivateKeyParameters(seed, 0);
        _chatKey = new X25519PrivateKeyParameters(MessageDigest.getInstance("SHA-256").digest(seed), 0);
        _accountPk = _accountKey.generatePublicKey().getEncoded();
        _chatPkBase64 = Base64.encodeToString(_chatKey.generatePublicKey().getEncoded(), ChatConstants.base64Flags);
        _accountIdLong = Tools.getId(_accountPk);
        _accountId = Tools.AccountIdEncode(_accountIdLong);
    }

    public boolean inited() {
        return _accountKey != null;
    }

    public void unInit() {
        _accountKey = null;
        _chatKey = null;
    }

    public String getMyAccountId() {
        return _accountId;
    }

    public long getMyAccountIdLong() {
        return _accountIdLong;
    }

    public byte[] getAccountPk() {
        return _accountPk;
    }

    public String getChatPkBase64() {
        return _chatPkBase64;
    }

    public byte[] signBytes(byte[] bytes) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, _accountKey);
        signer.update(bytes, 0, bytes.length);
        return signer.generateSignature();
    }

    /**
     * Signs getBytes() with the signature left out (written as zeros), as the id is computed.
     */
    public void signTransaction(Transaction tr) {
        tr.signature = null;
        tr.signature = signBytes(tr.getBytes());
    }

    public String encrypt(String text, String chatPkBase64) throws Exception {
        byte[] nonce = new byte[NONCE_LEN];
        random.nextBytes(nonce);
        byte[] input = text.getBytes("UTF-8");
        GCMModeCipher cipher = getCipher(true, chatPkBase64, nonce);
        byte[] output = Arrays.copyOf(nonce, NONCE_LEN + cipher.getOutputSize(input.length));
        int len = cipher.processBytes(input, 0, input.length, output, NONCE_LEN);
        cipher.doFinal(output, NONCE_LEN + len);
        return Base64.encodeToString(output, ChatConstants.base64Flags);
    }

    public String decrypt(String encrypted, String chatPkBase64) throws Exception {
        byte[] input = Base64.decode(encrypted, ChatConstants.base64Flags);
        GCMModeCipher cipher = getCipher(false, chatPkBase64, Arrays.copyOf(input, NONCE_LEN));
        byte[] output = new byte[cipher.getOutputSize(input.length - NONCE_LEN)];
        int len = cipher.processBytes(input, NONCE_LEN, input.length - NONCE_LEN, output, 0);
        len += cipher.doFinal(output, len);
        return new String(output, 0, len, "UTF-8");
    }

    /**
     * The shared secret is the same for both sides: my chat key with their public key equals
     * their chat key with mine.
     */
    private GCMModeCipher getCipher(boolean forEncryption, String chatPkBase64, byte[] nonce) throws Exception {
        byte[] secret = new byte[X25519PrivateKeyParameters.SECRET_SIZE];
        _chatKey.generateSecret(new X25519PublicKeyParameters(Base64.decode(chatPkBase64, ChatConstants.base64Flags), 0), secret, 0);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret);
        GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(forEncryption, new AEADParameters(new KeyParameter(key), 128, nonce));
        return cipher;
    }
}
