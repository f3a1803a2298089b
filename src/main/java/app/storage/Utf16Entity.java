/*
 * Gives the crypto library an entity whose bytes are the name encoded as UTF-16LE or UTF-16BE,
 * with a byte-order mark in front. These bytes are returned in place of the base Entity's own
 * bytes.
 */
package app.storage;

import com.google.common.primitives.Bytes;

import com.facebook.crypto.Entity;

import java.nio.charset.Charset;

public class Utf16Entity extends Entity {

	private final byte[] entityBytes;
	
	/**
	 * Using UTF-16LE or UTF-16BE encoding is supported.
	 * @param name
	 */
	public Utf16Entity(String name,String encoding) {
		super(name);
		if (encoding == null || (!"UTF-16LE".equals(encoding) && !"UTF-16BE".equals(encoding))) {
			throw new RuntimeException("Only UTF-16LE and UTF-16BE are supported");
		}
		// Java's UTF-16LE and UTF-16BE charsets write no byte-order mark, so one is added by hand.
		// For example, "A" in UTF-16LE becomes FF FE 41 00.
		byte[] nameBytes = name.getBytes(Charset.forName(encoding));
		// Prefix it with BOM
		if ("UTF-16BE".equals(encoding)) {
			byte[] bom = new byte[] { (byte)0xFE, (byte)0xFF };
			entityBytes = Bytes.concat(bom, nameBytes);
		} else if ("UTF-16LE".equals(encoding)) {
			byte[] bom = new byte[] { (byte)0xFF, (byte)0xFE };
			entityBytes = Bytes.concat(bom, nameBytes);
		} else {
			entityBytes = null;
		}
	}

	@Override
	public byte[] getBytes() {
		return entityBytes;
	}
	
}
