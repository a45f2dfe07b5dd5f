/*
 * Shows the commands available for one device and sends the chosen one to the server through
 * HttpRequest, with every reply handled in onResponse according to its request code. In onCreate,
 * loadDeviceSet builds the rows from a JSON format cached in UserSettings. If no rows come out, it
 * fetches the format (code 2), caches it and rebuilds. If rows exist, it fetches current values
 * (code 1) into commandValues, and those values prefill the parameter forms. Tapping a row opens a
 * screen, a confirmation or a CommandForm dialog, depending on the row's type. A send (code 0)
 * that returns a command id shows a spinner and polls for the device's reply (code 3), while a
 * Timer ends the wait after 50 seconds.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.hldw2.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.voice.IconLoadListener;
import app.voice.UserSettings;
import app.voice.ResourceResolver;
import app.voice.CommandForm;
import app.voice.HttpRequest;
import app.voice.HttpRequest.ResponseListener;

import model.CommandItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as click listener for the back and search buttons and as the listener for
 * every HttpRequest this screen starts.
 */
public class CommandNew extends Activity implements OnClickListener,
		ResponseListener {

	/**
	 * Set to this in onCreate; the handlers, adapter and dialogs use it as their context.
	 */
	private Activity activity;
	private ListView listView;
	private CommandAdapter adapter;
	private int deviceId;

	/**
	 * Rows in the order loadDeviceSet appended them; list positions index straight into this list.
	 */
	private List<CommandItem> commands = new ArrayList<CommandItem>();
	/**
	 * Current value per command name from the code 1 reply, as a comma-separated string; it is
	 * null for a command whose value has not arrived.
	 */
	private Map<String, String> commandValues = new HashMap<String, String>();
	/**
	 * The four kind constants are compared with the entries of form.inputTypes: 1 is a spinner
	 * choice, 0 a strictly validated text field, 2 a loosely validated text field, and 3
	 * contributes no text.
	 */
	private final int kindChoice = 1;
	private final int kindInputChecked = 0;
	private final int kindInputLoose = 2;
	private final int kindOther = 3;
	private ProgressDialog progressDialog;
	/**
	 * Created on the main thread, so the spinner is built and shown there even when a message is
	 * sent from elsewhere; the spinner is stored in progressDialog, which the timeout checks to
	 * see whether the wait is still open.
	 */
	private Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage(getResources().getString(
						R.string.MESSAGE_GETTING_COMMAND_RESPONSE));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Nulling progressDialog after dismissal is what lets the timeout tasks tell that polling
	 * already ended the wait.
	 */
	private Handler dismissHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Each message issues one poll (code 3) for the commandId held when the message is handled;
	 * retries re-send this message with a delay.
	 */
	private Handler requestHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				HttpRequest request = new HttpRequest(activity, 3, false,
						"GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones", UserSettings.getInstance(activity).getTimeZone());
				request.setResponseListener(CommandNew.this);
				request.execute(params);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Number of extra polls already made for the current command; reset to zero for each new
	 * command id.
	 */
	private int retryCount;
	private int commandId;
	/**
	 * At most one pending timeout; each new one cancels the one before it.
	 */
	Timer timer;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The default_command image is shown while a remote icon loads and when it fails.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_command)
			.showImageOnFail(R.drawable.default_command).cacheInMemory(true)
			.cacheOnDisk(true).build();

	AlertDialog dialog;

	/**
	 * Turns a non-URL pic name into a drawable id.
	 */
	private ResourceResolver iconResolver = new ResourceResolver();

	private class CommandAdapter extends BaseAdapter {

		private Context context;

		public CommandAdapter(Context context) {

			this.context = context;

			// The shared loader is initialised here, so the adapter must exist before any remote
			// icon is displayed.
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));

		}

		@Override
		public int getCount() {
			return commands.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; the click handler reads rows from commands instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder = new ItemHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.command_row_item, parent,
					false);
			holder.icon = (ImageView) view.findViewById(R.id.command_row_icon);
			holder.title = (TextView) view
					.findViewById(R.id.command_row_item_title);

			// A pic containing "http" anywhere is loaded remotely; any other value, such as
			// "lxjh_icon", is treated as a local resource name.
			if (commands.get(position).getPic().contains(
					"http")) {
				imageLoader.displayImage(commands.get(position)
						.getPic(), holder.icon, displayOptions, new IconLoadListener());
			} else {
				holder.icon.setImageResource(iconResolver.getDrawableId(
						getApplicationContext(),
						commands.get(position).getPic()));
			}

			holder.title.setText(commands.get(position).getName());
			return view;
		}

	}

	class ItemHolder {

		ImageView icon;
		TextView title;
	}

	public CommandNew() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the Remind screen started from a row click; its "data" result is sent
		// as the REMIND parameter.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			sendCommand("REMIND", data.getStringExtra("data"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.command_new_back:
			finish();
			break;
		case R.id.command_new_search:
			startActivity(new Intent(activity, Command.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.command_new_main);
		// With no DeviceID extra, the device saved in UserSettings is used.
		deviceId = this.getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1) {
			deviceId = UserSettings.getInstance(this).getDeviceId();
		}
		activity = this;

		findViewById(R.id.command_new_back).setOnClickListener(this);
		findViewById(R.id.command_new_search).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.command_new_list);

		// Rows come from the cache synchronously, so they are already in commands when the adapter
		// is attached below; the follow-up requests answer later.
		loadDeviceSet(true);

		adapter = new CommandAdapter(activity);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Type 0 opens a screen or a local action, type 1 confirms and then sends with an
				// empty parameter, type 2 asks for parameters, and type 3 does nothing.
				int type = commands.get(position)
						.getType();
				switch (type) {
				case 0:
					if (commands.get(position)
							.getCommand().equals("deviceinfo_url")) {
						startActivity(new Intent(activity, DeviceInfo.class));
					} else if (commands.get(position)
							.getCommand().equals("changepass_url")) {
						startActivity(new Intent(activity, Password.class));
					} else if (commands.get(position)
							.getCommand().equals("offline_activation")) {
						showOfflineActivationDialog();
					} else if (commands.get(position)
							.getCommand().toLowerCase().equals("remind")) {
						Intent intent = new Intent(activity, Remind.class);
						// Hands the Remind screen the command's current value; this is null if the
						// code 1 reply has not filled it yet.
						intent.putExtra(
								"clock",
								commandValues
										.get(commands
												.get(position).getCommand()));
						intent.putExtra("type", 1);
						startActivityForResult(intent, 1);
					} else if (commands.get(position)
							.getCommand().toLowerCase().indexOf("http://") > -1
							|| commands.get(position)
									.getCommand().toLowerCase()
									.indexOf("https://") > -1) {
						Intent intent = new Intent(activity, CommandWeb.class);
						intent.putExtra("url",
								commands.get(position)
										.getCommand());
						startActivity(intent);
					}
					break;
				case 1:
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					// The row's config text serves as the confirmation message.
					builder.setMessage(commands
							.get(position).getConfig());
					builder.setTitle(commands
							.get(position).getName());
					builder.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand((commands
											.get(position).getCommand()), "");
									dialog.dismiss();
								}
							});
					builder.setNegativeButton(R.string.CANCEL,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
					break;
				case 2:
					// AMIC gets the variant dialog that adds an explanatory text under the form;
					// every other type 2 row gets the plain form.
					if (commands.get(position)
							.getCommand().equals("AMIC")) {

						showItemDialog(position);
					} else {
						showCommandDialog(commands
								.get(position));
					}
					break;
				case 3:
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Cancels any dialog still held in the field, then builds a form from the item and prefills it
	 * with saved values before showing.
	 */
	private void showCommandDialog(final CommandItem command) {
		if (dialog != null) {
			dialog.cancel();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final CommandForm form = new CommandForm(activity, command);
		builder.setView(form.getView());
		fillSavedValues(form);
		builder.setTitle(command.getName());
		builder.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitDialog(form);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Request code 1: fetches the device's current command values.
	 */
	private void loadCommandSet() {
		HttpRequest request = new HttpRequest(activity, 1, true,
				"GetCommandSet");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * Request code 2: fetches set formats for the UI language.
	 */
	private void loadDeviceSetFormat() {
		HttpRequest request = new HttpRequest(activity, 2, true,
				"GetDeviceSetFormat");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("language", getResources().getConfiguration().locale
				.getLanguage());
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * Request code 0: the parameter is empty for confirmed commands and the "|"-joined form value
	 * for type 2; SN and Model are sent as fixed values.
	 */
	private void sendCommand(String commandType, String parameter) {
		HttpRequest request = new HttpRequest(activity, 0, true,
				"SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", deviceId);
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", parameter);
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * The cache key is built from the device model and the locale country, e.g. model 120 and
	 * country US give "Model120LanguageUS", the same form the code 2 handler saves under. If
	 * parsing throws, rows added before the failing entry stay in commands.
	 */
	private void loadDeviceSet(boolean loadFormatWhenNoData) {
		try {
			JSONObject object = new JSONObject(
					UserSettings.getInstance(activity).getString(
							"DeviceSet",
							"Model"
									+ UserSettings.getInstance(activity).getDeviceModel()
									+ "Language"
									+ getResources().getConfiguration().locale
											.getCountry()));
			JSONArray jsonArray = object.getJSONArray("set");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject command = jsonArray.getJSONObject(i);
				CommandItem c = new CommandItem();
				c.setModel(UserSettings.getInstance(activity).getDeviceModel());
				c.setName(command.getString("name"));
				c.setPic(command.getString("pic"));
				c.setType(command.getInt("type"));
				c.setCommand(command.getString("command"));
				c.setRequest(command.getInt("request"));
				c.setConfig(command.getString("config"));
				commands.add(c);
			}
			// Models below 150 get an extra offline activation row after the server rows, but only
			// when the cached set parsed fully.
			if (UserSettings.getInstance(activity).getDeviceModel() < 150) {
				CommandItem c = new CommandItem();
				c.setModel(UserSettings.getInstance(activity).getDeviceModel());
				c.setName(getString(R.string.offline_activation));
				c.setPic("lxjh_icon");
				c.setType(0);
				c.setCommand("offline_activation");
				c.setRequest(0);
				c.setConfig("");
				commands.add(c);
			}
			System.out.println(commands.toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		// The flag stops a loop: the rebuild after a code 2 reply passes false, so an empty result
		// does not request the format again.
		if (commands.size() > 0) {
			loadCommandSet();
		} else if (loadFormatWhenNoData) {
			loadDeviceSetFormat();
		}
	}

	/**
	 * The i-th comma piece of the saved value goes to the i-th input. For a spinner, the sixth "-"
	 * field of its format lists the options, separated by commas, and the option equal to the
	 * piece is selected. For example, a saved "1,30", a spinner with options "0,1" and one text
	 * field select position 1 and fill "30".
	 */
	private void fillSavedValues(CommandForm form) {
		if (!commandValues.containsKey(form.command.getCommand())) {
			return;
		}
		String[] str = commandValues.get(form.command.getCommand())
				.split(",");
		Log.i("Strs", String.valueOf(str.length));
		// Inputs beyond the saved pieces keep their defaults, and extra pieces are ignored.
		for (int i = 0; i < form.inputTypes.size(); i++) {
			switch (form.inputTypes.get(i)) {
			case kindChoice:
				Spinner sp = (Spinner) form.inputs.get(i);
				if (i < str.length) {
					String[] options = form.formats[i].split("-")[5].split(",");
					for (int j = 0; j < options.length; j++) {
						if (options[j].equals(str[i])) {
							sp.setSelection(j);
							break;
						}
					}
				}
				break;
			case kindInputChecked:
				EditText et = (EditText) form.inputs.get(i);
				if (i < str.length) {
					et.setText(str[i]);
				}
				break;
			case kindInputLoose:
				EditText et2 = (EditText) form.inputs.get(i);
				if (i < str.length) {
					et2.setText(str[i]);
				}
				break;
			case kindOther:
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The field is prefilled with the saved SIM number. OK with a non-blank number stores it and
	 * texts "LMT,0#" to that number; a blank entry opens the dialog again.
	 */
	private void showOfflineActivationDialog() {
		if (dialog != null) {
			dialog.cancel();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final EditText input = new EditText(this);
		input.setHint(R.string.offline_activation_enter_sim);
		input.setFocusable(true);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setText(UserSettings.getInstance(this).getSimNumber());
		builder.setView(input);
		builder.setTitle(R.string.offline_activation);
		builder.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (input.getText().toString().trim().length() > 0) {
							UserSettings.getInstance(activity).setSimNumber(
									input.getText().toString().trim());
							SmsManager smsManager = SmsManager.getDefault();
							smsManager.sendTextMessage(input.getText()
									.toString().trim(), null, "LMT,0#", null,
									null);
							dialog.dismiss();
						} else {
							showOfflineActivationDialog();
						}
					}
				});
		builder.setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Builds the parameter one input at a time: a spinner adds the option at its selected index,
	 * and a text field adds its text if its validator accepts it. The first invalid field shows a
	 * toast and returns without sending. Pieces are joined with "|", and a kindOther input leaves
	 * an empty piece: a spinner on "1", a text field "30" and an other input give "1|30|".
	 */
	private void submitDialog(final CommandForm form) {
		String value = "";
		for (int i = 0; i < form.inputTypes.size(); i++) {
			switch (form.inputTypes.get(i)) {
			case kindChoice:
				Spinner sp = (Spinner) form.inputs.get(i);
				value = value
						+ form.formats[i].split("-")[5].split(",")[sp
								.getSelectedItemPosition()];
				break;
			case kindInputChecked:
				EditText et = (EditText) form.inputs.get(i);
				if (!form.isValid(form.formats[i], et.getText().toString())) {
					Toast.makeText(activity, R.string.MESSAGE_DATA_INVALID,
							2000).show();
					return;
				} else {
					value = value + et.getText().toString();
				}
				break;
			case kindInputLoose:
				EditText et2 = (EditText) form.inputs.get(i);
				if (!form.isLooseValid(form.formats[i], et2.getText().toString())) {
					Toast.makeText(activity,
							R.string.MESSAGE_DATA_LOOSE_INVALID, 2000).show();
					return;
				} else {
					value = value + et2.getText().toString();
				}
				break;
			case kindOther:
				break;
			default:
				break;
			}
			if (i < form.inputTypes.size() - 1) {
				value += "|";
			}
		}
		sendCommand(form.command.getCommand(), value);
		// Cancels the dialog held in the field, which is the most recently shown one.
		dialog.cancel();
	}

	/**
	 * Same as showCommandDialog except that the form's view must be a LinearLayout so the note can
	 * be appended; it does not cancel an earlier dialog first.
	 */
	void showItemDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final CommandForm form = new CommandForm(activity,
				commands.get(position));
		TextView tv = new TextView(this);
		tv.setText(R.string.sim_switch_commands);
		tv.setPadding(10, 0, 10, 10);
		LinearLayout linearLayout = (LinearLayout) form.getView();
		linearLayout.addView(tv);
		builder.setView(linearLayout);
		fillSavedValues(form);
		builder.setTitle(commands.get(position)
				.getName());
		builder.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitDialog(form);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * requestCode is the one given to HttpRequest: 0 send, 1 current values, 2 set format, 3
	 * poll.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onResponse(String url, int requestCode, String responseText) {
		try {
			if (requestCode == 0) {
				// Negative replies are error codes, each mapped to a toast; any other reply is
				// taken as the new command id.
				if (responseText.equals("-1")) {
					Toast.makeText(this, R.string.MESSAGE_SENDING_COMMAND_FAILED,
							3000).show();
				} else if (responseText.equals("-2")) {
					Toast.makeText(this,
							R.string.COMMAND_SEND_FAILED_NOT_IN_ALLOWED_MODE,
							3000).show();
				} else if (responseText.equals("-3")) {
					Toast.makeText(this,
							R.string.COMMAND_SEND_FAILED_SIM_NOT_FOUND, 3000)
							.show();
				} else if (responseText.equals("-4")) {
					Toast.makeText(this,
							R.string.COMMAND_SEND_FAILED_NO_RESPONSE, 3000)
							.show();
				} else if (responseText.equals("-5")) {
					Toast.makeText(this,
							R.string.COMMAND_SEND_FAILED_NOT_IN_ALLOWED_MODE,
							3000).show();
					// For -5 the spinner still shows, and after 5 seconds it is dismissed and the
					// current values are reloaded, with no polling.
					progressHandler.sendEmptyMessage(0);
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (progressDialog != null) {
										dismissHandler.sendEmptyMessage(0);
									}
									loadCommandSet();
									timer.cancel();
									timer.purge();
									timer = null;
								}
							});
						}
					}, 5000);
				} else if (responseText.equals("-6")) {
					Toast.makeText(this,
							R.string.ALERT_DEVICE_NOT_SUPPORT_THIS_COMMAND,
							3000).show();
				} else {
					// On success, values are reloaded, the spinner shows, a 50-second timeout
					// starts and polling begins at once.
					loadCommandSet();
					progressHandler.sendEmptyMessage(0);
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							// The Toast and the timer field are handled on the main thread, so this
							// Timer thread ends once the task has run.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The failure toast appears only if the spinner is still open,
									// meaning polling has not already ended the wait.
									if (progressDialog != null) {
										Toast.makeText(
												activity,
												R.string.MESSAGE_SENDING_COMMAND_MAYBE_FAILED,
												3000).show();
										dismissHandler.sendEmptyMessage(0);
									}
									timer.cancel();
									timer.purge();
									timer = null;
								}
							});
						}
					}, 50000);
					// Reset before the first poll so that each command gets its own retry budget.
					retryCount = 0;
					commandId = Integer.parseInt(responseText);
					requestHandler.sendEmptyMessage(0);
				}
			} else if (requestCode == 1) {
				// request device command set
				JSONObject object = new JSONObject(responseText);
				int code = object.getInt("Code");
				if (code == 1) {
					// Fills commandValues keyed by each entry's Command, overwriting older values.
					JSONArray jsonArray = object.getJSONArray("List");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject command = jsonArray.getJSONObject(i);
						commandValues.put(command.getString("Command"),
								command.getString("Value"));
					}
				}
			} else if (requestCode == 2) {
				// request device set format
				JSONObject object = new JSONObject(responseText);
				int code = object.getInt("Code");
				if (code == 1) {
					JSONArray jsonArray = object.getJSONArray("list");
					// Each model's format is saved under its key; because the loop runs backwards,
					// an earlier entry that shares a key with a later one is written last and
					// wins. The list is then rebuilt from the cache and redrawn.
					for (int i = jsonArray.length() - 1; i >= 0; i--) {
						JSONObject command = jsonArray.getJSONObject(i);

						UserSettings.getInstance(activity).saveString(
								"DeviceSet",
								"Model"
										+ command.getString("model")
										+ "Language"
										+ getResources().getConfiguration().locale
												.getCountry(),
								command.toString());
					}
					loadDeviceSet(false);
					adapter.notifyDataSetChanged();
				}
			} else if (requestCode == 3) {
				// polling get command response
				JSONObject object = new JSONObject(responseText);
				int state = object.getInt("state");
				// No device reply yet: up to three more polls follow, 5 seconds apart, so four
				// polls in all; after the fourth, the wait ends with a maybe-failed toast.
				if (state == 0) {
					int isResponse = object.getInt("isResponse");
					if (isResponse == 0) {
						if (retryCount < 3) {
							retryCount++;
							requestHandler.sendEmptyMessageDelayed(0, 5000);
						} else {
							Toast.makeText(this,
									R.string.MESSAGE_SENDING_COMMAND_MAYBE_FAILED,
									3000).show();
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							dismissHandler.sendEmptyMessage(0);
						}
					} else {
						Toast.makeText(this,
								R.string.MESSAGE_SENDING_COMMAND_MAYBE_SUCCESS,
								3000).show();
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						dismissHandler.sendEmptyMessage(0);
						loadCommandSet();
					}
				} else if (state == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissHandler.sendEmptyMessage(0);
					Toast.makeText(this,
							R.string.MESSAGE_COMMAND_WAIT_FOR_RESPONSE, 3000)
							.show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.MESSAGE_COMMAND_SEND_FAILED,
							3000).show();
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

}
