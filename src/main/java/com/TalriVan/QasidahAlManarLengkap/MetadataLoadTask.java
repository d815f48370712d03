/*
 * Works as an InfoLoadTask. doInBackground fetches and parses the statistics page off the main
 * thread and records the stream's address and an error code in fields; onPostExecute then reports
 * them to the listener. Because url and errCode carry state from the background step to the result
 * step, one task serves one request.
 */
package com.TalriVan.QasidahAlManarLengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server's statistics page, "7.html" beside the
 * stream's address ("http://host:port/live" gives "http://host:port/7.html"). Such servers show
 * the page to browsers only, so the task asks as one.
 */
public class MetadataLoadTask extends InfoLoadTask<String, LookupResult> {

	/**
	 * onResult gets the statistics. When there are none, onError first gets the stream's address
	 * and a code (ERROR_UNREADABLE, ERROR_CONNECTION or ERROR_STATUS), then onResult gets null.
	 */
	public interface DownloadListener {
		void onResult(LookupResult result);

		void onError(String raw, int errCode);
	}

	/** The server answered with a page that is not statistics. */
	public static final int ERROR_UNREADABLE = -1;
	/** The server could not be reached. */
	public static final int ERROR_CONNECTION = -2;
	/** The server answered with an error status. */
	public static final int ERROR_STATUS = -3;

	private final DownloadListener listener;
	private String url;
	private int errCode;

	public MetadataLoadTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected LookupResult doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Any status other than 200, redirects included, ends as ERROR_STATUS.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errCode = ERROR_STATUS;
					return null;
				}
				LookupResult result = LookupResult.parse(read(connection.getInputStream()));
				// A 200 page that LookupResult.parse rejects, for example one with fewer than
				// seven fields or a non-numeric count, is ERROR_UNREADABLE.
				if (result == null)
					errCode = ERROR_UNREADABLE;
				return result;
			} finally {
				// Disconnect runs on every way out of the inner block, including the early return.
				connection.disconnect();
			}
		} catch (IOException e) {
			// A malformed address (MalformedURLException is an IOException) and a failed read both
			// end here as ERROR_CONNECTION.
			e.printStackTrace();
			errCode = ERROR_CONNECTION;
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The whole page is buffered before it is decoded as UTF-8, so a multi-byte character
		// split across two reads stays intact.
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	@Override
	protected void onPostExecute(LookupResult result) {
		// onError only ever comes just before a null onResult, so listeners must accept null.
		if (result == null)
			listener.onError(url, errCode);
		listener.onResult(result);
	}
}
