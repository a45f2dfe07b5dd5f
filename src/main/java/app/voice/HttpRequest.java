/*
 * Encodes the params as a form body and POSTs it to the server_url string resource plus the method
 * name, on a new thread. The outcome goes back through a main-looper Handler. There the progress
 * dialog is dismissed, and then either a failure toast appears or the listener receives the body
 * with the method and request code. The method and request code let one listener tell several
 * requests apart. Each execute() starts its own thread, and the listener must be set before the
 * reply arrives.
 */
package app.voice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One call to the tracking server: POSTs the params as form fields to the server address plus the
 * method name, off the main thread, and hands the reply body to the listener on the main thread.
 */
public class HttpRequest {

	public interface ResponseListener {
		/**
		 * Runs on the main thread, and only for a 200 reply; body is the whole reply decoded as
		 * UTF-8.
		 */
		void onResponse(String method, int requestCode, String body);
	}

	private final Context context;
	private final int requestCode;
	private final String progressText;
	private final String method;
	private ResponseListener listener;
	private ProgressDialog progressDialog;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public HttpRequest(Context context, int requestCode, boolean showProgress, String method) {
		// true uses the loading string as the dialog text; false passes null, so no dialog is
		// shown.
		this(context, requestCode, showProgress ? context.getString(R.string.loading) : null, method);
	}

	/** A null progressText shows no dialog while waiting. */
	public HttpRequest(Context context, int requestCode, String progressText, String method) {
		this.context = context;
		this.requestCode = requestCode;
		this.progressText = progressText;
		this.method = method;
	}

	public void setResponseListener(ResponseListener listener) {
		this.listener = listener;
	}

	public void execute(HashMap<String, Object> params) {
		// A ProgressDialog needs an Activity window, so other contexts get no dialog.
		if (progressText != null && context instanceof Activity) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(progressText);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		final String address = context.getString(R.string.server_url) + method;
		// Encoding happens on the caller's thread before the worker starts, so later changes to
		// params do not reach the request.
		final String form = encode(params);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					// Any failure, including a non-200 status, leaves body null.
					body = post(address, form);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String reply = body;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// null means failure; an empty but successful reply still reaches the
						// listener.
						if (reply == null) {
							Toast.makeText(context, R.string.loading_fail, Toast.LENGTH_LONG).show();
						} else if (listener != null) {
							listener.onResponse(method, requestCode, reply);
						}
					}
				});
			}
		}).start();
	}

	private static String encode(Map<String, Object> params) {
		StringBuilder form = new StringBuilder();
		try {
			for (Map.Entry<String, Object> field : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				// For example, {a=1, b="x y"} gives "a=1&b=x+y" in the map's iteration order. A
				// null value is sent as the text "null" through String.valueOf.
				form.append(URLEncoder.encode(String.valueOf(field.getKey()), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			// UTF-8 support is guaranteed by Java, so this branch does not run in practice.
			throw new IllegalStateException(e);
		}
		return form.toString();
	}

	private static String post(String address, String form) throws java.io.IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
