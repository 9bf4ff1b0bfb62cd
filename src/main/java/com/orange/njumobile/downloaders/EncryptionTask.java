/*
 * Runs one file encryption or decryption off the main thread. onPreExecute fetches the shared
 * AdvancedCrypto instance. doInBackground then reads the operation type, credential and file name
 * from the first CryptoFileData and works on that file in the crypto hosting directory. A null
 * first argument gives a null result.
 */
package com.orange.njumobile.downloaders;

import android.content.Context;
import android.os.AsyncTask;

import com.orange.njumobile.model.CryptoFileData;
import com.orange.njumobile.utils.AdvancedCrypto;
import com.orange.njumobile.utils.CryptoOperationType;

public class EncryptionTask extends AsyncTask<CryptoFileData, Void, String> {

    private Context mContext;
    private AdvancedCrypto mCrypto;

    public EncryptionTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mContext != null) {
            mCrypto = AdvancedCrypto.getInstance(mContext);
        }
    }

    @Override
    protected String doInBackground(CryptoFileData... cryptoFileDatas) {
        String ret = null;

        CryptoFileData data = cryptoFileDatas[0];

        if (data != null) {

            CryptoOperationType operationType = data.getOperationType();

            String credential = data.getCredential();

            String fileName = data.getFileName();

            // WRITING encrypts the credential into the named file; any other operation type
            // decrypts that file instead.
            if (operationType == CryptoOperationType.WRITING) {

                // The encryptToFile result is converted to a String so both branches fit the
                // task's String result.
                ret = String.valueOf(mCrypto.encryptToFile(credential, mCrypto.getHostingDir(), fileName));
            } else {

                ret = mCrypto.decryptFromFile(mCrypto.getHostingDir(), fileName);
            }
        }

        return ret;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
