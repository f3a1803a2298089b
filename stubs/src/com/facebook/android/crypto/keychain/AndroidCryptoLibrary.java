package com.facebook.android.crypto.keychain;

import com.facebook.crypto.util.NativeCryptoLibrary;

/** Stand-in for Conceal's AndroidCryptoLibrary (see com.facebook.crypto.Crypto): the JDK's crypto needs no loading. */
public class AndroidCryptoLibrary implements NativeCryptoLibrary {
}
