package zip.encrypt.io;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * WinZip AES encryption (AE-2) of one entry at a time. log(password, bits) starts an entry: a new
 * random salt, keys by PBKDF2-HMAC-SHA1 (1000 iterations), then encrypt runs AES in CTR mode with
 * a little-endian block counter from 1 and an HMAC-SHA1 over the encrypted bytes, of which the
 * first 10 bytes are the entry's authentication code.
 */
public class AesCryptoProvider extends CipherState implements CryptoProvider {
    private static final int ITERATIONS = 1000;
    private static final int VERIFIER_LENGTH = 2;
    private static final int AUTHENTICATION_LENGTH = 10;
    private static final int BLOCK = 16;

    private final SecureRandom random = new SecureRandom();
    private Cipher aes;
    private Mac mac;
    private final byte[] counterBlock = new byte[BLOCK];
    private final byte[] keyStream = new byte[BLOCK];
    private int keyStreamPos = BLOCK;

    /**
     * Starts a new entry for a key of mode bits (128, 192 or 256; salt of 8, 12 or 16 bytes).
     */
    @Override
    public void log(String password, int mode) {
        int keyLength = mode / 8;
        strength = mode / 64 - 1;
        salt = new byte[mode / 16];
        random.nextBytes(salt);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS,
                    (2 * keyLength + VERIFIER_LENGTH) * 8);
            byte[] derived = factory.generateSecret(spec).getEncoded();
            spec.clearPassword();
            cipherKey = Arrays.copyOfRange(derived, 0, keyLength);
            hmacKey = Arrays.copyOfRange(derived, keyLength, 2 * keyLength);
            verifier = Arrays.copyOfRange(derived, 2 * keyLength, 2 * keyLength + VERIFIER_LENGTH);

            aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cipherKey, "AES"));
            mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(hmacKey, "HmacSHA1"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES zip encryption not available", e);
        }
        counter = 0;
        keyStreamPos = BLOCK;
    }

    @Override
    public byte[] getSalt() {
        return salt;
    }

    @Override
    public byte[] getPasswordVerifier() {
        return verifier;
    }

    /**
     * Encrypts buf[0..olen) in place and adds the result to the HMAC.
     */
    @Override
    public void encrypt(byte[] buf, int olen) {
        for (int i = 0; i < olen; i++) {
            if (keyStreamPos == BLOCK)
                nextKeyStreamBlock();
            buf[i] ^= keyStream[keyStreamPos++];
        }
        mac.update(buf, 0, olen);
    }

    private void nextKeyStreamBlock() {
        counter++;
        Arrays.fill(counterBlock, (byte) 0);
        for (int i = 0; i < 4; i++)
            counterBlock[i] = (byte) (counter >>> (8 * i));
        try {
            aes.doFinal(counterBlock, 0, BLOCK, keyStream, 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        keyStreamPos = 0;
    }

    /**
     * The first 10 bytes of the HMAC-SHA1 over all encrypted bytes of the entry.
     */
    @Override
    public byte[] getFinalAuthentication() {
        return Arrays.copyOf(mac.doFinal(), AUTHENTICATION_LENGTH);
    }
}
