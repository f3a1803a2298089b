/*
 * Runs AES-GCM through javax.crypto instead of Conceal's native code, so no native library is
 * loaded or checked before any cipher is built.
 */
package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;
import com.facebook.crypto.util.NativeCryptoLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Facebook Conceal's Crypto (com.facebook.conceal; its native concealjni can't load on a JVM).
 * Real AES-GCM with the JDK's javax.crypto, in Conceal's layout: [version 1][cipher id][IV][ciphertext][tag],
 * the key and IV from the given KeyChain, the two header bytes and the entity's bytes authenticated as AAD.
 * A wrong key, entity or a changed byte fails the tag check with an IOException on decryption.
 */
public class Crypto {
    private static final byte VERSION = 1;
    private final KeyChain keyChain;
    private final CryptoConfig config;

    /**
     * The nativeCryptoLibrary argument is ignored here, whereas Conceal's Crypto uses it to make
     * sure its native library is loaded and fails with CryptoInitializationException when it is
     * not.
     */
    public Crypto(KeyChain keyChain, NativeCryptoLibrary nativeCryptoLibrary) {
        this.keyChain = keyChain;
        this.config = CryptoConfig.KEY_128;
    }

    private Cipher cipher(int mode, byte[] iv, Entity entity) throws KeyChainException, CryptoInitializationException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"), new GCMParameterSpec(config.tagLength * 8, iv));
            cipher.updateAAD(new byte[]{VERSION, config.cipherId});
            cipher.updateAAD(entity.getBytes());
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }

    public OutputStream getCipherOutputStream(OutputStream out, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        byte[] iv = keyChain.getNewIV();
        out.write(new byte[]{VERSION, config.cipherId});
        out.write(iv);
        return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, iv, entity));
    }

    public InputStream getCipherInputStream(InputStream in, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        DataInputStream data = new DataInputStream(in);
        byte version = data.readByte();
        byte cipherId = data.readByte();
        if (version != VERSION || cipherId != config.cipherId) {
            throw new IOException("Unexpected crypto header: version " + version + ", cipher " + cipherId);
        }
        byte[] iv = new byte[config.ivLength];
        data.readFully(iv);
        return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv, entity));
    }

    public byte[] encrypt(byte[] plainText, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = getCipherOutputStream(bytes, entity)) {
            out.write(plainText);
        }
        return bytes.toByteArray();
    }

    public byte[] decrypt(byte[] cipherText, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        try (InputStream in = getCipherInputStream(new ByteArrayInputStream(cipherText), entity)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
