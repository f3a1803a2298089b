package com.facebook.crypto.util;

/** Stand-in for Conceal's native-library handle (see com.facebook.crypto.Crypto): nothing native to load. */
public interface NativeCryptoLibrary {
}
