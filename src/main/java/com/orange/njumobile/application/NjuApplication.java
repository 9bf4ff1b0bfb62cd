/*
 * On start it initialises the NjuComScore singleton, then derives a SecretKey from an ID that
 * IdGenerator returns and a fixed salt. The key is kept for getGeneratedKey. If derivation throws,
 * the key stays null and the failure is logged.
 */
package com.orange.njumobile.application;

import android.app.Application;

import com.orange.njumobile.utils.AdvancedCrypto;
import com.orange.njumobile.utils.IdGenerator;
import com.orange.njumobile.utils.Log;
import com.orange.njumobile.utils.NjuComScore;

import javax.crypto.SecretKey;

public class NjuApplication extends Application {

	private static final String SALT = "SALT_PLACEHOLDER";

    private SecretKey mSecretKey;

	@Override
	public void onCreate() {
		super.onCreate();
		NjuComScore.getInstance(getApplicationContext()).initializeNjuComScore();

        // Generate key
        AdvancedCrypto crypto = AdvancedCrypto.getInstance(getApplicationContext());
        String id = IdGenerator.getId(getApplicationContext(), IdGenerator.SECURE_KEY_FILE);
        try {
            mSecretKey = crypto.getSecretKey(id, SALT);
            Log.d(this, "SecretKey is: " + mSecretKey.toString());
        } catch (Exception e) {
            Log.w(this, "Could not create secret key", e);
            e.printStackTrace();
        }
	}

    /**
     * Returns null, with a warning, whenever key derivation failed in onCreate.
     */
    public SecretKey getGeneratedKey(){
        if (mSecretKey != null){
            return mSecretKey;
        } else {
            Log.w(this, "Generated secure key is null");
            return null;
        }
    }

}
