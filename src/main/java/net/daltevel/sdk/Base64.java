/*
 * Bridges to android.util.Base64 with DEFAULT flags; its IllegalArgumentException stays as the
 * IOException's cause.
 */
package net.daltevel.sdk;

import java.io.IOException;

public class Base64 {
	/** Decodes with the platform's decoder; text that is not Base64 gives an IOException. */
	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
