package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

/** Stand-in for Conceal's KeyChain interface (see com.facebook.crypto.Crypto). */
public interface KeyChain {
    byte[] getCipherKey() throws KeyChainException;

    byte[] getMacKey() throws KeyChainException;

    byte[] getNewIV() throws KeyChainException;

    void destroyKeys();
}
