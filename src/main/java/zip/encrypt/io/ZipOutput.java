package zip.encrypt.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;

public class ZipOutput {
    private List<ZipEntryInfo> entries = new ArrayList<ZipEntryInfo>();
    protected OutputStream out;

    protected String comment;

    protected int offset;
    public ZipOutput(File destinationFile) throws FileNotFoundException {
        out = new FileOutputStream(destinationFile);
    }
    public void finish() throws IOException {
        int cdAddress = offset;

        // write central directory
        for (ZipEntryInfo e : entries) {
            writeCentralEntry(e);
        }

        int cdSize = offset;

        cdSize -= cdAddress;

        // write end of central directory record

        writeInt(101010256L);

    /*
     * disk numbers
     */
        writeShort(0);
        writeShort(0);

    /*
     * number of entries per disk
     */
        writeShort(entries.size());

    /*
     * total number of entries
     */
        writeShort(entries.size());

    /*
     * central directory size
     */
        writeInt(cdSize);

    /*
     * central directory start offset
     */
        writeInt(cdAddress);

    /*
     * ZIP file comment
     */
        byte[] content = comment != null ? comment.getBytes() : new byte[0];

        writeShort(content.length);

        if (content.length > 0) {
            writeBytes(content);
        }

        out.close();
    }

    public int getBytesWritten() {
        return offset;
    }
    public void putNextEntry(ZipEntryInfo info) throws IOException {
        entries.add(info);

        info.setOffset(offset);

    /*
     * local file header signature
     */
        writeInt(67324752L);

        writeLocalHeader(info);

        writeBytes(info.getName().getBytes("iso-8859-1"));

        writeExtra(info);
    }
    public void writeBytes(byte[] bytes) throws IOException {
        out.write(bytes);

        offset += bytes.length;
    }

    public void writeRange(byte[] bytes, int start, int size) throws IOException {
        out.write(bytes, start, size);

        offset += size;
    }
    protected void writeCentralEntry(ZipEntryInfo info) throws IOException {
    /*
     * central file header signature
     */
        writeInt(33639248L);

    /*
     * version made by
     */
        writeShort(20);

        writeLocalHeader(info);

    /*
     * file comment length
     */
        writeShort(0);

    /*
     * disk number start
     */
        writeShort(0);

    /*
     * internal file attributes
     */
        writeShort(0);

    /*
     * external file attributes
     */
        writeInt(0);

    /*
     * local header offset
     */
        writeInt(info.getOffset());

        writeBytes(info.getName().getBytes("iso-8859-1"));

        writeExtra(info);
    }
    protected void writeExtra(ZipEntry entry) throws IOException {
        byte[] content = entry.getExtra();

        if (content != null) {
            writeBytes(content);
        }
    }
    protected void writeLocalHeader(ZipEntryInfo info) throws IOException {
    /*
     * version needed to extract
     */
        writeShort(20);

    /*
     * general purpose bits
     */
        writeShort(info.getFlag());

    /*
     * compression method
     */
        writeShort(info.getCompressionMethod());

    /*
     * last modification time
     */
        writeInt(info.getDosTime());

    /*
     * CRC-32 checksum
     */
        writeInt(info.getCrc());

    /*
     * compressed size
     */
        writeInt((int) info.getCompressedSize());

    /*
     * size
     */
        writeInt((int) info.getSize());

    /*
     * file name length
     */
        writeShort(info.getName().length());

    /*
     * extra fields length
     */
        if (info.getExtra() != null) {
            writeShort(info.getExtra().length);
        } else {
            writeShort(0);
        }
    }

    /**
     * Helper method to write an intel int.
     *
     * @param value the int.
     * @throws java.io.IOException
     *             if the int couldn't be written.
     */
    public void writeInt(long value) throws IOException {
        out.write((int)(value >>> 0 & 255));
        out.write((int)(value >>> 8 & 255));
        out.write((int)(value >>> 16 & 255));
        out.write((int)(value >>> 24 & 255));
        offset += 4;
    }
    /**
     * Helper method to write an intel short.
     *
     * @param value the short.
     * @throws java.io.IOException
     *             if the short couldn't be written.
     */
    public void writeShort(int value) throws IOException {
        this.out.write(value >>> 0 & 255);
        this.out.write(value >>> 8 & 255);
        offset += 2;
    }
}
