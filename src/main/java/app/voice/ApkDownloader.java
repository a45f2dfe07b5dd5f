/*
 * Enqueues one download with the system DownloadManager and registers a receiver for
 * download-complete broadcasts. The receiver acts only on the id this call got back: it
 * unregisters itself, then opens the finished file with an install intent.
 */
package app.voice;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

/**
 * Downloads an app update through the system's DownloadManager into the app's external downloads
 * folder and starts the package installer on the file when the download completes.
 */
public class ApkDownloader {
	private static final String APK_TYPE = "application/vnd.android.package-archive";
	private final Context context;

	public ApkDownloader(Context context) {
		this.context = context.getApplicationContext();
	}

	public void download(String url) {
		final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setMimeType(APK_TYPE);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
		final long id = manager.enqueue(request);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Completion broadcasts arrive for every download in the system, so other ids are
				// skipped.
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) {
					return;
				}
				// Unregistering before the result check means a failed download also stops the
				// listening.
				context.unregisterReceiver(this);
				Uri file = manager.getUriForDownloadedFile(id);
				if (file == null) { // the download failed
					return;
				}
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(file, APK_TYPE);
				// NEW_TASK is required because the activity is started from the application
				// context rather than an Activity.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(install);
			}
		};
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}
}
