/*
 * Checked exception at the base of the app's exception types; each constructor forwards to the
 * matching Exception constructor.
 */
package com.orange.njumobile.exception;

public class NjuException extends Exception {

    public NjuException() {
        super();
    }

    public NjuException(String s) {
        super(s);
    }

    public NjuException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public NjuException(Throwable throwable) {
        super(throwable);
    }

}
