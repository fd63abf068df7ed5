/*
 * Streams one HTTP or HTTPS response into a file, after rejecting error statuses and listed MIME
 * types; both checks happen before the file is opened. The listener gets the Content-Length,
 * chooses how many bytes pass between progress calls, and can stop the copy by returning true. A
 * failed or stopped copy deletes the file, and the connection is disconnected on every path.
 */
package com.dorveto.lagudjviraloffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP(S), reporting progress to a listener that can cancel it.
 */
final class UrlDownloader
{
	interface Listener
	{
		void setTotalBytes(long totalBytes);

		int getBufferSize();

		/**
		 * @return true to stop the download, which then leaves no file
		 */
		boolean onProgress(long progressBytes);
	}

	private UrlDownloader()
	{
	}

	static void download(final String fromUri, final File outputFile, final String acceptHeader,
		final Collection<String> unacceptableMimeTypes, final Listener listener) throws IOException
	{
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		connection.setInstanceFollowRedirects(true);
		if (acceptHeader != null)
		{
			connection.setRequestProperty("Accept", acceptHeader);
		}
		try
		{
			final int code = connection.getResponseCode();
			if (code >= 400)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			final String contentType = connection.getContentType();
			// "Audio/OGG; charset=x" becomes "audio/ogg"; a missing header gives "".
			final String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
			{
				throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
			}
			// getContentLength gives -1 when the server sends no length.
			listener.setTotalBytes(connection.getContentLength());
			final int step = listener.getBufferSize();
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(outputFile))
			{
				final byte[] buffer = new byte[8192];
				long bytes = 0;
				long reported = 0;
				for (int n; !cancelled && (n = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, n);
					bytes += n;
					// With a step of 65536 and full 8192-byte reads, progress is reported every
					// eighth chunk. A step of 0 or less reports after each chunk.
					if (bytes - reported >= step)
					{
						reported = bytes;
						cancelled = listener.onProgress(bytes);
					}
				}
				// A last report for the bytes read since the latest one, so the listener sees the
				// final total. Its answer can still cancel and delete the file.
				if (!cancelled && reported != bytes)
				{
					cancelled = listener.onProgress(bytes);
				}
			}
			catch (final IOException e)
			{
				outputFile.delete();
				throw e;
			}
			if (cancelled)
			{
				outputFile.delete();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
