package zip.encrypt.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

/**
 * Reads the raw (still compressed) data of the entries of a zip file, located through its central
 * directory.
 */
public class ZipEntrySource {
    private static final int LOCAL_HEADER_SIGNATURE = 0x04034b50;
    private static final int CENTRAL_HEADER_SIGNATURE = 0x02014b50;
    private static final int END_SIGNATURE = 0x06054b50;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final RandomAccessFile file;
    /** entry name -> {local header offset, compressed size} */
    private final Map<String, long[]> locations = new HashMap<>();
    private long remaining;

    public ZipEntrySource(String zipPath) throws IOException {
        file = new RandomAccessFile(zipPath, "r");
        try {
            readCentralDirectory();
        } catch (IOException e) {
            file.close();
            throw e;
        }
    }

    private void readCentralDirectory() throws IOException {
        // the end record is the last 22 bytes plus a comment of at most 65535
        long length = file.length();
        int tailLength = (int) Math.min(length, 22 + 65535);
        byte[] tail = new byte[tailLength];
        file.seek(length - tailLength);
        file.readFully(tail);
        int end = -1;
        for (int i = tailLength - 22; i >= 0; i--) {
            if (readInt(tail, i) == END_SIGNATURE) {
                end = i;
                break;
            }
        }
        if (end < 0)
            throw new ZipException("no end of central directory");
        int count = readShort(tail, end + 10);
        long cdSize = readInt(tail, end + 12) & 0xffffffffL;
        long cdOffset = readInt(tail, end + 16) & 0xffffffffL;

        byte[] cd = new byte[(int) cdSize];
        file.seek(cdOffset);
        file.readFully(cd);
        int pos = 0;
        for (int i = 0; i < count; i++) {
            if (readInt(cd, pos) != CENTRAL_HEADER_SIGNATURE)
                throw new ZipException("bad central directory entry " + i);
            long compressedSize = readInt(cd, pos + 20) & 0xffffffffL;
            int nameLength = readShort(cd, pos + 28);
            int extraLength = readShort(cd, pos + 30);
            int commentLength = readShort(cd, pos + 32);
            long localOffset = readInt(cd, pos + 42) & 0xffffffffL;
            // named as java.util.zip.ZipFile names its entries (UTF-8)
            String name = new String(cd, pos + 46, nameLength, UTF_8);
            locations.put(name, new long[]{localOffset, compressedSize});
            pos += 46 + nameLength + extraLength + commentLength;
        }
    }

    /**
     * Positions at the start of the entry's data; read then returns its compressed bytes. The
     * data descriptor (PK\7\8) that may follow the data is not part of them.
     */
    public void openEntry(ZipEntry entry) throws IOException {
        long[] location = locations.get(entry.getName());
        if (location == null)
            throw new ZipException("no entry " + entry.getName());
        byte[] header = new byte[30];
        file.seek(location[0]);
        file.readFully(header);
        if (readInt(header, 0) != LOCAL_HEADER_SIGNATURE)
            throw new ZipException("bad local header for " + entry.getName());
        int nameLength = readShort(header, 26);
        int extraLength = readShort(header, 28);
        file.seek(location[0] + 30 + nameLength + extraLength);
        remaining = location[1];
    }

    /**
     * Up to buf.length bytes of the open entry's data; -1 at its end.
     */
    public int read(byte[] buf) throws IOException {
        if (remaining <= 0)
            return -1;
        int n = file.read(buf, 0, (int) Math.min(buf.length, remaining));
        if (n < 0)
            throw new EOFException("zip data ends early");
        remaining -= n;
        return n;
    }

    public void close() throws IOException {
        file.close();
    }

    private static int readShort(byte[] b, int pos) {
        return (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8);
    }

    private static int readInt(byte[] b, int pos) {
        return (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8) | ((b[pos + 2] & 0xff) << 16) | ((b[pos + 3] & 0xff) << 24);
    }
}
