package com.orange.njumobile.utils;

import android.content.Context;

import com.orange.njumobile.application.NjuApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single shared instance that encrypts strings with AES-CBC and stores them as hex text in files,
 * guarding each file name with its own lock.
 */
@SuppressWarnings("boxing")
public class AdvancedCrypto {

    // Constants
    public static final int IV_LENGTH = 16;
    public static final int SALT_LENGTH = 20;
    public static final String PASSWORD_ENCRYPTED_FILE = "password";
    public static final String LOGIN_ENCRYPTED_FILE = "login";
    public static final String ENCRYPTED_FILE_EXT = ".enju";

    private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA512";
    private static final String RANDOM_ALGORITHM = "SHA1PRNG";
    private static final String PBE_ALGORITHM = "PBEWithSHA256And256BitAES-CBC-BC";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String SECRET_KEY_ALGORITHM = "AES";
    public static final int PBE_ITERATION_COUNT = 10000;
    public static final String PROVIDER = "BC";

    private static final String ENCRYPT_DIR = "njumobile_encrypt";
    private static AdvancedCrypto mInstance;
    private File mHostingDirEncrypt = null;
    private Context mContext;

    // Multi-thread synchronization behavior class members
    private static final Map<String, Object> SYNC_FLAGS = new HashMap<String, Object>();

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();    //$NON-NLS-1$

    private AdvancedCrypto(Context c) {
        mContext = c;
        createHostingDirectory();
    }

    /**
     * The first context passed is kept; later arguments are ignored once the instance exists.
     */
    public static AdvancedCrypto getInstance(Context c) {
        if (mInstance == null)
            mInstance = new AdvancedCrypto(c);
        return mInstance;
    }

    public File getHostingDir() {
        return mHostingDirEncrypt;
    }

    private void createHostingDirectory() {
        File rootDir = mContext.getFilesDir();
        mHostingDirEncrypt = new File(rootDir, ENCRYPT_DIR);
        // Creates only the last directory level; an existing directory is kept and the false
        // return is ignored.
        mHostingDirEncrypt.mkdir();
    }

    /**
     * One lock object per file name, so a read and a write of the same name never overlap while
     * different names run in parallel. Entries are never removed and the directory is not part of
     * the key.
     */
    private void EnsureSyncFlag(String key) {
        synchronized (SYNC_FLAGS) {
            if (!SYNC_FLAGS.containsKey(key))
                SYNC_FLAGS.put(key, new Object());
        }
    }

