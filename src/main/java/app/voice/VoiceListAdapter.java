/*
 * Backs a list of voice messages. Tapping a row marks the message read on the server, starts an
 * icon animation, saves the clip to the record directory on a background thread and then plays it.
 * One MediaPlayer, playingPath and playingIndex are shared by all rows, so one clip plays at a
 * time, and tapping the playing clip again stops it. When a clip completes, playNext taps the
 * following row, so playback continues to the end of the list. A Timer drives the animation by
 * sending frame codes to a Handler that swaps the row's icon.
 */
package app.voice;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.util.Application;

import app.voice.model.VoiceItem;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceListAdapter extends BaseAdapter {
	private List<VoiceItem> voices;
	private LayoutInflater inflater;
	private Context context;

	/**
	 * Created once with the adapter and reused for every clip; playVoice resets it before each new
	 * source.
	 */
	private MediaPlayer player = new MediaPlayer();
	/**
	 * Index of the row last tapped, starting at 0; playNext uses it to find the following row.
	 */
	private int playingIndex;

	public VoiceListAdapter(Context context, List<VoiceItem> voices) {
		this.context = context;
		this.voices = voices;
		inflater = LayoutInflater.from(context);
	}

	Timer animationTimer = null;
	TimerTask animationTask = null;
	/**
	 * Never reset by startAnimation, so a new animation continues from the last frame of the
	 * previous one.
	 */
	int frame = 1;
	AnimationHandler animationHandler = null;

	/**
	 * Path of the clip now playing, or empty; playVoice compares against it to turn a repeat tap
	 * into a stop.
	 */
	String playingPath = "";

	private void startAnimation(ImageView icon, boolean isMine) {
		stopAnimation();
		animationTimer = new Timer();
		// Captured so the task cancels the timer it was scheduled on, even after a later call has
		// replaced animationTimer.
		final Timer timer = animationTimer;

		// The old handler is sent code 3 before being replaced, so the previously animated row
		// returns to its resting icon instead of staying on a mid-animation frame.
		if (animationHandler != null) {
			Message message = new Message();
			message.what = 3;
			animationHandler.sendMessage(message);
		}

		animationHandler = new AnimationHandler(icon, isMine);
		animationTask = new TimerTask() {
			// The task starts before the file is saved, so it keeps ticking while not yet playing
			// and only stops its own timer once playback was seen and then ended.
			public boolean wasPlaying = false;

			@Override
			public void run() {
				if (player.isPlaying()) {
					wasPlaying = true;
					// Starting from frame 1, this cycles 2, 0, 1, 2 and so on; each value selects
					// one of the three frame cases in AnimationHandler.
					frame = (frame + 1) % 3;
					Message message = new Message();
					message.what = frame;
					animationHandler.sendMessage(message);
				} else {
					Message message = new Message();
					message.what = 3;
					animationHandler.sendMessage(message);
					if (wasPlaying) {
						timer.cancel();
					}
				}

			}

		};

		// The first tick runs at once, then one every 500 ms.
		animationTimer.schedule(animationTask, 0, 500);
	}

	private void playVoice(String path) {

		try {
			if (playingPath.equals(path)) {
				if (player.isPlaying()) {
					player.stop();
					playingPath = "";
				}
				return;
			}

			if (player.isPlaying()) {
				player.stop();
			}
			// reset returns the MediaPlayer to its idle state, the only state in which
			// setDataSource is allowed, so it is needed even when nothing was playing.
			player.reset();
			player.setDataSource(path);
			player.prepare();
			player.start();
			// Clearing playingPath before playNext keeps the next clip from being treated as a
			// repeat tap.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer play) {
					playingPath = "";
					playNext();
				}
			});
			playingPath = path;
		} catch (Exception e) {
			e.printStackTrace();
			stopAnimation();
		}
	}

	/**
	 * Auto-advances by simulating a click on the next item, which reruns marking as read, saving
	 * and playing; it uses the holder stored on the item in getView, building it for an item that
	 * was never shown.
	 */
	private void playNext() {
		if (playingIndex + 1 < voices.size()) {
			if (voices.get(playingIndex + 1).holder == null) {
				getView(playingIndex + 1, null, null);
			}
			((VoiceListAdapter.ViewHolder) voices.get(++playingIndex).holder).container
					.performClick();
		}
	}

	private void stopAnimation() {
		if (animationTimer != null) {
			animationTimer.cancel();
			animationTimer = null;
		}
		if (animationTask != null) {
			animationTask.cancel();
			animationTask = null;
		}
	}

	@Override
	public int getCount() {
		return voices.size();
	}

	@Override
	public Object getItem(int position) {
		return voices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows whose item isMine use type 0 and all others type 1, matching the two types declared in
	 * getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		final VoiceItem item = voices.get(position);
		if (item.isMine()) {
			return 0;
		}
		return 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final VoiceItem item = voices.get(position);
		final boolean isMine = item.isMine();

		// A new holder and row view are built on every call and convertView is overwritten. The
		// holder is stored on the item so that playNext can click a row that was never shown.
		final ViewHolder holder = new ViewHolder();
		item.holder = holder;
		if (isMine) {
			convertView = inflater.inflate(R.layout.voice_list_item_right_com,
					null);
		} else {
			convertView = inflater
					.inflate(R.layout.voice_list_item_left_com, null);
		}

		holder.title = (TextView) convertView
				.findViewById(R.id.voice_item_title);
		holder.icon = (ImageView) convertView
				.findViewById(R.id.voice_item_icon);
		holder.container = (RelativeLayout) convertView
				.findViewById(R.id.voice_item_container);
		holder.duration = (TextView) convertView
				.findViewById(R.id.voice_item_duration);
		holder.isMine = isMine;
		holder.playIcon = (ImageView) convertView
				.findViewById(R.id.voice_item_play);

		holder.title.setText(item.getTitle());

		if (!isMine) {
			holder.icon.setImageResource(2131099815);
		} else {
			holder.icon.setImageResource(2131099814);
		}
		holder.duration.setText(item.getDuration());
		holder.position = position;

		holder.container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				item.setRead(true);
				holder.playIcon.setVisibility(View.GONE);

				HashMap<String, Object> params = new HashMap<String, Object>();

				/* 标记语音留言为已读 */
				HttpRequest request = new HttpRequest(context,
						0, null, "UpdateReadState");
				params.put("VoiceID", item.getId());
				params.put("HaveRead", "1");
				request.setResponseListener(new HttpRequest.ResponseListener() {
					@Override
					public void onResponse(String id, int code, String message) {
					}
				});
				request.execute(params);

				// Set before the save starts, so a clip that completes later advances from this
				// row.
				playingIndex = holder.position;
				startAnimation(holder.icon, holder.isMine);
				// Saving runs on a separate thread; its result goes to voiceHandler, which plays
				// the clip or stops the animation on its own looper.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message message = new Message();
						int id = FileUtils.saveFile(context,
								voices.get(position).getPath(),
								"record", voices.get(position)
										.getId() + ".amr");

						// A result of -1 is passed through and the handler then skips playback and
						// stops the animation.
						if (id == -1) {
							message.what = id;
						} else {
							// The item's id is sent, and voiceHandler rebuilds the saved file's
							// path from it; for id 42 that is the record directory plus /42.amr.
							message.what = Integer
									.valueOf(voices.get(position)
											.getId());
						}

						voiceHandler.sendMessage(message);
					}
				}).start();
			}
		});

		holder.container.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});

		// The play marker shows only while the item is unread; a click hides it at once.
		if (item.isRead()) {
			holder.playIcon.setVisibility(View.GONE);
		} else {
			holder.playIcon.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	static class ViewHolder {
		public TextView title;
		public ImageView icon;
		public RelativeLayout container;
		public TextView duration;
		public int position;
		public boolean isMine = false;
		public ImageView playIcon;
	}

	/**
	 * Shows one of three frames for codes 0 to 2 and the resting icon for any other code. mirrored
	 * is true for rows whose item is not isMine and selects the other set of images.
	 */
	class AnimationHandler extends Handler {
		ImageView icon;
		boolean mirrored;

		public AnimationHandler(ImageView icon, boolean isMine) {
			this.icon = icon;
			this.mirrored = !isMine;
		}

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
			case 0:
				icon.setImageResource(mirrored ? 2131099816
						: 2131099809);
				break;
			case 1:
				icon.setImageResource(mirrored ? 2131099811
						: 2131099810);
				break;
			case 2:
				icon.setImageResource(mirrored ? 2131099813
						: 2131099812);
				break;
			default:
				icon.setImageResource(mirrored ? 2131099815
						: 2131099814);
				break;
			}
		}
	}

	/**
	 * A no-argument Handler runs its messages on the looper of the thread that constructed the
	 * adapter. The code -1 from the save thread means no file, so only the animation is stopped.
	 */
	private Handler voiceHandler = new Handler() {
		public void handleMessage(Message message) {
			if (message.what != -1) {
				playVoice(Application.getInstance().getExternalFilesDir("record")
						.getPath() + "/" + message.what + ".amr");
			} else {
				stopAnimation();
			}
		};
	};

	public void removeItem(int position) {
		voices.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * The player is stopped and playingPath cleared, so a later tap starts the clip fresh; the
	 * animation task then sees playback ended and cancels itself.
	 */
	public void stopPlayback() {
		if (player.isPlaying()) {
			player.stop();
		}
		playingPath = "";
	}
}
