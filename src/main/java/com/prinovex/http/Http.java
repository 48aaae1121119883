/*
 * Sends blocking HTTP requests over HttpURLConnection and returns each response body decoded as
 * UTF-8. Request is a plain GET; Post writes its body first and then reads the reply through the
 * same readBody helper, which always disconnects afterwards. Both must run off the main thread.
 */
package com.prinovex.http;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking HTTP calls that return the response body as a String. Post sends the name/value pairs
 * as a form, or as multipart with the file as the avatar when a file path is given.
 */
public class Http {
	private static final String BOUNDARY = "----ExuroFormBoundary";

	public static String Request(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		return readBody(conn);
	}

	/**
	 * pairs alternates names and values; a trailing name with no value is dropped by the i + 1 <
	 * length test.
	 */
	public static String Post(String url, String filepath, String[] pairs) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		DataOutputStream out;
		if (filepath == null) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			StringBuilder form = new StringBuilder();
			// Each name and value is URL-encoded and the pairs are joined with '&', for example
			// {"a","1","b","x y"} gives "a=1&b=x+y".
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				if (i > 0)
					form.append('&');
				form.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			}
			out = new DataOutputStream(conn.getOutputStream());
			out.write(form.toString().getBytes("UTF-8"));
		} else {
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			out = new DataOutputStream(conn.getOutputStream());
			// In the multipart branch names and values are written raw, one part each, before the
			// file part.
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + pairs[i]
						+ "\"\r\n\r\n" + pairs[i + 1] + "\r\n").getBytes("UTF-8"));
			}
			File file = new File(filepath);
			// The file always goes under the field name "avatar", with its own name as the
			// filename and a generic binary type.
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			copy(new FileInputStream(file), out);
			// The closing boundary carries the trailing "--" that ends the multipart body.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		}
		// Closing the output stream completes the request body before the reply is read.
		out.close();
		return readBody(conn);
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			// getInputStream throws an IOException for an error status, so the caller sees an
			// exception instead of an error page; disconnect still runs.
			copy(conn.getInputStream(), body);
		} finally {
			conn.disconnect();
		}
		return body.toString("UTF-8");
	}

	/**
	 * Copies in 4 KB chunks until end of stream and closes the input; the output is left open for
	 * the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
		in.close();
	}
}
