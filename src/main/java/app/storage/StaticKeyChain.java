/*
 * Supplies fixed key material through the crypto library's KeyChain interface. destroyKeys does
 * nothing, and only getNewIV varies, returning fresh random bytes sized for the 128-bit
 * configuration on every call.
 */
package app.storage;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.keychain.KeyChain;

public class StaticKeyChain implements KeyChain {

	@Override
	public void destroyKeys() {
		// Do nothing.
	}

	@Override
	public byte[] getCipherKey() {
		// Placeholder 128-bit key.
		return new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	}

	@Override
	public byte[] getMacKey() {
		return null;
	}

	@Override
	public byte[] getNewIV() {
		byte[] iv = new byte[CryptoConfig.KEY_128.ivLength];
		com.facebook.android.crypto.keychain.SecureRandomFix.createLocalSecureRandom().nextBytes(iv);
		return iv;
	}
}
