/*
 * Supplies the salt, password verifier, buffer encryption and final authentication bytes that
 * ZipEncrypter writes for each entry.
 */
package zip.encrypt.io;

public interface CryptoProvider {

    void log(String password, int mode);

    byte[] getSalt();

    byte[] getPasswordVerifier();

    byte[] getFinalAuthentication();

    void encrypt(byte[] buf, int olen);
}
