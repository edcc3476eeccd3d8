/*
 * Copies each entry of an existing zip archive into a new archive with its entries marked
 * encrypted, taking the salt, password verifier, data encryption and trailing authentication bytes
 * from a CryptoProvider. writeZip opens the source, writeEntries feeds each entry through one
 * shared ZipEntrySource, and writeEntry writes the header, salt, verifier, encrypted data and
 * authentication in that order. close must come last, because it writes the central directory and
 * closes the file; encrypt calls it in a finally block.
 */
package zip.encrypt;

import zip.encrypt.io.CryptoProvider;
import zip.encrypt.io.ZipEntryInfo;
import zip.encrypt.io.ZipEntrySource;
import zip.encrypt.io.ZipOutput;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipEncrypter {
    private static final Logger logger = Logger.getLogger(ZipEncrypter.class.getName());

    protected ZipOutput output;

    protected CryptoProvider provider;
    /**
     * Opens the destination file at once, so it is created or truncated before any entry is
     * written.
     */
    public ZipEncrypter(File destinationFile, CryptoProvider provider)
            throws FileNotFoundException {

        output = new ZipOutput(destinationFile);
        this.provider = provider;
    }

    public static void encrypt(File zipFile, File outFile, String password, CryptoProvider provider)
            throws IOException {
        ZipEncrypter enc = new ZipEncrypter(outFile, provider);
        try {
            enc.writeZip(zipFile, password);
        } finally {
            enc.close();
        }
    }

    protected void writeEntry(ZipEntry entry, ZipEntrySource source, String password)
            throws IOException {
        // Called once per entry, before the salt or verifier is read from the provider.
        provider.log(password, 256);

        // output local header
        ZipEntryInfo info = new ZipEntryInfo(entry.getName());
        info.setMethod(entry.getMethod());
        info.setSize(entry.getSize());
        // Set before putNextEntry because the header carries this size, so a source compressed
        // size of 1000 is recorded as 1028.
        info.setCompressedSize(entry.getCompressedSize() + 28L);
        info.setTime(entry.getTime());
        info.markEncrypted();

        output.putNextEntry(info);

        // write salt and password verifier
        output.writeBytes(provider.getSalt());
        output.writeBytes(provider.getPasswordVerifier());

        // write data section
        byte[] buf = new byte[1024];

        int olen = source.read(buf);

        // Only the olen bytes just read are encrypted and written, so a short last read of 300
        // bytes writes 300 bytes, not 1024.
        while (olen != -1) {
            provider.encrypt(buf, olen);
            output.writeRange(buf, 0, olen);
            olen = source.read(buf);
        }
        byte[] finalAuthentication = provider.getFinalAuthentication();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("finalAuthentication=" + Arrays.toString(finalAuthentication) + " at pos=" + output.getBytesWritten());
        }
        output.writeBytes(finalAuthentication);
    }

    protected void writeEntries(ZipFile source, String password) throws IOException {
        ZipEntrySource entries = new ZipEntrySource(source.getName());
        try {
            for (Enumeration<? extends ZipEntry> e = source.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                entries.openEntry(entry);
                writeEntry(entry, entries, password);
            }
        } finally {
            entries.close();
        }
    }

    public void writeZip(File zipFile, String password) throws IOException {
        ZipFile zf = new ZipFile(zipFile);
        try {

            writeEntries(zf, password);

        } finally {
            zf.close();
        }
    }

    public void close() throws IOException {
        output.finish();
    }
}