    /**
     * Encrypt text data into file
     *
     * @param data
     * @param fileName
     * @return 0 is OK; or error code
     */
    public int encryptToFile(String data, File hostingDirectory, String fileName) {
        // Returns LOCAL_STORAGE_ERROR for a null directory or any failure to encrypt or write;
        // otherwise NO_ERROR.
        int status = InternalErrorCodes.NO_ERROR;

        if (hostingDirectory == null) {
            status = InternalErrorCodes.LOCAL_STORAGE_ERROR;
            Log.w(this, "No path to save the file");
            return status;
        }

        EnsureSyncFlag(fileName);

        synchronized (SYNC_FLAGS.get(fileName)) {

            Log.v(this, "Saving to enc file: " + hostingDirectory.getPath() + "/" + fileName);

            FileOutputStream fos = null;
            File file = new File(hostingDirectory, fileName);
            try {
                // Encrypted first, so a failure leaves an existing file as it was.
                NjuApplication app = (NjuApplication) mContext.getApplicationContext();
                SecretKey sk = app.getGeneratedKey();
                String encryptedStr = this.encrypt(sk, data);
                fos = new FileOutputStream(file);
                if (!file.exists()) {
                    file.createNewFile();
                }
                // The text is pure hex without line breaks, which is what lets decryptFromFile
                // join lines without losing data.
                byte[] bytes = encryptedStr.getBytes("UTF-8");
                fos.write(bytes);
                fos.flush();
                Log.i(this, "Encrypted data size [b]: " + bytes.length);

            } catch (IOException e) {
                e.printStackTrace();
                Log.d(this, "App error", e);
                status = InternalErrorCodes.LOCAL_STORAGE_ERROR;
            } catch (Exception e) {
                e.printStackTrace();
                status = InternalErrorCodes.LOCAL_STORAGE_ERROR;
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return status;
    }

    /**
     * Decrypt file into text
     * @param fileName
     * @return
     */
    public String decryptFromFile(File hostingDirectory, String fileName) {
        // Stays null when the directory or file is missing or when reading or decrypting fails.
        String decryptedToken = null;

        if (hostingDirectory == null) {
            Log.w(this, "No path to load the file");
            return decryptedToken;
        }

        EnsureSyncFlag(fileName);

        synchronized (SYNC_FLAGS.get(fileName)) {
            File f = new File(hostingDirectory, fileName);
            if (!f.exists()) {
                return decryptedToken;
            }
            FileInputStream fis = null;
            BufferedReader reader = null;
            try {
                fis = new FileInputStream(f);
                reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                String input = sb.toString();
                NjuApplication app = (NjuApplication) mContext.getApplicationContext();
                SecretKey sk = app.getGeneratedKey();
                decryptedToken = decrypt(sk, input);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fis != null)
                        fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return decryptedToken;
    }

    /**
     * Encrypts the plain text
     * 
     * @param key
     *            The key used for encryption
     * @param plainText
     *            The plain text needs to be encrypted
     * @return Hex string of cipher content appended to IV hex string.
     * @throws Exception
     */
    public String encrypt(SecretKey key, String plainText) throws Exception {
        String cipherText = null;
        try {
            // A fresh random IV per call makes equal plain texts encrypt differently. Example: the
            // 16-byte IV gives 32 hex chars, and a 5-byte text padded to one 16-byte block gives
            // 32 more, so 64 in all.
            byte[] ivBytes = generateIv();
            String iv = bytesToHex(ivBytes);
            IvParameterSpec ivParams = new IvParameterSpec(ivBytes);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM,PROVIDER);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
            byte[] encryptedText = cipher.doFinal(plainText.getBytes("UTF-8"));
            cipherText = iv + bytesToHex(encryptedText);
        }
        catch (Exception e) {
            throw new Exception("Unable to encrypt", e);
        }
        return cipherText;
    }
 
    /**
     * Decrypts the cipher text
     * 
     * @param key
     *            The key used for decryption
     * @param cipherText
     *            The cipher text needs to be decrypted
     * @return Decrypted plain text
     * @throws Exception
     */
    public String decrypt(SecretKey key, String cipherText) throws Exception {
        String plainText = null;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM,PROVIDER);
            // The first IV_LENGTH * 2 = 32 characters are the IV written by encrypt; shorter input
            // fails and is rethrown as "Unable to decrypt".
            String ivHex = cipherText.substring(0, IV_LENGTH * 2);
            String cipherTextHex = cipherText.substring(IV_LENGTH * 2);
            IvParameterSpec ivParams = new IvParameterSpec(hexStringToByteArray(ivHex));
            cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
            byte[] decryptedText = cipher.doFinal(hexStringToByteArray(cipherTextHex));
            plainText = new String(decryptedText, "UTF-8");
        }
        catch (Exception e) {
            throw new Exception("Unable to decrypt", e);
        }
        return plainText;
    }
 
    /**
     * Gets the secret key to be used for encryption/decryption
     * 
     * @param password
     *            The password to generate secret key from
     * @param salt
     *            Salt to use to generate key
     * @return Secret key generated from password and salt
     * @throws Exception
     */
    public SecretKey getSecretKey(String password, String salt) throws Exception {
        SecretKey secretKey = null;
        try {
            // The salt string's characters are used directly as bytes, not hex-decoded, so the
            // same password and salt string always yield the same 256-bit key after 10000
            // iterations.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), this.stringToByteArray(salt), PBE_ITERATION_COUNT, 256);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(PBE_ALGORITHM, PROVIDER);
            SecretKey tmp = secretKeyFactory.generateSecret(pbeKeySpec);
            byte[] encodedKey = tmp.getEncoded();
            secretKey = new SecretKeySpec(encodedKey, SECRET_KEY_ALGORITHM);
        }
        catch(Exception e) {
            throw new Exception("Unable to get secret key", e);
        }
        return secretKey;
    }
 
