/*
 * Supplies the keys a crypto library asks for. Each key is created from secure random bytes on
 * first request, stored as Base64 in a private preferences file, and decoded from there on every
 * later call. IVs are new random bytes on every call and are never stored.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.keychain.KeyChain;

/**
 * Key chain kept in the private preferences file "crypto": random cipher and MAC keys made on first use.
 */
public class AndroidKeyChain implements KeyChain {

	private final SharedPreferences prefs;

	public AndroidKeyChain(Context context) {
		// MODE_PRIVATE keeps the preferences file readable only by this app.
		prefs = context.getSharedPreferences("crypto", Context.MODE_PRIVATE);
	}

	@Override
	public byte[] getCipherKey() {
		// The cipher key length comes from the library's 128-bit configuration.
		return key("cipher_key", CryptoConfig.KEY_128.keyLength);
	}

	@Override
	public byte[] getMacKey() {
		return key("mac_key", 64);
	}

	@Override
	public byte[] getNewIV() {
		// The IV length also comes from the 128-bit configuration.
		byte[] iv = new byte[CryptoConfig.KEY_128.ivLength];
		com.facebook.android.crypto.keychain.SecureRandomFix.createLocalSecureRandom().nextBytes(iv);
		return iv;
	}

	@Override
	public void destroyKeys() {
		// Clearing the whole file means the next getCipherKey or getMacKey call generates and
		// stores new keys.
		prefs.edit().clear().commit();
	}

	/**
	 * Synchronized so that two threads asking for a missing key at the same moment cannot each
	 * create and store a different key.
	 */
	private synchronized byte[] key(String name, int length) {
		String stored = prefs.getString(name, null);
		if (stored != null) {
			return Base64.decode(stored, Base64.DEFAULT);
		}
		byte[] key = new byte[length];
		com.facebook.android.crypto.keychain.SecureRandomFix.createLocalSecureRandom().nextBytes(key);
		// commit writes the key synchronously, so it is on disk before the key is returned and
		// used.
		prefs.edit().putString(name, Base64.encodeToString(key, Base64.DEFAULT)).commit();
		return key;
	}
}
