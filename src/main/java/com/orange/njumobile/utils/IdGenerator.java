/*
 * Gives the app a stable identifier: a random UUID written once to a file in the internal files
 * directory and read back on every launch. getId is synchronized, so concurrent first calls cannot
 * both write the file. The value read is cached in a static field for the rest of the process.
 */
package com.orange.njumobile.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class IdGenerator {
    public static final String SECURE_KEY_FILE = "secure_file";
    public static final String INSTALLATION_FILE = "instalation_file";

    /**
     * Shared by every getId call whatever fileName is passed. After the first success, a call with
     * a different file name still returns the first value.
     */
    private static String mUniqueId = null;

    public synchronized static String getId(Context context, String fileName) {
        if (mUniqueId == null) {
            File installation = new File(context.getFilesDir(), fileName);
            try {
                // The file is written only when missing, so the same id survives restarts.
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                mUniqueId = readInstallationFile(installation);
            } catch (IOException e) {
                // The cause is dropped here and mUniqueId stays null, so the next call tries
                // again.
                throw new RuntimeException("Error while openning installation file");
            }
        }
        return mUniqueId;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = null;
        String result = null;
        try {
            try {
                f = new RandomAccessFile(installation, "r");
                // The array is sized to the whole file. A UUID string has 36 characters, so the
                // file normally holds 36 bytes.
                byte[] bytes = new byte[(int) installation.length()];
                f.readFully(bytes);
                // Decoding uses the platform default charset, matching getBytes in
                // writeInstallationFile.
                result = new String(bytes);
            } catch (IOException e) {
                throw new IOException(e);
            }
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    throw new IOException(e);
                }
            }
        }
        return result;
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = null;
        try {
            try {
                out = new FileOutputStream(installation);
                String id = UUID.randomUUID().toString();
                out.write(id.getBytes());
            } catch (IOException e) {
                throw new IOException();
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new IOException(e);
                }
            }
        }
    }
}
