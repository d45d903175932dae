import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Simple J2ME HttpDownloader. */
public final class HttpDownloader {

	/** Open a http connection and wait for the response. */
	public final byte[] download(String url) throws IOException {
		HttpConnection httpConn = (HttpConnection) Connector.open(
				GameMidlet.toUrl(url), Connector.READ, true);
		return readResponse(httpConn);
	}

	/**
	 * Convert an HttpConnection to a byte array. For efficiency we handle both
	 * responses with and without content length.
	 * 
	 * @param httpConn
	 *            the http connection.
	 * @return a byte array with the response.
	 * @exception java.io.IOException
	 *                if problems occur.
	 */
	private final byte[] readResponse(HttpConnection httpConn)
			throws IOException {
		// Cut the cookie value at its first attribute.
		String cookie = httpConn.getHeaderField("Set-cookie");
		if (cookie != null) {
			int semicolon = cookie.indexOf(';');
			if (semicolon >= 0) {
				cookie = cookie.substring(0, semicolon);
			}
		}
		// getLength returns -1 when the length is unknown. A length of 0 returns null, which
		// callers must handle.
		int contentLength = (int) httpConn.getLength();
		if (contentLength == 0) {
			return null;
		}
		InputStream i = httpConn.openInputStream();
		try {
			ByteArrayOutputStream b = null;
			int chunk = 100;
			if (contentLength < 0) {
				contentLength = -1;
			}
			b = new ByteArrayOutputStream(chunk);
			int total = 0;
			int bytesRead = 0;
			byte[] buffer = new byte[chunk];
			// When the length is known, each read asks only for the bytes that remain.
			while ((bytesRead = i.read(buffer, 0, contentLength > 0
					? Math.min(buffer.length, contentLength - total)
					: buffer.length)) != -1) {
				total += bytesRead;
				b.write(buffer, 0, bytesRead);
				if (contentLength > 0 && contentLength == total) {
					break;
				}
			}
			// A stream that ends before the stated length throws.
			if (contentLength > 0 && contentLength != total) {
				throw new IOException(
						"Length mismatch when receiving data in HttpConnection");
			}
			buffer = b.toByteArray();
			b.close();
			httpConn.getResponseCode();
			httpConn.getResponseMessage();
			b = null;
			System.gc();
			return stripHeaders(buffer);
		} finally {
			i.close();
			i = null;
			httpConn.close();
			httpConn = null;
			System.gc();
		}
	}

	/** Remove a raw HTTP header block if the data still starts with one. */
	private static byte[] stripHeaders(byte[] data) {
		// Data starting with "HTTP" loses everything up to and including the first CRLFCRLF.
		// Without that marker, start stays 0 and a full copy is returned.
		if (data.length > 4 && data[0] == 'H' && data[1] == 'T' && data[2] == 'T' && data[3] == 'P') {
			int start = 0;
			for (int n = 0; n <= data.length - 4; n++) {
				if (data[n] == '\r' && data[n + 1] == '\n' && data[n + 2] == '\r' && data[n + 3] == '\n') {
					start = n + 4;
					break;
				}
			}
			byte[] body = new byte[data.length - start];
			System.arraycopy(data, start, body, 0, body.length);
			return body;
		}
		return data;
	}
}
