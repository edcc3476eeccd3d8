package app.device;

import zip.encrypt.ZipEncrypter;
import zip.encrypt.io.AesCryptoProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips files into one WinZip AES-256 encrypted zip: a plain zip is written to a temp file first,
 * then each entry is encrypted into the destination.
 */
public class ZipCompressor {
    private final ArrayList<String> paths;
    private final String zipPath;
    private final String password;

    public ZipCompressor(ArrayList<String> paths, String zipPath, String password) {
        this.paths = paths;
        this.zipPath = zipPath;
        this.password = password;
    }

    /**
     * Each file goes in under its own name (a second file of the same name gets its parent
     * directory's name in front). Files that no longer exist are left out.
     */
    public void zipFiles() throws IOException {
        File destination = new File(zipPath);
        File plainZip = File.createTempFile("plain", ".zip", destination.getParentFile());
        try {
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(plainZip))) {
                Set<String> names = new HashSet<>();
                byte[] buf = new byte[8192];
                for (String path : paths) {
                    File file = new File(path);
                    if (!file.isFile())
                        continue;
                    String name = file.getName();
                    if (!names.add(name)) {
                        name = file.getParentFile().getName() + "_" + name;
                        if (!names.add(name))
                            continue;
                    }
                    out.putNextEntry(new ZipEntry(name));
                    try (InputStream in = new FileInputStream(file)) {
                        int n;
                        while ((n = in.read(buf)) != -1)
                            out.write(buf, 0, n);
                    }
                    out.closeEntry();
                }
            }
            ZipEncrypter.encrypt(plainZip, destination, password, new AesCryptoProvider());
        } finally {
            plainZip.delete();
        }
    }
}
