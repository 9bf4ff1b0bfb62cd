/*
 * Thin wrapper over one private SharedPreferences file. It adds typed load and save overloads,
 * logs every read, write and removal, and offers helpers that drop stored login data. Every method
 * first checks PrefsValid and, if the preferences object is null, falls back to the default, false
 * or a no-op. Writes use apply, so memory updates at once and the disk write happens in the
 * background. SecurePrefs and NjuComScore both build on this class and share the same file.
 */
package com.orange.njumobile.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

import com.orange.njumobile.exception.NjuException;

import java.util.Map;
import java.util.Set;

public class SharedPrefs {
    /**
     * Name of the single preferences file that every instance opens.
     */
    private static final String PREFS = "olp_prefs";
    private final SharedPreferences mPrefs;

    /**
     * Key names for stored credentials and flags. ClearLoginCredentials removes all of these
     * except the default remember key.
     */
    public static final String KEY_LOGIN_SECURE = "__a";
    public static final String KEY_PASSWORD_SECURE = "__b";
    public static final String KEY_REMEMBERME_FLAG = "rememberme";
    public static final String KEY_REMEMBERME_FLAG_DEFAULT = "default_remember_key";
    public static final String KEY_PRIVATE_POLICY_ACCEPT = "policy_accept";

    /**
     * Throws NjuException on a null context; otherwise mPrefs is set from getSharedPreferences.
     */
    public SharedPrefs(Context context) throws NjuException {
    	if (context == null) {
            throw new NjuException();
        }

    	mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }


    /**
     * Returns every entry of the file as the framework map, including values that SecurePrefs
     * wrote in encrypted form.
     */
    public Map<String, ?> getAllPrefs(){
    	return mPrefs.getAll();
    }

    /**
     * Guards every accessor, and logs an error on each call that finds the preferences object
     * missing.
     */
    private boolean PrefsValid() {
    	if (mPrefs == null) {
            Log.e(this, "Invalid preferences!");
         }
    	return mPrefs != null;
    }

    /**
     * Returns defaultValue when the key is absent; the value read is written to the verbose log.
     */
    public String Load(String key, String defaultValue) {
    	if (PrefsValid()) {
            String val = mPrefs.getString(key, defaultValue);
            Log.v(this,"[Prefs loading] " + key + " => " + val);
            return val;
        } else {
            return defaultValue;
        }
    }

    /* @return value of key or if doesn't exist returns defaultValue */
    public boolean Load(String key, boolean defaultValue) {
    	if (PrefsValid()){
            boolean val = mPrefs.getBoolean(key, defaultValue);
            Log.v(this,"[Prefs loading] " + key + " => " + val);
            return val;
        } else {
        	return defaultValue;
        }
    }

    /* @return value of key or if doesn't exist returns defaultValue */
    public int Load(String key, int defaultValue) {
    	if (PrefsValid()){
    		int val = mPrefs.getInt(key, defaultValue);
    		Log.v(this,"[Prefs loading] " + key + " => " + val);
    		return val;
        } else {
        	return defaultValue;
        }
    }

    /* @return value of key or if doesn't exist returns defaultValue */
    public long Load(String key, long defaultValue) {
    	if (PrefsValid()){
    		long val = mPrefs.getLong(key, defaultValue);
    		Log.v(this,"[Prefs loading] " + key + " => " + val);
    		return val;
    	} else {
    		return defaultValue;
    	}
    }

    /* @return value of key or if doesn't exist returns defaultValue */
    @TargetApi(11)
    public Set<String> Load(String key, Set<String> defaultValue) {
      // getStringSet needs API 11, hence the annotation. The set is returned exactly as the
      // framework gives it.
      if (PrefsValid()){
        Set<String> val = mPrefs.getStringSet(key, defaultValue);
        Log.v(this,"[Prefs loading] " + key + " => " + val);
        return val;
      } else {
        return defaultValue;
      }
    }

    /**
     * Every Save overload logs the pair and commits through apply, which returns before the disk
     * write finishes; a failed write is not reported to the caller.
     */
    public void Save(String key, String val) {
        if (PrefsValid()) {
            Log.v(this,"[Prefs saving] " + key + " => " + val);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(key, val);
			editor.apply();
        }
    }

    public void Save(String key, boolean val) {
        if (PrefsValid()) {
        	Log.v(this,"[Prefs saving] " + key + " => " + val);
        	SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(key, val);
            editor.apply();
        }
    }

    public void Save(String key, int val) {
    	 if (PrefsValid()) {
             Log.v(this,"[Prefs saving] " + key + " => " + val);
        	 SharedPreferences.Editor editor = mPrefs.edit();
             editor.putInt(key, val);
             editor.apply();
         }
    }

    public void Save(String key, long val) {
   	 if (PrefsValid()) {
            Log.v(this,"[Prefs saving] " + key + " => " + val);
       	 SharedPreferences.Editor editor = mPrefs.edit();
            editor.putLong(key, val);
            editor.apply();
        }
   }

    @TargetApi(11)
    public void Save(String key, Set<String> val) {
   	 if (PrefsValid()) {
            Log.v(this,"[Prefs saving] " + key + " => " + val);
       	 SharedPreferences.Editor editor = mPrefs.edit();
            editor.putStringSet(key, val);
            editor.apply();
        }
    }

    /**
     * Removing a key that does not exist does nothing.
     */
    public void Remove(String key) {
    	if (PrefsValid()) {
            Log.v(this,"[Prefs removing] " + key);
    		mPrefs.edit().remove(key).apply();
    	}
    }

    /**
     * Returns false when the preferences are unavailable, the same answer as for a missing key.
     */
    public boolean Contains(String key) {
    	if (PrefsValid()) {
    		return mPrefs.contains(key);
    	} else {
    		return false;
    	}
    }

    /**
     * Wipes every entry in the file, including SecurePrefs values and the comScore flag.
     */
    public void Clear() {
    	if (PrefsValid()){
            Log.d(this, "Clear");
    		mPrefs.edit().clear().apply();
    	}
    }

    /**
     * Removes the login, password, remember-me and policy-accept entries, each only if present,
     * and leaves other keys alone. Each removal is applied separately.
     */
    public void ClearLoginCredentials()  {
        if (PrefsValid()) {
            if (Contains(KEY_LOGIN_SECURE)) {
                Log.d(this,"Clearing login");
                Remove(KEY_LOGIN_SECURE);
            }
            if (Contains(KEY_PASSWORD_SECURE)) {
                Log.d(this,"Clearing password");
                Remove(KEY_PASSWORD_SECURE);
            }
            if (Contains(KEY_REMEMBERME_FLAG)) {
                Log.d(this,"Clearing remember me flag");
                Remove(KEY_REMEMBERME_FLAG);
            }
            if (Contains(KEY_PRIVATE_POLICY_ACCEPT)) {
                Log.d(this,"Clearing policy accept, so on login screen popup will be shown");
                Remove(KEY_PRIVATE_POLICY_ACCEPT);
            }
        }
    }

    /**
     * Clears the stored password preference.
     */
    public void ClearPasswordPreference()  {
        // Removes only the password entry, leaving the login and the flags in place.
        if (PrefsValid()) {
            if (Contains(KEY_PASSWORD_SECURE)) {
                android.util.Log.d(this.getClass().getName(), "Clear password preference");
                Remove(KEY_PASSWORD_SECURE);
            }
        }
    }
}