    /**
     * Gets the hash to be stored for password
     * 
     * @param password
     *            The password to hash
     * @param salt
     *            Salt to use for hash
     * @return Hash of password
     * @throws Exception
     */
    public String getHash(String password, String salt) throws Exception {
        String hash;
        try {
            // PBKDF2 with HMAC SHA-512 over PBE_ITERATION_COUNT rounds, giving 64 bytes, i.e. 128
            // uppercase hex characters.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), this.stringToByteArray(salt), PBE_ITERATION_COUNT, 512);
            byte[] out = SecretKeyFactory.getInstance(HASH_ALGORITHM).generateSecret(spec).getEncoded();
            hash = bytesToHex(out);
        }
        catch (Exception e) {
            throw new Exception("Unable to get hash", e);
        }
        return hash;
    }
 
    /**
     * Generates a random salt for encryption/hash
     * 
     * @return The Hex string of salt
     * @throws Exception
     */
    public String generateSalt() throws Exception {
        String salt;
        try {
            SecureRandom random = SecureRandom.getInstance(RANDOM_ALGORITHM);
            // 20 random bytes become a 40-character hex salt.
            byte[] saltArr = new byte[SALT_LENGTH];
            random.nextBytes(saltArr);
            salt = bytesToHex(saltArr);
        }
        catch (Exception e) {
            throw new Exception("Unable to generate salt", e);
        }
        return salt;
    }
 
    /**
     * Generates random initialization vector(IV) for AES
     * 
     * @return byte array with the iv
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    private byte[] generateIv() throws NoSuchAlgorithmException, NoSuchProviderException {
        byte[] iv = new byte[IV_LENGTH];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        return iv;
    }
 
    /**
     * Converts bytes to hex-string
     * 
     * @param buffer
     * @return Hex-string representation of byte array
     */
    private String bytesToHex(byte[] buffer) {
        char[] hexChars = new char[buffer.length * 2];
        int value;
 
        for (int i = 0; i < buffer.length; i++) {
            // Masking with 0xFF turns negative bytes into 0..255 before indexing; byte -1 becomes
            // 255 and is written "FF".
            value = buffer[i] & 0xFF;
            hexChars[i * 2] = hexArray[value >>> 4];
            hexChars[i * 2 + 1] = hexArray[value & 0x0F];
        }
        return new String(hexChars);
    }
 
    /**
     * Converts hex-string to bytes
     * 
     * @param hexAsciiString
     * @return Byte array representation of the hex-string
     */
    private byte[] hexStringToByteArray(String hexAsciiString) {
        int len = hexAsciiString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of hex digits forms one byte, e.g. "0A" gives 0 * 16 + 10 = 10; the input
            // must have even length or the second charAt throws.
            data[i / 2] = (byte) ((Character.digit(hexAsciiString.charAt(i), 16) << 4) +
                                 Character.digit(hexAsciiString.charAt(i+1), 16));
        }
        return data;
    }
 
    /**
     * Converts a regular string to byte array. Intent to use to get bytes from salt
     * 
     * @param string
     *            String to get byte representation for
     * @return Byte array representation of string
     */
    public byte[] stringToByteArray(String string) {
        // Keeps only the low 8 bits of each char, e.g. 'A' becomes 65; ASCII input such as a hex
        // salt maps one to one.
        byte[] arr = new byte[string.length()];
        for (int i = 0; i < string.length(); i++) {
            arr[i] = (byte) string.charAt(i);
        }
        return arr;
    }
}
