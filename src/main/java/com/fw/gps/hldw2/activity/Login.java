/*
 * Shows the login screen, sends the login request and routes each server reply until the app moves
 * on to the tracking screen. A TabHost switches between a plate/device login (tab 0) and a
 * username login (tab 1), and one account field and one password field are shared by both.
 * Remembered accounts come from AccountStore and appear in a drop-down through AccountAdapter.
 * Every HttpRequest reports back to onResponse, which branches on request code: 0 is the login, 1
 * is the device list that a username login triggers next, and 2 is the device-set format fetched
 * once at startup. Results are stored in UserSettings before DeviceTracking is started.
 */
package com.fw.gps.hldw2.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import app.voice.ApkDownloader;
import app.voice.HttpRequest;
import app.voice.HttpRequest.ResponseListener;
import app.voice.UserSettings;

import com.fw.gps.hldw2.R;
import com.fw.gps.util.Application;
import com.fw.gps.util.DropEditText;

import db.AccountStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import model.SavedAccount;

import map.MapFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends TabActivity implements OnClickListener, ResponseListener {

	/**
	 * Tags for the two tabs. The plate tab is added first, so it is index 0 and the username tab
	 * is index 1, and the rest of the class relies on those indices.
	 */
	private static String tabUsername = "tab_username";
	private static String tabPlate = "tab_plate";

	/**
	 * Request code for the device-set-format call. It must differ from 0 (login) and 1 (device
	 * list), because onResponse uses the code alone to decide which reply it has.
	 */
	private final int requestCode = 2;

	private Button loginButton;
	private CheckBox rememberCheck;
	private Spinner languageSpinner;
	private TabHost tabHost;
	private DropEditText accountInput;
	private EditText passwordInput;
	private ProgressDialog progressDialog;
	private List<SavedAccount> accounts;
	private List<SavedAccount> userAccounts;
	private List<SavedAccount> deviceAccounts;
	AccountStore accountStore;
	AccountAdapter accountAdapter;

	/**
	 * Per-tab copies of the field text, so that switching tabs can swap what the account and
	 * password fields show. They stay null until the first tab change.
	 */
	private String userTabUsername;
	private String userTabPassword;
	private String deviceTabUsername;
	private String deviceTabPassword;

	/**
	 * Latest parsed reply, overwritten by every branch of onResponse. The update dialog's No
	 * button reads this field when it is clicked, not a copy taken when the dialog was built.
	 */
	JSONObject response;

	/**
	 * Time of the last accepted login click, used to ignore a second tap that comes within one
	 * second.
	 */
	private long lastClickTime = 0;

	/**
	 * Each message creates a new non-cancelable spinner dialog and keeps it in progressDialog,
	 * replacing any earlier reference.
	 */
	private Handler progressShowHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(Login.this);
				progressDialog.setMessage(getResources().getString(R.string.loading));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Dismisses only the dialog most recently stored in progressDialog. The null check covers a
	 * dismiss message that arrives before any show message.
	 */
	private Handler progressDismissHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {

				e.printStackTrace();
			}

		}
	};

	/**
	 * Shows the generic load-failure toast for every message, whatever its contents.
	 */
	private Handler toastHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				Toast.makeText(Login.this, R.string.loading_fail, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title feature has to be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		tabHost = getTabHost();
		
		View tabUsernameView = LayoutInflater.from(this).inflate(R.layout.item_tab, null);
		((TextView) tabUsernameView.findViewById(R.id.label)).setText(R.string.UserName);
		View tabPlateView = LayoutInflater.from(this).inflate(R.layout.item_tab, null);
		((TextView) tabPlateView.findViewById(R.id.label)).setText(R.string.Plate);
		
		// 创建tab的标签 
		tabHost.addTab(tabHost.newTabSpec(tabPlate).setIndicator(tabPlateView).setContent(R.id.user));
		tabHost.addTab(tabHost.newTabSpec(tabUsername).setIndicator(tabUsernameView).setContent(R.id.company));
		// On a tab change, the text in the fields is saved into one pair of per-tab fields and the
		// other pair is loaded. The hint and drop-down list are switched to match the new tab.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				Log.i(tabId, tabId);
				if(tabId == Login.tabUsername){
					accountInput.setHint(R.string.tip_username);
					userTabUsername = accountInput.getText().toString().trim();
					userTabPassword = passwordInput.getText().toString().trim();
					accountInput.setText(deviceTabUsername);
					passwordInput.setText(deviceTabPassword);
					accountAdapter.setAccounts(userAccounts);
				} else {
					accountInput.setHint(R.string.tip_plate);
					deviceTabUsername = accountInput.getText().toString().trim();
					deviceTabPassword = passwordInput.getText().toString().trim();
					accountInput.setText(userTabUsername);
					passwordInput.setText(userTabPassword);
					accountAdapter.setAccounts(deviceAccounts);
				}
			}
			
		});
		
		// The tab listener above reads these fields, so these lookups must stay ahead of the
		// setCurrentTab call further down, which can fire that listener.
		accountInput = (DropEditText)findViewById(R.id.et_account);
		passwordInput = (EditText)findViewById(R.id.et_password);
		languageSpinner = (Spinner)findViewById(R.id.sp_language);
		
		userAccounts = new ArrayList<SavedAccount>();
		deviceAccounts = new ArrayList<SavedAccount>();
		accountStore = new AccountStore(this);
		accounts = accountStore.getAccounts();
		// Stored accounts are split by type: "0" goes to the device list and any other number to
		// the user list. A non-numeric type makes parseInt throw.
		for(int i = 0; i < accounts.size(); i ++) {
			SavedAccount account = accounts.get(i);
			if(Integer.parseInt(account.type) == 0) {
				deviceAccounts.add(account);
			} else {
				userAccounts.add(account);
			}
		}
		accountAdapter = new AccountAdapter(this);
		accountInput.setAdapter(accountAdapter);
		
		String[] languageStrings = new String[]{getResources().getString(R.string.chinese),getResources().getString(R.string.english),getResources().getString(R.string.traditional_chinese)};
		ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,languageStrings);
		languageSpinner.setAdapter(languageAdapter);
		// The map selection is kept 1-based while the spinner is 0-based. For example, a stored 2
		// selects position 1. Zero means nothing has been saved yet.
		if(UserSettings.getInstance(this).getMapSelection() > 0 && languageSpinner.getCount() > 1){
			languageSpinner.setSelection(UserSettings.getInstance(this).getMapSelection() - 1);
		}else{
			// First run: a locale containing "zh" stores selection 2 and shows position 1. Any
			// other locale stores 1 and shows position 0.
			if(Locale.getDefault().toString().indexOf("zh") > -1){
				UserSettings.getInstance(this).setMapSelection(2);
				languageSpinner.setSelection(1);
			}else{
				UserSettings.getInstance(this).setMapSelection(1);
				languageSpinner.setSelection(0);
			}
		}
		
		// Any spinner choice is saved as position + 1 right away, keeping the stored value in the
		// range 1 to 3.
		languageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				UserSettings.getInstance(Login.this).setMapSelection(position + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		rememberCheck = (CheckBox)findViewById(R.id.cb_remember);
		rememberCheck.setChecked(UserSettings.getInstance(this).isRememberPassword());
		loginButton = (Button)findViewById(R.id.bt_login);
		loginButton.setOnClickListener(this);
		// Login type 0 marks a username login, so the username tab (index 1) opens. Any other
		// value opens the plate tab.
		if(UserSettings.getInstance(this).getLoginType() == 0){
			accountInput.setHint(R.string.tip_username);
			tabHost.setCurrentTab(1);
			accountAdapter.setAccounts(userAccounts);
		} else {
			accountInput.setHint(R.string.tip_plate);
			tabHost.setCurrentTab(0);
			accountAdapter.setAccounts(deviceAccounts);
		}
		
		TextView moreTextView = (TextView)findViewById(R.id.more);
		// Outside Chinese locales the link text is hidden and the terms are accepted
		// automatically, so services start without a dialog.
		if (Locale.getDefault().toString().toLowerCase().contains("zh")) {
			moreTextView.setMovementMethod(LinkMovementMethod.getInstance());
			moreTextView.setText(Html.fromHtml(getResources().getString(R.string.more)));
		} else {
			moreTextView.setVisibility(View.GONE);
			UserSettings.getInstance(this).setTermsAccepted(true);
			((Application)getApplication()).initServices();
		}

		// In a Chinese locale, the terms dialog appears until the user has agreed. Agreeing
		// records acceptance and starts services, and disagreeing closes the activity. The dialog
		// cannot be cancelled, so one of the two buttons must be pressed.
		if (Locale.getDefault().toString().toLowerCase().contains("zh") && !UserSettings.getInstance(this).isTermsAccepted()) {
			TextView termsTextView = new TextView(this);
			termsTextView.setPadding(20, 20, 20, 20);

			String msg = getResources().getString(R.string.disclaimer);

			termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
			termsTextView.setText(Html.fromHtml(msg));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.terms_dialog_title);
			builder.setView(termsTextView);
			builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UserSettings.getInstance(Login.this).setTermsAccepted(true);
					((Application)getApplication()).initServices();
				}
			});
			builder.setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();				
				}
			});
			AlertDialog termsDialog = builder.create();
			termsDialog.setCancelable(false);
			termsDialog.show();
		}
		
		// This runs after the tab selection, so the remembered credentials replace any text the
		// tab listener put in the fields.
		if(UserSettings.getInstance(this).isRememberPassword()){
			accountInput.setText(UserSettings.getInstance(this).getSavedName());
			passwordInput.setText(UserSettings.getInstance(this).getSavedPassword());
		}

		// Fired on every creation. The reply arrives in onResponse under requestCode.
		fetchDeviceSetFormat();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On a press that lands outside the focused EditText, the soft keyboard is hidden and the
		// event is still dispatched normally.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isTouchOutsideEditText(v, event)) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(event);
		}
		// Events other than a press go to the window first and fall back to onTouchEvent only if
		// nothing consumed them.
		if (getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return onTouchEvent(event);
	}
	
	/**
	 * Returns true only when the focused view is an EditText and the touch falls outside its
	 * window bounds. The bounds are strict, so with left 10 and width 100 a touch at x 110 counts
	 * as outside. A null or non-EditText view gives false.
	 */
	public boolean isTouchOutsideEditText(View view, MotionEvent event) {
		boolean result = false;
		if (view != null && (view instanceof EditText)) {
			int[] location = { 0, 0 };
			view.getLocationInWindow(location);
			int left = location[0], top = location[1], right = left + view.getWidth(), bottom = top + view.getHeight();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
			} else {
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public void onClick(View v) {
		// Taps within 1000 ms of the last accepted tap are dropped. The timestamp is updated only
		// for accepted taps, so steady fast tapping still gets through once a second.
		if (System.currentTimeMillis() - lastClickTime < 1000) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		// Maps the stored 1-based selection to map-type arguments for MapFragment. For selection 1
		// the choice also depends on the overseas flag, a Chinese mainland locale, and whether
		// hasGoogleServices finds both packages.
		switch(UserSettings.getInstance(this).getMapSelection()){
		case 1:
			if(!Application.isOverseas && Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn") || !this.hasGoogleServices()){
				MapFragment.setMapType(4, 1);
			}else{
				MapFragment.setMapType(2, 1);
			}
			break;
		case 2:
			MapFragment.setMapType(1, 1);
			break;
		case 3:
			MapFragment.setMapType(3, 1);
		}
		UserSettings.getInstance(this).setRememberPassword(rememberCheck.isChecked());
		String account = accountInput.getText().toString().trim();
		String password = passwordInput.getText().toString().trim();
		// Empty-field checks run after trimming. The empty-account message depends on which tab is
		// open.
		if(account == null || account.length() == 0){
			if(tabHost.getCurrentTabTag() == tabUsername){
				Toast.makeText(this, R.string.username_is_empty, Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(this, R.string.plate_is_empty, Toast.LENGTH_LONG).show();
			}
			return;
		}else if(password == null || password.length() == 0){
			Toast.makeText(this, R.string.input_pass, Toast.LENGTH_LONG).show();
			return;
		}

		// Request code 0 marks the login reply in onResponse.
		HttpRequest request = new HttpRequest(this, 0, (String) getResources()
				.getText(2131493073), "Login");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("Name", account);
		params.put("Pass", password);
		// The plate tab (index 0) sends LoginType 1, and the username tab sends 0.
		if(tabHost.getCurrentTab() == 0){
			params.put("LoginType", 1);
		}else{
			params.put("LoginType", 0);
		}
		request.setResponseListener(this);
		request.execute(params);
	}
	
	
	
	/**
	 * Stores the warning flags, command flags and key from the login info, then moves on by tab.
	 * The username tab records the user and requests the device list. The plate tab records the
	 * single device and opens DeviceTracking directly. A JSONException in the first block skips
	 * only the flags, and the second block still runs.
	 */
	private void handleLoginInfo(JSONObject response){
		String warnStr;
		try {
			warnStr = response.getString("warnStr");
			// An empty warnStr is replaced by a fixed default. The split needs at least 13
			// dash-separated parts, because indices up to 12 are read.
			if (warnStr == null || warnStr.length() == 0) {
					warnStr = "0-0-0-1-1-1-1-1-1-1-1-1-1";
			}
			String strWarn[] = warnStr.split("-");
			UserSettings.getInstance(Login.this).setFirstWarnEnabled(Integer.parseInt(strWarn[0]) == 1);
			UserSettings.getInstance(Login.this).setSecondWarnEnabled(Integer.parseInt(strWarn[1]) == 1);
			UserSettings.getInstance(Login.this).setThirdWarnEnabled(Integer.parseInt(strWarn[2]) == 1);
			// Builds a four-character string from parts 10, 4, 11 and 12 in that order, turning
			// each 1 into "0" and anything else into "1". For example, the values 1,0,1,1 give
			// "0100".
			UserSettings.getInstance(Login.this).setCommandFlags(
					(Integer.parseInt(strWarn[10]) == 1 ? "0" : "1") +
					(Integer.parseInt(strWarn[4]) == 1 ? "0" : "1") +
					(Integer.parseInt(strWarn[11]) == 1 ? "0" : "1") +
					(Integer.parseInt(strWarn[12]) == 1 ? "0" : "1") 
			);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			// A missing key2018 is stored as an empty string, so the value from a previous login
			// is not kept.
			if (response.has("key2018"))
				UserSettings.getInstance(Login.this).setKey2018(response.getString("key2018"));
			else
				UserSettings.getInstance(Login.this).setKey2018("")	;
			if(tabHost.getCurrentTab() == 1){
				int userID = response.getInt("userID");
				// When a different user logs in, the selected device is cleared so the device-list
				// reply picks a new default.
				if (UserSettings.getInstance(Login.this).getUserId() != userID) {
					UserSettings.getInstance(Login.this).setDeviceId(0);
					UserSettings.getInstance(Login.this).setDeviceName(null);
				}
				UserSettings.getInstance(Login.this).setUserId(userID);
				UserSettings.getInstance(Login.this).setTimeZone(response.getString("timeZone"));
				// Request code 1 routes the reply to the device-list branch. PageCount 10000 with
				// PageNo 1 asks for the whole list in one page.
				HttpRequest request = new HttpRequest(this, 1, (String) getResources()
						.getText(R.string.loading), "GetDeviceList");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("ID", UserSettings.getInstance(Login.this).getUserId());
				params.put("PageNo", 1);
				params.put("PageCount", 10000);
				params.put("TypeID", 0);
				params.put("IsAll", true);
				params.put("Language", getResources().getConfiguration().locale.getLanguage());
				request.setResponseListener(this);
				request.execute(params);
			
			}else{
				// Device login: the user id is reset to 0, and the activity goes straight to
				// tracking without fetching a list.
				int deviceID = response.getInt("deviceID");
				UserSettings.getInstance(Login.this).setDeviceId(deviceID);
				UserSettings.getInstance(Login.this).setDeviceName(response.getString("deviceName"));
				UserSettings.getInstance(Login.this).setDeviceModel(response.getInt("model"));
				UserSettings.getInstance(Login.this).setDeviceIcon(response.getInt("icon"));
				UserSettings.getInstance(Login.this).setModelName(response.getString("modelName"));
				UserSettings.getInstance(Login.this).setUserId(0);
				UserSettings.getInstance(Login.this).setTimeZone(response.getString("timeZone"));
				Intent intent = new Intent();
				intent.setClass(this, DeviceTracking.class);
				startActivity(intent);
				Login.this.finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles all HttpRequest replies, choosing the branch by request code. Malformed JSON in any
	 * branch is caught, and the screen stays as it is.
	 */
	@Override
	public void onResponse(String action, int requestCode, String content) {
		try {
			if(requestCode == 0){
				response = new JSONObject(content);
				int state = response.getInt("state");
				// Any non-zero state is treated as bad credentials for the current tab, and
				// nothing is saved.
				if(state != 0){
					if(tabHost.getCurrentTab() == 1){
						Toast.makeText(this, R.string.user_error, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(this, R.string.device_error, Toast.LENGTH_LONG).show();
					}
					return;
				}
				// The name and password are saved only when "remember" is checked. Otherwise the
				// saved values are set to empty strings.
				if(rememberCheck.isChecked()) {
					UserSettings.getInstance(this).setSavedName(accountInput.getText().toString());
					UserSettings.getInstance(this).setSavedPassword(passwordInput.getText().toString());
				} else {
					UserSettings.getInstance(this).setSavedName("");
					UserSettings.getInstance(this).setSavedPassword("");
				}
				
				// With five accounts of this type already stored, the first one in the list is
				// deleted from the store before the new one is added. The account type is the tab
				// index, which matches the split done in onCreate.
				if(rememberCheck.isChecked()) {
					if(tabHost.getCurrentTab() == 1){
						if(userAccounts.size() == 5) accountStore.deleteAccount(userAccounts.get(0).name);						
					}else{
						if(deviceAccounts.size() == 5) accountStore.deleteAccount(deviceAccounts.get(0).name);						
					}
					SavedAccount account = new SavedAccount();
					account.name = accountInput.getText().toString();
					account.password = passwordInput.getText().toString();
					account.type = String.valueOf(tabHost.getCurrentTab());
					accountStore.addAccount(account);
				}
				
				// getVersionCode returns 0 on failure, and a 0 skips the update check.
				int currentVersion = getVersionCode();
				int tabCurrent = tabHost.getCurrentTab();
				if(tabCurrent == 1){
					UserSettings.getInstance(Login.this).setLoginType(0);
					response = new JSONObject(response.getString("userInfo"));
				}else{
					UserSettings.getInstance(Login.this).setLoginType(1);
					response = new JSONObject(response.getString("deviceInfo"));
				}
				// The server version is parsed as a double and compared with the installed version
				// code. For example, "12" against 11 offers the update. Choosing Yes starts the
				// download without continuing the login, and choosing No continues with
				// handleLoginInfo.
				if (currentVersion != 0 && Double.parseDouble(response.getString("version")) > currentVersion) {
					final String url = response.getString("url");
					AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
					builder.setMessage(R.string.new_version);
					builder.setTitle(R.string.Title);
					builder.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new ApkDownloader(Login.this).download(url);
								}
							});
					builder.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									handleLoginInfo(response);
								}
							});

					builder.create().show();
				}else{
					handleLoginInfo(response);
				}
			}else if(requestCode == 1){
				// Device-list reply. The list is stored on the Application first, and the loops
				// below read it back from there.
				response = new JSONObject(content);
				int state = response.getInt("state");
				if(state == 0){
					((Application)getApplication()).setDeviceList(response.getJSONArray("arr"), content);
					// The device id is cleared and then set again only if the previously selected
					// device is still in the list, together with that device's details.
					int currentDeviceID = UserSettings.getInstance(this).getDeviceId();
					UserSettings.getInstance(this).setDeviceId(0);
					for(int i = 0; i < Application.getDeviceList().length(); i++){
						JSONObject object = Application.getDeviceList().getJSONObject(i);
						if(currentDeviceID == object.getInt("id")){
							UserSettings.getInstance(this).setDeviceId(object.getInt("id"));
							UserSettings.getInstance(this).setDeviceName(object.getString("name"));
							UserSettings.getInstance(this).setDeviceModel(object.getInt("model"));
							UserSettings.getInstance(this).setDeviceIcon(object.getInt("icon"));
							UserSettings.getInstance(this).setModelName(object.getString("modelName"));
							UserSettings.getInstance(this).setSendCommand(object.getString("sendCommand"));
							break;
						}
					}
					
					// If there was no match, the first device becomes the default. With an empty
					// list the id stays 0, and tracking opens anyway.
					if(UserSettings.getInstance(this).getDeviceId() == 0 && Application.getDeviceList().length() > 0){
						JSONObject defaultDeviceJSon = Application.getDeviceList().getJSONObject(0);
						UserSettings.getInstance(this).setDeviceId(defaultDeviceJSon.getInt("id"));
						UserSettings.getInstance(this).setDeviceName(defaultDeviceJSon.getString("name"));
						UserSettings.getInstance(this).setDeviceModel(defaultDeviceJSon.getInt("model"));
						UserSettings.getInstance(this).setDeviceIcon(defaultDeviceJSon.getInt("icon"));
						UserSettings.getInstance(this).setModelName(defaultDeviceJSon.getString("modelName"));
						UserSettings.getInstance(this).setSendCommand(defaultDeviceJSon.getString("sendCommand"));
					}

					Intent intent = new Intent();
					intent.setClass(this, DeviceTracking.class);
					startActivity(intent);
					Login.this.finish();

				}else{
					// State 2002 gets the no-privilege message, and any other failure gets a
					// generic one. Tracking is not opened in either case.
					if(state == 2002){
						Toast.makeText(this, R.string.no_privilege, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(this, 2131493043, Toast.LENGTH_LONG).show();
					}
					return;
				}

			} else if(requestCode == this.requestCode){
				// Here requestCode is the method parameter. The field is reached through this,
				// which separates the device-set-format reply from the others.
				response = new JSONObject(content);
				if (response.getInt("Code") == 1) {
					JSONArray deviceSetList = response.getJSONArray("list");
					// Each entry is saved under its model and the current locale country. Because
					// the loop runs backwards, an earlier entry with the same model is written
					// last and so is the one kept.
					for (int i = deviceSetList.length() - 1; i >= 0; i--) {
						JSONObject deviceSet = deviceSetList.getJSONObject(i);
						UserSettings.getInstance(this).saveString("DeviceSet", "Model" + deviceSet.getString("model") + "Language" + getResources().getConfiguration().locale.getCountry(), deviceSet.toString());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, but the exit dialog is shown only for the first key event, not
		// for auto-repeats.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			showExitDialog();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Choosing Yes kills the whole process instead of finishing only this activity.
	 */
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.exit_login);
		builder.setTitle(R.string.Title);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Process.killProcess(Process.myPid());
					}
				});
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();

	}
	

	/**
	 * Returns the installed version code, or 0 if the package lookup fails.
	 */
	public int getVersionCode() {
		int versionCode = 0;
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * True only if both named packages are installed. A missing first package skips the second
	 * lookup.
	 */
	public boolean hasGoogleServices() {
		boolean hasGoogleServices = true;
		try {
			this.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
			this.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0); 
		} catch (PackageManager.NameNotFoundException e) {
			hasGoogleServices = false;
		}

		return hasGoogleServices;
	}

	/**
	 * Drop-down adapter for remembered accounts. Tapping a name fills both fields, and the delete
	 * button asks for confirmation before removing the account.
	 */
	private class AccountAdapter extends BaseAdapter{
		
		private Context context;
		private List<SavedAccount> accounts;
		
		public AccountAdapter(Context context) {
			this.context = context;
			this.accounts = new ArrayList<SavedAccount>();
		}
		
		/**
		 * The given list is kept by reference, so a deletion in getView also removes the entry
		 * from userAccounts or deviceAccounts.
		 */
		public void setAccounts(List<SavedAccount> _accounts) {
			accounts = _accounts;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return accounts.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the account, so callers must index the list themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses rows through ViewHolder. The click listeners are rebuilt on every bind so that
		 * they capture the current position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_account, parent, false);
                holder.nameView = (TextView)convertView.findViewById(R.id.tv_name);
                holder.deleteButton = (ImageButton)convertView.findViewById(R.id.bt_delete);
                convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.nameView.setText(accounts.get(position).name);
			// Copies the account's name and password into the input fields and closes the
			// drop-down.
			holder.nameView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					accountInput.setText(accounts.get(position).name);
					passwordInput.setText(accounts.get(position).password);
					accountInput.dismissDropDown();
				}
			});
			holder.deleteButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog alertDialog = new AlertDialog.Builder(Login.this, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle(R.string.Title)
					.setMessage(R.string.delete_account)
					.setOnCancelListener(new OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							accountInput.dismissDropDown();
						}
					})
					.create();
					// Removes the account from the store by name, then from the shared list, and
					// refreshes the drop-down. The dialog's cancel path and No button only close
					// it.
					alertDialog.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							accountStore.deleteAccount(accounts.get(position).name);
							accounts.remove(position);
							accountAdapter.notifyDataSetChanged();
							accountInput.dismissDropDown();
						}
					});
					alertDialog.setButton2(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							accountInput.dismissDropDown();
						}
					});
					alertDialog.show();
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * Caches a row's views so that getView does not look them up again when a row is reused.
	 */
	class ViewHolder{
		TextView nameView;
		ImageButton deleteButton;
	}
	
	
	
	
	
	/**
	 * Requests the device-set format in the current language, using request code 2. The reply is
	 * stored by onResponse.
	 */
	private void fetchDeviceSetFormat() {
    	HttpRequest request = new HttpRequest(this, requestCode, false, "GetDeviceSetFormat");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		request.setResponseListener(this);
		request.execute(params);
    }
	
}
