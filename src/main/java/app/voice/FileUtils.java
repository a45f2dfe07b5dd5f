/*
 * Streams an HTTP response body into a file under the app's external files folder and returns the
 * byte count, or -1 on any failure.
 */
package app.voice;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves files fetched from the network into the app's external files folders.
 */
public class FileUtils {

	/**
	 * Fetches the file at path (an http address) into the external files folder under name, on the
	 * caller's thread; returns the byte count, or -1 when it fails.
	 */
	public static int saveFile(Context context, String path, String folder, String name) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
			try {
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(30000);
				// Any status other than 200 gives -1 before a file is created.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return -1;
				}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(new File(context.getExternalFilesDir(folder), name));
				int size = 0;
				byte[] buffer = new byte[4096];
				// The loop ends when read returns no more bytes; each chunk's length is added to
				// size.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					size += n;
				}
				out.close();
				in.close();
				return size;
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
