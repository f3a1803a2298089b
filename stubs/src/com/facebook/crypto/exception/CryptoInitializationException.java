package com.facebook.crypto.exception;

/** Stand-in for Conceal's CryptoInitializationException (see com.facebook.crypto.Crypto). */
public class CryptoInitializationException extends Exception {
    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
