/*
 * Checked NjuException subtype whose constructors pass a message, a cause, or both to the parent.
 */
package com.orange.njumobile.exception;

public class EncryptionException extends NjuException {

    public EncryptionException(String s) {
        super(s);
    }

    public EncryptionException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public EncryptionException(Throwable throwable) {
        super(throwable);
    }
}
