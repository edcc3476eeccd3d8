package zip.encrypt.io;

import java.util.Calendar;
import java.util.zip.ZipEntry;

/**
 * A zip entry as ZipOutput writes it: general purpose flags, header compression method, DOS time
 * and the offset of its local header.
 */
public class ZipEntryInfo extends ZipEntry {
    /** compression method 99 marks a WinZip AES entry */
    private static final int AES_METHOD = 99;

    private int flag;
    private boolean encrypted;
    private int offset;

    public ZipEntryInfo(String name) {
        super(name);
    }

    /**
     * WinZip AES-256, AE-2: CRC 0, flag bit 0 (encrypted), method 99 and the 0x9901 extra field
     * (vendor version 2, vendor id "AE", strength 3, the real compression method).
     */
    public void markEncrypted() {
        int realMethod = getMethod();
        setCrc(0);
        flag |= 1;
        encrypted = true;
        setExtra(new byte[]{
                0x01, (byte) 0x99,      // header id 0x9901
                7, 0,                   // data size
                2, 0,                   // vendor version AE-2
                'A', 'E',               // vendor id
                3,                      // AES-256
                (byte) (realMethod & 0xff), (byte) ((realMethod >>> 8) & 0xff)});
    }

    public int getFlag() {
        return flag;
    }

    /**
     * The method written in the headers: 99 once encrypted, else the entry's method.
     */
    public int getCompressionMethod() {
        return encrypted ? AES_METHOD : getMethod();
    }

    /**
     * The modification time in MS-DOS form (local time, 2-second steps, from 1980).
     */
    public long getDosTime() {
        Calendar c = Calendar.getInstance();
        long time = getTime();
        c.setTimeInMillis(time != -1 ? time : System.currentTimeMillis());
        int year = c.get(Calendar.YEAR);
        if (year < 1980)
            return (1L << 21) | (1L << 16);
        return ((long) (year - 1980) << 25)
                | ((long) (c.get(Calendar.MONTH) + 1) << 21)
                | ((long) c.get(Calendar.DAY_OF_MONTH) << 16)
                | ((long) c.get(Calendar.HOUR_OF_DAY) << 11)
                | ((long) c.get(Calendar.MINUTE) << 5)
                | (c.get(Calendar.SECOND) >> 1);
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
