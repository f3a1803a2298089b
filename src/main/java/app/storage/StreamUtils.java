/*
 * Encrypts and decrypts text with a Crypto and an Entity that are built lazily. It stores the text
 * in files under FileUtils in two append-only formats. One is a Java serialization stream of
 * EncryptedFormBytes objects. The other is raw frames of a two-byte marker, a four-byte big-endian
 * length and the ciphertext. Both readers decrypt every record in order and concatenate the plain
 * text with no separator. The Crypto and Entity are cached in static fields on first use, so
 * password must be set before any encryption or decryption; later changes have no effect.
 */
package app.storage;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.util.crypto.EncryptedFormBytes;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import serialization.AppendingObjectOutputStream;

public class StreamUtils {

	/**
	 * When it is not null, password is passed to Utf16Entity as its encoding. It must therefore be
	 * "UTF-16LE" or "UTF-16BE", or building the entity throws.
	 */
	public static String password;

	// Marker written in front of each framed record.
	private final static byte[] magic = new byte[] { 0x0a, 0x0b };
	private static Crypto crypto;
	private static boolean keyChecked = false;
	private static Entity entity;

	// Note that this class is not thread-safe.

	/**
	 * Writes an encrypted object to a file.
	 * 
	 * @param fileName
	 * @param text
	 */
	public static void writeEncryptedObject(String fileName, String text) {
		// Existence is checked before openFileOutput creates the file. ObjectOutputStream writes a
		// stream header when it is constructed, and readEncryptedObjects reads the whole file with
		// one ObjectInputStream. That is why only a new file gets a plain ObjectOutputStream.
		boolean fileExisted = FileUtils.fileExists(fileName);
		FileOutputStream out = FileUtils.openFileOutput(fileName, true);
		ObjectOutputStream objectOut = null;
		try {
			if (fileExisted) {
				objectOut = new AppendingObjectOutputStream(out);
			} else {
				objectOut = new ObjectOutputStream(out);
			}
			objectOut.writeObject(new EncryptedFormBytes(encryptText(text)));
			objectOut.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public static void writeFramedText(String fileName, String text) {
		// Empty text writes no frame at all.
		if (text.length() <= 0) {
			return;
		}

		byte[] encryptedBytes = encryptText(text);

		// Find the length of the encrypted byte-array
		int length = encryptedBytes.length;

		ByteBuffer b = ByteBuffer.allocate(4);
		// ByteBuffer is big-endian by default. For example, a 100-byte ciphertext gets the length
		// bytes 00 00 00 64 after the marker.
		b.putInt(length);

		FileOutputStream out = FileUtils.openFileOutput(fileName, true);
		try {
			out.write(magic);
			out.write(b.array());
			out.write(encryptedBytes);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static byte[] decryptBytes(byte[] bytes) {
		Crypto crypto = getCrypto();
		try {
			// Checked crypto and I/O failures are turned into RuntimeException, so callers see
			// only unchecked errors.
			return crypto.decrypt(bytes, getEntity());
		} catch (KeyChainException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (CryptoInitializationException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public static InputStream decryptStream(InputStream in) {
		Crypto crypto = getCrypto();
		try {
			return crypto.getCipherInputStream(in, getEntity());
		} catch (IOException | CryptoInitializationException
				| KeyChainException e) {
			e.printStackTrace();
			// Unlike the other helpers, a failure here returns null instead of throwing.
			return null;
		}
	}

	public static String decryptText(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try {
			return new String(decryptBytes(bytes), "UTF-8");
		} catch (RuntimeException e) {
			throw e;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public static byte[] encryptText(String text) {
		try {
			// The Java platform always supports UTF-8, so the null branch is not reached in
			// practice.
			return encryptBytes(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] encryptBytes(byte[] bytes) {
		Crypto crypto = getCrypto();
		try {
			return crypto.encrypt(bytes, getEntity());
		} catch (KeyChainException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (CryptoInitializationException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public static OutputStream encryptStream(OutputStream out) {
		Crypto crypto = getCrypto();
		try {
			return crypto.getCipherOutputStream(out, getEntity());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Crypto getCrypto() {
		// The Crypto is built once and reused. Its AndroidKeyChain and AndroidCryptoLibrary are
		// bound to the application context on the first call.
		if (crypto == null) {
			KeyChain keyChain = new AndroidKeyChain(
					MobiAuditBaseApplication.getAppContext());
			crypto = new Crypto(keyChain, new com.facebook.android.crypto.keychain.AndroidCryptoLibrary());
		}
		return crypto;
	}

	private static Entity getEntity() {
		if (entity == null) {
			// The key probe runs at most once per process, even if building the entity below
			// throws. A KeyChainException from the probe is only logged.
			if (!keyChecked) {
				// Let's see if the key is there.
				KeyChain keyChain = new AndroidKeyChain(
						MobiAuditBaseApplication.getAppContext());
				try {
					keyChain.getCipherKey();
				} catch (KeyChainException e) {
					e.printStackTrace();
				}
				keyChecked = true;
			}
			if (password != null) {
				entity = new Utf16Entity("MobiAudit Data",
						StreamUtils.password);
			} else {
				entity = new Entity("MobiAudit Data");
			}
		}
		return entity;
	}

	public static String readEncryptedObjects(String fileName) {
		FileInputStream in = FileUtils.openFileInput(fileName);
		EncryptedFormBytes encryptedFormBytes = null;
		StringBuilder builder = new StringBuilder();

		ObjectInputStream objectIn;
		try {
			objectIn = new ObjectInputStream(in);
			try {
				while (true) {
					encryptedFormBytes = (EncryptedFormBytes) objectIn
							.readObject();
					// Records are read until an EOFException marks the end. Any other failure,
					// including a cast or decryption error, becomes a RuntimeException.
					String decryptedText = decryptText(encryptedFormBytes.bytes);
					builder.append(decryptedText);
				}
			} catch (EOFException e) {
				// OK, this is fine!
			}
			return builder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public static String readFramedText(String fileName) {
		FileInputStream in = FileUtils.openFileInput(fileName);
		StringBuilder builder = new StringBuilder();
		byte[] b4 = new byte[4];
		byte[] b2 = new byte[2];
		byte[] b1 = new byte[1];
		try {
			try {
				while (true) {
					// Read two bytes.
					if (in.read(b2, 0, 2) == 2) {
						// Two zero bytes start a run of zero padding, and zeros are skipped until
						// magic[0] followed by magic[1]. For example, 00 00 00 0a 0b resumes at
						// the length. If magic[0] is followed by another byte, Case 1 is thrown;
						// any other non-zero byte throws Case 2. A zero run that reaches end of
						// file falls through to the length read, which then ends the loop.
						if (b2[0] == 0 && b2[1] == 0) {
							// Skip zero bytes until the first marker byte.
							while (in.read(b1, 0, 1) == 1) {
								int b = b1[0];
								if (b == magic[0]) {
									// Read next byte to see if it matches.
									if (in.read(b1, 0, 1) == 1 && b1[0] == magic[1]) {
										break;
									} else {
										throw new StreamCorruptedException(
												"Corrupted file. Case 1.");
									}
								} else if (b == 0) {
									continue;
								} else {
									throw new StreamCorruptedException(
											"Corrupted file. Case 2.");
								}
							}
						} else if (b2[0] == magic[0] && b2[1] == magic[1]) {
							// OK, nothing to worry about.
						} else {
							// Two bytes that are neither zeros nor the marker mean the reader is
							// no longer aligned with the frames.
							throw new StreamCorruptedException(
									"Corrupted file. Case 3.");
						}
						// Read 4 bytes containing the length of the byte-array.
						if (in.read(b4, 0, 4) == 4) {
							ByteBuffer b = ByteBuffer.wrap(b4, 0, 4);
							int byteArrayLen = b.getInt();
							// Create the byte-array.
							if (byteArrayLen > 0) {
								byte[] bytes = new byte[byteArrayLen];
								// The body is read with a single read call. A read that returns
								// nothing ends the loop as the end of the data.
								if (in.read(bytes, 0, byteArrayLen) > 0) {
									String decryptedText = decryptText(bytes);
									builder.append(decryptedText);
								} else {
									// Finished.
									break;
								}
							}
						} else {
							// Finished.
							break;
						}
					} else {
						// Finished.
						break;
					}
				}
			} catch (EOFException e) {
				// This is OK!
			}
			in.close();
			return builder.toString();
		} catch (RuntimeException e) {
			// A RuntimeException from decryption propagates unchanged, while other exceptions are
			// wrapped.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
