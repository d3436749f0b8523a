/*
 * Each get or post starts its own thread, so calls return at once and several may run together.
 * The result reaches only the Handler, which runs handleMessage on its own Looper's thread. ctx is
 * taken but not kept.
 */
package net.daltevel.sdk;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one HTTP request off the main thread. The handler gets what 1 on failure, or what 2 with the
 * body, decoded in the given charset (UTF-8 when none), as obj.
 */
public class HttpConnection {
	private final Handler handler;
	private final String charset;

	public HttpConnection(Context ctx, Handler handler) {
		this(ctx, handler, "UTF-8");
	}

	public HttpConnection(Context ctx, Handler handler, String charset) {
		this.handler = handler;
		this.charset = charset;
	}

	public void get(String url) {
		request(url, null);
	}

	public void post(String url, String data) {
		request(url, data);
	}

	private void request(final String url, final String data) {
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// Turning on output with a body makes HttpURLConnection send POST; a get
					// leaves it at GET.
					if (data != null) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = conn.getOutputStream();
						out.write(data.getBytes(charset));
						out.close();
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;) {
						body.write(buf, 0, n);
					}
					in.close();
					// Decoding the collected bytes at once, not per 4096-byte read, keeps a
					// multi-byte character that straddles two reads intact.
					handler.obtainMessage(2, body.toString(charset)).sendToTarget();
				} catch (Exception e) {
					// Any failure, a malformed URL or an HTTP error status that makes
					// getInputStream throw included, ends as what 1 with the exception's text.
					handler.obtainMessage(1, e.toString()).sendToTarget();
				}
			}
		}.start();
	}
}
