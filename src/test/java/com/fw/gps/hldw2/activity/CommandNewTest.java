/*
 * Drives the CommandNew screen under Robolectric against a TrackingServer started for each test.
 * It checks that the command rows depend on the stored device model, and that confirm, form, SMS
 * and local rows each end in the expected request, SMS or started activity. It also checks how
 * replies for sending and polling are handled. Every test goes through open, which writes the
 * device id and model to UserSettings before the activity is built. Results are read from the
 * server's recorded request strings through count and sent, and toasts and dialogs are awaited
 * with Loop.until.
 */
package com.fw.gps.hldw2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Set;

import com.fw.gps.hldw2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.voice.UserSettings;
import server.TrackingServer;
import testutil.Loop;

@RunWith(RobolectricTestRunner.class)
public class CommandNewTest {
	private Context context;
	/**
	 * A new server per test, so every request count below starts from zero.
	 */
	private TrackingServer server;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Started at the URL the app reads from its own resources, so the activity's requests
		// reach this server.
		server = TrackingServer.start(context.getString(R.string.server_url));
	}

	/** Opens CommandNew as the tracking screen does, for the current device, and waits for its values. */
	private CommandNew open(int deviceId, int model) {
		// Written before buildActivity because the screen reads the device when it is created;
		// models 120 and 155 give different row sets.
		UserSettings.getInstance(context).setDeviceId(deviceId);
		UserSettings.getInstance(context).setDeviceModel(model);
		CommandNew activity = Robolectric.buildActivity(CommandNew.class,
				new Intent(context, CommandNew.class)).setup().get();
		// Waits for exactly one command-set request for this device and for the loading dialog to
		// close, so the adapter is filled before a test reads it.
		Loop.until(() -> count("GetCommandSet?DeviceID=" + deviceId) == 1
				&& !ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	private long count(String request) {
		// Matching is by prefix, so "GetCommandSet?DeviceID=1" counts any request that begins that
		// way.
		return server.requests().stream().filter(r -> r.startsWith(request)).count();
	}

	private String sent() {
		// reduce keeps the right operand at each step, which yields the latest send request, or
		// null when nothing was sent.
		return server.requests().stream().filter(r -> r.startsWith("SendCommandByAPP"))
				.reduce((a, b) -> b).orElse(null);
	}

	private ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.command_new_list);
	}

	private String title(ListView list, int position) {
		// getView is given no recycled view, so the row is built fresh from the adapter's data for
		// that position.
		return ((TextView) list.getAdapter().getView(position, null, list)
				.findViewById(R.id.command_row_item_title)).getText().toString();
	}

	private AlertDialog click(Activity activity, int position) {
		shadowOf(list(activity)).performItemClick(position);
		// The cast assumes the row shows an AlertDialog; rows that start an activity ignore this
		// return value.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the positive button posted, such as a send or a toast.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void awaitSuccess() {
		// The "maybe success" toast is shown once a send request has had its reply.
		Loop.until(() -> context.getString(R.string.MESSAGE_SENDING_COMMAND_MAYBE_SUCCESS)
				.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void listsTheModelsCommandsFetchingTheSetWhenNoneIsStored() {
		ListView list = list(open(1, 120));
		// Device 1 on model 120 has no stored set, so the format is fetched exactly once.
		assertEquals(1, count("GetDeviceSetFormat"));
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("Device info", title(list, 0));
		assertEquals(context.getString(R.string.offline_activation), title(list, 8));
		ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.command_row_icon);
		assertEquals(R.drawable.cmd_info, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// model 155 reads the set stored by the first fetch, and gets no offline activation row
		list = list(open(2, 155));
		// The count is still 1: the second open, for device 2, fetched no new format.
		assertEquals(1, count("GetDeviceSetFormat"));
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Work mode", title(list, 6));
	}

	@Test
	public void confirmCommandIsSentAndItsReplyPolled() {
		CommandNew activity = open(1, 120);
		// Row 4 asks for confirmation instead of showing a form.
		AlertDialog dialog = click(activity, 4);
		assertEquals("Locate the device now?", shadowOf(dialog).getMessage().toString());
		ok(dialog);
		awaitSuccess();
		assertTrue(sent().contains("CommandType=CR"));
		// A confirm command carries an empty parameter, either before a following "&" or as the
		// last field.
		assertTrue(sent().contains("Paramter=&") || sent().endsWith("Paramter="));
		// After the send, the reply is polled with the command id the send returned, here 1.
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GetResponse") && r.contains("CommandID=1")));
	}

	@Test
	public void formIsFilledSentJoinedAndStoppedByAnInvalidField() {
		CommandNew activity = open(1, 120);
		AlertDialog dialog = click(activity, 7);
		LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
		// The form's inputs are at child indices 1, 3 and 5 of the dialog view.
		EditText level = (EditText) form.getChildAt(1);
		Spinner choice = (Spinner) form.getChildAt(3);
		EditText phone = (EditText) form.getChildAt(5);
		assertEquals("2", level.getText().toString());
		assertEquals(0, choice.getSelectedItemPosition());
		assertEquals("13800000000", phone.getText().toString());
		choice.setSelection(1);
		phone.setText("10086");
		ok(dialog);
		awaitSuccess();
		// Fields are joined with "|" in form order, with a trailing "|": level 2, spinner position
		// 1 read as "Off", then 10086.
		assertTrue(sent().contains("Paramter=2|Off|10086|"));

		// an interval below its minimum shows the invalid-data toast and sends nothing
		dialog = click(activity, 6);
		((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).setText("9");
		ok(dialog);
		assertEquals(context.getString(R.string.MESSAGE_DATA_INVALID), ShadowToast.getTextOfLatestToast());
		// The send count stays at 1, so validation stops the command before any request.
		assertEquals(1, count("SendCommandByAPP"));
	}

	@Test
	public void offlineActivationSendsTheSmsToTheSimNumber() {
		CommandNew activity = open(1, 120);
		AlertDialog dialog = click(activity, 8);
		ok(dialog);
		// With no SIM number stored, OK on the activation row opens a second dialog asking for
		// one, and no SMS is sent yet.
		AlertDialog reopened = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(dialog, reopened);
		assertTrue(reopened.isShowing());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		((EditText) shadowOf(reopened).getView()).setText("13912345678");
		ok(reopened);
		// Once a number is entered, the SMS goes to it and the number is saved in UserSettings.
		assertEquals("13912345678", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("LMT,0#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals("13912345678", UserSettings.getInstance(context).getSimNumber());
	}

	@Test
	public void localCommandsOpenTheirScreensAndRemindsResultIsSent() {
		CommandNew activity = open(1, 120);
		click(activity, 0);
		assertEquals(DeviceInfo.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		click(activity, 3);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommandWeb.class.getName(), web.getComponent().getClassName());
		// The help page URL is the server URL followed by "help".
		assertEquals(context.getString(R.string.server_url) + "help", web.getStringExtra("url"));

		click(activity, 2);
		Intent remind = shadowOf(activity).getNextStartedActivity();
		// The first Remind gets no "clock" extra, since no reminder is stored yet.
		assertNull(remind.getStringExtra("clock"));
		Remind screen = Robolectric.buildActivity(Remind.class, remind).setup().get();
		((EditText) screen.findViewById(R.id.remind_clock)).setText("08:00");
		screen.findViewById(R.id.remind_ok).performClick();
		assertTrue(screen.isFinishing());
		// Handing Remind's result code and intent back to CommandNew is what triggers the REMIND
		// send.
		shadowOf(activity).receiveResult(remind, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		awaitSuccess();
		assertTrue(sent().contains("CommandType=REMIND") && sent().contains("Paramter=08:00"));

		// the stored reminder is the one the next Remind starts from
		Loop.until(() -> count("GetCommandSet") == 3 && !ShadowDialog.getLatestDialog().isShowing());
		click(activity, 2);
		assertEquals("08:00", shadowOf(activity).getNextStartedActivity().getStringExtra("clock"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void unansweredPollIsRetriedFiveSecondsLaterWithoutBlocking() {
		CommandNew activity = open(1, 120);
		long start = System.currentTimeMillis();
		// isResponse 0 means no answer yet; the call must return at once rather than wait out the
		// retry delay, which the 4 s bound checks.
		activity.onResponse("GetResponse", 3, "{\"state\":0,\"isResponse\":0}");
		assertTrue(System.currentTimeMillis() - start < 4000);
		// Advancing the main looper clock by 5 s fires the scheduled retry, which is the first
		// GetResponse request in this test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Loop.until(() -> count("GetResponse") == 1);
	}

	@Test
	public void notInAllowedModeReplyReloadsTheValuesAndEndsItsTimerThread() {
		CommandNew activity = open(1, 120);
		// Threads are snapshotted before the reply, so only timer threads started later are
		// tracked.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// The reply "-5" makes the screen fetch the command set again, bringing the count to 2.
		activity.onResponse("SendCommandByAPP", 0, "-5");
		Loop.until(() -> count("GetCommandSet") == 2);
		// java.util.Timer names its threads "Timer-" plus a number; waiting until no new one is
		// left shows the timer has ended.
		Loop.until(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
	}
}
