package com.facebook.android.crypto.keychain;

import java.security.SecureRandom;

/** Stand-in for Conceal's SecureRandomFix (a fix for old Android PRNGs): the JDK's SecureRandom. */
public class SecureRandomFix {
    public static SecureRandom createLocalSecureRandom() {
        return new SecureRandom();
    }
}
