/*
 * Runs HttpRequest against a local TrackingServer at the app's server URL. One test checks the
 * posted fields and that the reply reaches the listener on the main looper with its method name
 * and request code; the other stops the server first and expects the failure toast and no
 * callback.
 */
package app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.TrackingServer;
import testutil.Loop;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Slots for the method name, request code and body, filled by the listener; the body stays
	 * null until a reply arrives.
	 */
	private final String[] reply = new String[3];

	private void login(String method) {
		// Request code 7 and the method name come back in the callback, which the first test
		// checks.
		HttpRequest request = new HttpRequest(activity, 7, true, method);
		request.setResponseListener(new HttpRequest.ResponseListener() {
			@Override
			public void onResponse(String name, int requestCode, String body) {
				// Fails the test if the callback runs off the main looper.
				assertEquals(Looper.getMainLooper(), Looper.myLooper());
				reply[0] = name;
				reply[1] = String.valueOf(requestCode);
				reply[2] = body;
			}
		});
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("Name", "demo");
		params.put("Pass", "123456");
		params.put("LoginType", 0);
		request.execute(params);
	}

	@Test
	public void postsTheFieldsAndHandsTheReplyToTheListenerOnTheMainThread() throws Exception {
		TrackingServer server = TrackingServer.start(activity.getString(R.string.server_url));
		login("Login");
		// The reply is asynchronous, so the test waits on it instead of asserting at once.
		Loop.until(() -> reply[2] != null);
		assertEquals("Login", reply[0]);
		assertEquals("7", reply[1]);
		assertEquals(0, new JSONObject(reply[2]).getInt("state"));
		// The server records each request as the method name followed by "?" and the fields.
		assertTrue(server.requests().get(0).startsWith("Login?"));
		assertTrue(server.requests().get(0).contains("Name=demo"));
	}

	@Test
	public void anUnreachableServerGivesTheToastAndNoCallback() {
		// Started, then stopped, so nothing answers at that URL.
		TrackingServer.start(activity.getString(R.string.server_url)).stop();
		login("Login");
		// Waits for the toast rather than the reply, which never comes.
		Loop.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.loading_fail), ShadowToast.getTextOfLatestToast());
		assertNull(reply[2]);
	}
}
