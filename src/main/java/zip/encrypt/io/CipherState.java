/*
 * Plain holder of counter, strength, salt, verifier, cipher key and HMAC key.
 */
package zip.encrypt.io;

public class CipherState {
    protected int counter;
    protected int strength;
    protected byte[] salt;
    protected byte[] verifier;

    protected byte[] cipherKey;
    protected byte[] hmacKey;
}
