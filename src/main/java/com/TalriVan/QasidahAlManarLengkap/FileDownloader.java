/*
 * Queues download requests on one IntentService worker, which handles them in order. Download
 * intents carry no action. A CANCEL intent is queued as well, but onHandleIntent skips it, because
 * its work is done in onStartCommand on the main thread: it adds the uri to a shared set that the
 * worker checks between chunks. Every outcome is a broadcast to this app's package that carries
 * FROM_URI.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI into the file TO_PATH, one intent at a time on its worker thread, and reports
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action, handled on the main thread,
 * stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

	private static final String P = "com.TalriVan.QasidahAlManarLengkap.";
	/**
	 * The main thread adds to this set while the worker reads and removes, so the set is
	 * synchronized.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (P + "FileDownloader.action.CANCEL").equals(intent.getAction()))
			cancelled.add(intent.getStringExtra(P + "extra.FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only intents without an action are downloads; a CANCEL has already done its work in
		// onStartCommand.
		if (intent == null || intent.getAction() != null)
			return;
		String uri = intent.getStringExtra(P + "extra.FROM_URI");
		File file = new File(intent.getStringExtra(P + "extra.TO_PATH"));
		send(new Intent(P + "FileDownloader.broadcast.DOWNLOADING").putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.TO_PATH", file.getPath()));
		// A file that is there and may not be overwritten is not this download's to delete.
		boolean ours = !file.exists() || intent.getBooleanExtra(P + "extra.OVERWRITE", false);
		try {
			if (download(intent, uri, file)) {
				send(new Intent(P + "FileDownloader.broadcast.DOWNLOADED").putExtra(P + "extra.FROM_URI", uri)
						.putExtra(P + "extra.TO_PATH", file.getPath())
						.putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false)));
			} else {
				if (ours)
					file.delete();
				send(new Intent(P + "FileDownloader.broadcast.CANCELLED").putExtra(P + "extra.FROM_URI", uri));
			}
		} catch (IOException e) {
			if (ours)
				file.delete();
			send(new Intent(P + "FileDownloader.broadcast.ERROR").putExtra(P + "extra.FROM_URI", uri)
					.putExtra(P + "extra.ERROR_MESSAGE", e.getMessage()));
		} finally {
			// The uri leaves the cancelled set however the download ends, so a later request for
			// it can run.
			cancelled.remove(uri);
		}
	}

	/** False when cancelled. */
	private boolean download(Intent intent, String uri, File file) throws IOException {
		// Checked before connecting, so an existing file costs no request.
		if (file.exists() && !intent.getBooleanExtra(P + "extra.OVERWRITE", false))
			throw new IOException(file + " already exists");
		// A malformed uri throws MalformedURLException, which is an IOException, so it is reported
		// as ERROR.
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			connection.setRequestProperty("Accept", intent.getStringExtra(P + "extra.ACCEPT_HEADER"));
			// Any status other than 200 fails; HttpURLConnection has already followed redirects
			// within the same protocol.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(uri + ": HTTP " + connection.getResponseCode());
			// Parameters are cut off: "audio/mpeg; charset=x" gives "audio/mpeg". A missing header
			// gives the text "null".
			String type = String.valueOf(connection.getContentType()).replaceFirst(";.*$", "").trim();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type))
				throw new IOException(uri + ": unacceptable type " + type);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// A cancel is noticed at most one 8192-byte chunk late; returning false leaves
					// the partial file for the caller to delete.
					if (cancelled.contains(uri))
						return false;
					out.write(buffer, 0, n);
				}
			}
			// Catches a cancel that arrived during the last read.
			return !cancelled.contains(uri);
		} finally {
			connection.disconnect();
		}
	}

	private void send(Intent broadcast) {
		sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
	}
}
