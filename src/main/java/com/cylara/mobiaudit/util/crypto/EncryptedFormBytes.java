/*
 * A Serializable wrapper so a byte array can be written through object streams; the fixed
 * serialVersionUID keeps stored entries readable after compatible class changes.
 */
package com.cylara.mobiaudit.util.crypto;

import java.io.Serializable;

/** Encrypted bytes as written, one object per entry, to view-state and log files. */
public class EncryptedFormBytes implements Serializable {
    private static final long serialVersionUID = 1L;

    public byte[] bytes;

    public EncryptedFormBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
