/*
 * Stores string values encrypted with AES in CBC mode with PKCS5 padding on top of SharedPrefs, in
 * the same file as the plain entries. The key is the SHA-256 digest of a secret string, either
 * passed in or taken as the base64 form of the application's generated key. Save encrypts through
 * PutInternal and Load reads back through Decrypt. Both reinitialise the shared cipher objects for
 * each value, so calls on one instance must not overlap. Key names are stored as given, because
 * the key-encryption flag is fixed to false.
 */
package com.orange.njumobile.utils;

import android.content.Context;
import android.util.Base64;

import com.orange.njumobile.application.NjuApplication;
import com.orange.njumobile.exception.NjuException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePrefs {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String SECRET_KEY_HASH_TRANSFORMATION = "SHA-256";
	private static final String INSECURE_DEFAULT_SECRET_KEY =
            "SECURE_PREFS_SECRET_KEY_PLACEHOLDER";
    private static final String KEY_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String CHARSET = "UTF-8";

	/**
	 * Encrypt and decrypt ciphers; each is reinitialised with a per-value IV before use, so its
	 * state holds only within one call.
	 */
	private final Cipher mWriter;
	private final Cipher mReader;
	/**
	 * Cipher for key names, used by ToKey only when mEncryptKeys is true.
	 */
	private final Cipher mKeyWriter;

	/**
	 * The 32-byte SHA-256 digest of the secret, so AES runs with a 256-bit key.
	 */
	private SecretKeySpec mSecretKey;
	private final SharedPrefs mPreferences;
	private final boolean mEncryptKeys;

	public SecurePrefs(final Context context) throws SecurePreferencesException, NjuException {
		// The app's own key, made per installation, so the binary alone decrypts nothing.
		this(context, Base64.encodeToString(((NjuApplication) context.getApplicationContext())
				.getGeneratedKey().getEncoded(), Base64.NO_WRAP));
	}
	/**
	 * Any crypto setup failure is rethrown as the unchecked SecurePreferencesException; a null
	 * context makes SharedPrefs throw NjuException.
	 */
	public SecurePrefs(final Context context, String secureKey) throws SecurePreferencesException, NjuException {
		try {
			mWriter = Cipher.getInstance(TRANSFORMATION);
			mReader = Cipher.getInstance(TRANSFORMATION);
			mKeyWriter = Cipher.getInstance(KEY_TRANSFORMATION);
            InitCiphers(secureKey);
            mPreferences = new SharedPrefs(context);
            mEncryptKeys = false;
        } catch (GeneralSecurityException e) {
			throw new SecurePreferencesException(e);
		} catch (UnsupportedEncodingException e) {
			throw new SecurePreferencesException(e);
		}
	}

	/**
	 * Runs one complete encrypt or decrypt pass; padding or key errors become
	 * SecurePreferencesException.
	 */
	private static byte[] Convert(final Cipher cipher, byte[] bs) throws SecurePreferencesException {
		try {
			return cipher.doFinal(bs);
		} catch (final Exception e) {
			throw new SecurePreferencesException(e);
		}
	}

	/**
	 * Puts all three ciphers on the derived key. The IV chosen here is only a starting value;
	 * PutInternal and Decrypt replace it for each value.
	 */
	protected void InitCiphers(String secureKey) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidAlgorithmParameterException {
		IvParameterSpec ivSpec = Iv();
		SecretKeySpec secretKey = SecretKey(secureKey);
		mSecretKey = secretKey;
		mWriter.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        mReader.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        mKeyWriter.init(Cipher.ENCRYPT_MODE, secretKey);
	}

	/**
	 * Random IV the size of one cipher block, which is 16 bytes for AES.
	 */
	protected IvParameterSpec Iv() {
		final byte[] iv = new byte[mWriter.getBlockSize()];
			new SecureRandom().nextBytes(iv);
				return new IvParameterSpec(iv);
			}

	protected SecretKeySpec SecretKey(String secure) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		final byte[] keyBytes = KeyBytes(secure);
		return new SecretKeySpec(keyBytes, TRANSFORMATION);
	}

	/**
	 * Hashes the UTF-8 bytes of the secret. The same string always gives the same key, which is
	 * what lets values written earlier be read back.
	 */
	protected byte[] KeyBytes(String secure) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		final MessageDigest md = MessageDigest.getInstance(SECRET_KEY_HASH_TRANSFORMATION);
			md.reset();
            return md.digest(secure.getBytes(CHARSET));
			}

	/**
	 * A null value deletes the entry instead of storing it.
	 */
	public void Save(final String key, final String value) {
		if (value == null)
			mPreferences.Remove(ToKey(key));
		else
			PutInternal(ToKey(key), value);
	}

	public boolean ContainsKey(final String key) {
		return mPreferences.Contains(ToKey(key));
	}

	public void Remove(final String key) {
		mPreferences.Remove(ToKey(key));
	}

	/**
	 * Returns the default only when the entry is missing. An entry that is present is always
	 * decrypted, and decryption errors surface as exceptions rather than as the default.
	 */
	public String Load(String key, String defaultValue) throws SecurePreferencesException {
		if (mPreferences.Contains(ToKey(key))) {
			return Decrypt(mPreferences.Load(ToKey(key), ""));
			} else
			return defaultValue;
		}

	/**
	 * Clears the whole preferences file, plain entries included, not just the encrypted ones.
	 */
	public void Clear()  {
		mPreferences.Clear();
		}

	private String ToKey(String key) {
		if (mEncryptKeys)
			return Encrypt(key, mKeyWriter);
		else
			return key;
		}

	private void PutInternal(String key, String value) throws SecurePreferencesException {
		// Each value gets a fresh IV, stored base64 encoded in front of it.
		try {
			mWriter.init(Cipher.ENCRYPT_MODE, mSecretKey, Iv());
		} catch (GeneralSecurityException e) {
			throw new SecurePreferencesException(e);
		}
		// The stored form is base64(IV) followed by base64(ciphertext). With a 16-byte IV the
		// prefix is always 24 characters, which Decrypt relies on to split them.
		value = Base64.encodeToString(mWriter.getIV(), Base64.NO_WRAP) + Encrypt(value, mWriter);
		mPreferences.Save(key, value);
		}

	protected String Encrypt(String value, Cipher writer) throws SecurePreferencesException {
		byte[] secureValue;
		try {
			secureValue = Convert(writer, value.getBytes(CHARSET));
		} catch (UnsupportedEncodingException e) {
			throw new SecurePreferencesException(e);
		}
        return Base64.encodeToString(secureValue, Base64.NO_WRAP);
		}

	protected String Decrypt(String securedEncodedValue) {
		// Length of the base64 IV prefix, worked out from the block size: 16 bytes encode to 24
		// characters with NO_WRAP. The first 24 characters are therefore the IV and the rest is
		// ciphertext.
		final int ivEnd = Base64.encodeToString(new byte[mReader.getBlockSize()], Base64.NO_WRAP).length();
		try {
			mReader.init(Cipher.DECRYPT_MODE, mSecretKey, new IvParameterSpec(
					Base64.decode(securedEncodedValue.substring(0, ivEnd), Base64.NO_WRAP)));
		} catch (GeneralSecurityException e) {
			throw new SecurePreferencesException(e);
		}
		final byte[] encryptedVal = Base64.decode(securedEncodedValue.substring(ivEnd), Base64.NO_WRAP);
		final byte[] value = Convert(mReader, encryptedVal);
		try {
			return new String(value, CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new SecurePreferencesException(e);
			}
		}

	/**
	 * Unchecked, so methods such as Load and Save need not declare it.
	 */
	public static class SecurePreferencesException extends RuntimeException {
		public SecurePreferencesException(Throwable e) {
			super(e);
			}
		}


	}
