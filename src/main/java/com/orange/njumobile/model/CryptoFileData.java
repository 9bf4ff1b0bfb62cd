/*
 * Read-only holder that pairs a credential, a file path and a crypto operation type for one file
 * operation. The constructor's filePath argument is what getFileName returns.
 */
package com.orange.njumobile.model;

import com.orange.njumobile.utils.CryptoOperationType;

public class CryptoFileData {

    private String credential;
    private String fileName;
    private CryptoOperationType operationType;

    public CryptoFileData(String credential, String filePath, CryptoOperationType operationType) {
        this.credential = credential;
        this.fileName = filePath;
        this.operationType = operationType;
    }

    public String getCredential() {
        return credential;
    }

    public CryptoOperationType getOperationType() {
        return operationType;
    }

    public String getFileName() {
        return fileName;
    }
}
