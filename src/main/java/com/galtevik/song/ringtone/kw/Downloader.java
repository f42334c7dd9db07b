/*
 * Streams an HTTP response body into a sibling ".part" file in 8 KB chunks, reporting progress to
 * an optional listener that may stop it. The status code and content type are checked before any
 * byte is written. The rename to the target happens only after both streams are closed. The outer
 * finally always disconnects and deletes the part file, so a failure or a stop leaves nothing
 * behind.
 */
package com.galtevik.song.ringtone.kw;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Fetches a URL into a file. The file appears only complete: the bytes go to a ".part" file renamed at the end. */
public final class Downloader {
	public interface ProgressListener {
		/** Bytes between two onProgress calls. */
		int getUpdateInterval();

		/** Returns true to stop the download. */
		boolean onProgress(long progress);

		void setTotalBytes(long totalBytes);
	}

	/**
	 * An HTTP error or a response type in unacceptableMimeTypes throws an IOException with the reason. A stop
	 * asked by the listener returns normally and leaves no file.
	 */
	public static void download(String fromUri, File toFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		// The part file sits next to the target, so the final rename stays within one directory.
		File partFile = new File(toFile.getPath() + ".part");
		try {
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if (code < 200 || code > 299)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable content type " + type + ": " + fromUri);
			// getContentLength gives -1 when the server sends no length, and the listener receives
			// that value as it is.
			if (listener != null) listener.setTotalBytes(connection.getContentLength());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				// Without a listener nextReport is Long.MAX_VALUE, so the report branch is never
				// reached and listener is never dereferenced inside the loop.
				long progress = 0, nextReport = listener != null ? listener.getUpdateInterval() : Long.MAX_VALUE;
				for (int n; (n = in.read(buffer)) >= 0;) {
					out.write(buffer, 0, n);
					progress += n;
					if (progress >= nextReport) {
						// Returning here still runs both finally blocks: the streams close, and
						// the part file is deleted with no rename.
						if (listener.onProgress(progress)) return;
						nextReport = progress + listener.getUpdateInterval();
					}
				}
				// The last report comes with the whole file, so a stop asked meanwhile still counts.
				if (listener != null && listener.onProgress(progress)) return;
			} finally {
				out.close();
				in.close();
			}
			// After a successful rename the partFile.delete() below finds no file, so the finished
			// download survives.
			if (!partFile.renameTo(toFile)) throw new IOException("Unable to rename " + partFile + " to " + toFile);
		} finally {
			connection.disconnect();
			partFile.delete();
		}
	}
}
