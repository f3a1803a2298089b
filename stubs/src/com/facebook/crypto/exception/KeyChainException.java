package com.facebook.crypto.exception;

/** Stand-in for Conceal's KeyChainException (see com.facebook.crypto.Crypto). */
public class KeyChainException extends Exception {
}
