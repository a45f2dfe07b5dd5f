/*
 * Drives the Login screen against a TrackingServer. It covers user-name and plate logins, refused
 * input, remembered accounts and their drop-down, the Chinese terms dialog, the update offer and
 * the exit dialog. start builds Login and waits until the model-120 command set for the current
 * country is stored, because Login fetches it on start and later assertions could otherwise race
 * it. logIn picks the tab, fills both fields and taps the button. Outcomes are read from a
 * finished Login with a DeviceTracking intent, stored UserSettings values, toasts, dialogs or the
 * server's recorded requests.
 */
package com.fw.gps.hldw2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import app.voice.UserSettings;

import com.fw.gps.hldw2.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import db.AccountStore;

import java.util.List;
import java.util.Locale;

import model.SavedAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import server.TrackingServer;
import testutil.Loop;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private TrackingServer server;
	private Locale locale;
	private Context context;

	@Before
	public void setUp() {
		// The default locale is saved because termsDialogInChinese changes it.
		locale = Locale.getDefault();
		context = RuntimeEnvironment.getApplication();
		server = TrackingServer.start(context.getString(R.string.server_url));
	}

	@After
	public void tearDown() {
		// Restoring it keeps a Chinese default from leaking into later tests.
		Locale.setDefault(locale);
	}

	/** Starts Login as the app does and waits for the command sets it fetches at start. */
	private Login start() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// The settings key uses the country of the screen's configuration, so it follows each
		// test's locale qualifiers.
		String country = login.getResources().getConfiguration().locale.getCountry();
		// The stored set counts as loaded once it contains "UPLOAD".
		Loop.until(() -> UserSettings.getInstance(login).getString("DeviceSet", "Model120Language" + country).contains("UPLOAD"));
		return login;
	}

	/** Fills the fields on the given tab (0 plate, 1 user name) and taps the login button. */
	private void logIn(Login login, int tab, String name, String password) {
		login.getTabHost().setCurrentTab(tab);
		((EditText) login.findViewById(R.id.et_account)).setText(name);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.bt_login).performClick();
	}

	private void waitForToast(String text) {
		Loop.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void assertOpensTracking(Login login) {
		// On success Login finishes itself and starts DeviceTracking.
		Loop.until(login::isFinishing);
		assertEquals(DeviceTracking.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	private static void click(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		// Idling runs the button's handler before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void userLoginKeepsTheStoredDeviceWhileListed() {
		UserSettings settings = UserSettings.getInstance(context);
		settings.setUserId(1);
		// Device 2 is in demo's list, so login keeps it and fills in its name and model from the
		// list.
		settings.setDeviceId(2);
		Login login = start();
		logIn(login, 1, "demo", "123456");
		assertOpensTracking(login);
		assertEquals(2, settings.getDeviceId());
		assertEquals("B67890", settings.getDeviceName());
		assertEquals(155, settings.getDeviceModel());
		// A user-name login stores login type 0.
		assertEquals(0, settings.getLoginType());
		assertTrue(server.requests().toString().contains("GetDeviceList?"));

		settings.setDeviceId(9); // no longer listed: the first device
		login = start();
		logIn(login, 1, "demo", "123456");
		assertOpensTracking(login);
		// Id 9 is not in the list, so the first listed device, 1, is chosen.
		assertEquals(1, settings.getDeviceId());
		assertEquals("A12345", settings.getDeviceName());
	}

	@Test
	public void plateLoginStoresTheDevice() {
		Login login = start();
		logIn(login, 0, "C24680", "123456");
		assertOpensTracking(login);
		UserSettings settings = UserSettings.getInstance(context);
		// On the plate tab the plate picks the device: C24680 is device 3 with icon 5.
		assertEquals(3, settings.getDeviceId());
		assertEquals("C24680", settings.getDeviceName());
		assertEquals(5, settings.getDeviceIcon());
		assertEquals(0, settings.getUserId());
		// A plate login stores no user id and login type 1.
		assertEquals(1, settings.getLoginType());
	}

	@Test
	public void emptyFieldsAndWrongPasswordsAreRefused() throws Exception {
		Login login = start();
		// Each empty field gives its own toast and sends no request.
		logIn(login, 1, "", "123456");
		assertEquals(login.getString(R.string.username_is_empty), ShadowToast.getTextOfLatestToast());
		Thread.sleep(1100); // the button ignores taps within a second
		// A plate of a single space is refused like an empty one.
		logIn(login, 0, " ", "123456");
		assertEquals(login.getString(R.string.plate_is_empty), ShadowToast.getTextOfLatestToast());
		Thread.sleep(1100);
		logIn(login, 0, "A12345", "");
		assertEquals(login.getString(R.string.input_pass), ShadowToast.getTextOfLatestToast());
		// None of the refusals reached the server.
		assertFalse(server.requests().toString().contains("Login?"));

		Thread.sleep(1100);
		logIn(login, 0, "A12345", "wrong");
		// A wrong password gives device_error on the plate tab and user_error on the user-name
		// tab, and Login stays open.
		waitForToast(login.getString(R.string.device_error));
		Thread.sleep(1100);
		logIn(login, 1, "demo", "wrong");
		waitForToast(login.getString(R.string.user_error));
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void userWithoutPrivilegeStays() {
		Login login = start();
		logIn(login, 1, "guest", "123456");
		// "guest" logs in but lacks privilege, so the screen stays open.
		waitForToast(login.getString(R.string.no_privilege));
		assertFalse(login.isFinishing());
	}

	@Test
	public void rememberedAccountIsListedPickedAndDeleted() {
		AccountStore store = new AccountStore(context);
		for (int i = 1; i <= 5; i++) { // a full user-name tab and one plate
			SavedAccount account = new SavedAccount();
			account.name = "user" + i;
			account.password = "p" + i;
			account.type = "1";
			store.addAccount(account);
		}
		Login login = start();
		((CheckBox) login.findViewById(R.id.cb_remember)).setChecked(true);
		logIn(login, 0, "B67890", "123456");
		assertOpensTracking(login);
		// Five user-name accounts plus the remembered plate give 6.
		assertEquals(6, store.getAccounts().size());

		login = start();
		logIn(login, 1, "demo", "123456");
		assertOpensTracking(login);
		List<SavedAccount> accounts = store.getAccounts();
		// Remembering demo while the user-name tab already holds 5 drops the oldest, user1; the
		// total stays 6 and demo comes last.
		assertEquals("user2", accounts.get(0).name); // the oldest user name went
		assertEquals("demo", accounts.get(5).name);

		login = start();
		EditText account = login.findViewById(R.id.et_account);
		EditText password = login.findViewById(R.id.et_password);
		// The field opens with the last name logged in.
		assertEquals("demo", account.getText().toString()); // remembered
		ListPopupWindow popup = drop(account);
		// The drop-down lists only the 5 accounts of the current tab, user2 to user5 and demo.
		assertEquals(5, popup.getListView().getAdapter().getCount()); // the user-name tab's accounts
		View row = popup.getListView().getAdapter().getView(0, null, popup.getListView());
		TextView name = row.findViewById(R.id.tv_name);
		assertEquals("user2", name.getText().toString());
		// Picking a row fills name and password and closes the popup.
		name.performClick();
		assertEquals("user2", account.getText().toString());
		assertEquals("p2", password.getText().toString());
		assertFalse(popup.isShowing());

		popup = drop(account);
		// Deleting row 0, user2, first asks for confirmation.
		popup.getListView().getAdapter().getView(0, null, popup.getListView()).findViewById(R.id.bt_delete).performClick();
		assertEquals(login.getString(R.string.delete_account), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, store.getAccounts().size());
		// After confirming, 5 accounts remain with user3 first, and the drop-down shows 4.
		assertEquals("user3", store.getAccounts().get(0).name);
		assertEquals(4, drop(account).getListView().getAdapter().getCount());
	}

	/** Taps the account field and returns the drop-down it shows. */
	private static ListPopupWindow drop(EditText account) {
		// A down and an up at (0, 0) make a tap on the field, which opens the drop-down.
		account.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		account.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void termsDialogInChinese() {
		// Both the resource qualifier and the JVM default locale are set to Chinese.
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		Login login = start();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Declining the terms closes Login and leaves them unaccepted.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(login.isFinishing());
		assertFalse(UserSettings.getInstance(context).isTermsAccepted());

		start();
		// The next start shows the terms again; accepting stores that and sets up ImageLoader.
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(UserSettings.getInstance(context).isTermsAccepted());
		assertTrue(ImageLoader.getInstance().isInited());
	}

	private static void waitForUpdateDialog(Login login) {
		// String.valueOf turns the dialog's CharSequence message into a String for equals.
		Loop.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && login.getString(R.string.new_version)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void newerVersionOffersTheUpdate() {
		// The server reports version "2", so an update is offered after login.
		server.setVersion("2");
		Login login = start();
		logIn(login, 1, "demo", "123456");
		waitForUpdateDialog(login);
		click(DialogInterface.BUTTON_POSITIVE);
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor download = manager.query(new DownloadManager.Query());
		assertTrue(download.moveToFirst());
		// Accepting queues a DownloadManager download of the server URL plus "download/app.apk".
		assertEquals(context.getString(R.string.server_url) + "download/app.apk",
				download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));
		long id = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID));
		// Marks the download successful and broadcasts its completion, as DownloadManager does
		// when a download ends.
		shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// On completion an install view intent with the APK MIME type is started.
		assertEquals("application/vnd.android.package-archive", install.getType());

		login = start();
		logIn(login, 1, "demo", "123456");
		waitForUpdateDialog(login);
		// Declining the update goes on to tracking.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertOpensTracking(login);
	}

	@Test
	public void backShowsTheExitDialog() {
		Login login = start();
		// Outside zh the terms are accepted at start with no dialog, so the only dialog that
		// follows is the one raised by back.
		assertTrue(UserSettings.getInstance(context).isTermsAccepted()); // outside zh: at once, no dialog
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(login.getString(R.string.exit_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
