/*
 * Drives VoiceListAdapter in a real ListView against the local TrackingServer, which serves clips
 * under voice/ and records which items were marked read. Each clip's local path is registered with
 * ShadowMediaPlayer beforehand with a 1000 ms duration, and the adapter's private shared player is
 * read by reflection. The tests cover: a tap marks the item read, saves the clip, plays it and
 * advances on completion; a second tap stops it; a failed save plays nothing; a stopped clip plays
 * again; and the next item plays even when it was never rendered.
 */
package app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import app.voice.model.VoiceItem;
import com.fw.gps.util.Application;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.TrackingServer;
import testutil.Loop;

@RunWith(RobolectricTestRunner.class)
public class VoiceListAdapterTest {
	private TrackingServer server;
	private String clips;
	private ListView listView;
	private VoiceListAdapter adapter;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		server = TrackingServer.start(activity.getString(R.string.server_url));
		// Remote clip URL prefix; each item here points at the prefix plus id and ".amr".
		clips = activity.getString(R.string.server_url) + "voice/";
		listView = new ListView(activity);
		activity.setContentView(listView);
	}

	/** Shows the items in the list and returns the adapter's shared player. */
	private MediaPlayer show(List<VoiceItem> items) throws Exception {
		adapter = new VoiceListAdapter(listView.getContext(), items);
		listView.setAdapter(adapter);
		// Waits until every item has a child view, so child() can find them.
		Loop.until(() -> listView.getChildCount() == items.size());
		return player();
	}

	private MediaPlayer player() throws Exception {
		// The player field is private, so it is read by reflection; renaming the field breaks
		// these tests.
		Field player = VoiceListAdapter.class.getDeclaredField("player");
		player.setAccessible(true);
		return (MediaPlayer) player.get(adapter);
	}

	private static File saved(String id) {
		// Clips are saved in the app's external "record" folder as id plus ".amr"; registering
		// media info for that path lets the shadow player prepare it.
		File file = new File(Application.getInstance().getExternalFilesDir("record"), id + ".amr");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		return file;
	}

	private View child(int position, int id) {
		return listView.getChildAt(position).findViewById(id);
	}

	@Test
	public void tapMarksReadSavesAndPlaysThenPlaysNext() throws Exception {
		File first = saved("1");
		File second = saved("2");
		List<VoiceItem> items = new ArrayList<>();
		items.add(new VoiceItem("1", "A12345", "1\"", clips + "1.amr", false, false));
		items.add(new VoiceItem("2", "Me", "1\"", clips + "2.amr", true, false));
		MediaPlayer player = show(items);
		ShadowMediaPlayer shadow = shadowOf(player);
		assertEquals(View.VISIBLE, child(0, R.id.voice_item_play).getVisibility());

		child(0, R.id.voice_item_container).performClick();
		// The play indicator hides at once on tap, before any download or playback.
		assertEquals(View.GONE, child(0, R.id.voice_item_play).getVisibility());
		assertTrue(items.get(0).isRead());
		// Playback starts only after the clip has been downloaded and saved.
		Loop.until(() -> player.isPlaying());
		assertEquals(DataSource.toDataSource(first.getPath()), shadow.getDataSource());
		// The saved file holds the server's clip body, so the clip was written locally before it
		// was played.
		assertTrue(new String(Files.readAllBytes(first.toPath()), "UTF-8").contains("Voice message one"));
		// The read mark reaches the server asynchronously, and the untapped item stays unread.
		Loop.until(() -> server.isRead("1"));
		assertFalse(server.isRead("2"));

		// Completion plays the next item, marking it read too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Loop.until(() -> player.isPlaying()
				&& DataSource.toDataSource(second.getPath()).equals(shadow.getDataSource()));
		assertTrue(second.exists());
		assertEquals(View.GONE, child(1, R.id.voice_item_play).getVisibility());
		Loop.until(() -> server.isRead("2"));

		// A tap on the playing item stops it.
		child(1, R.id.voice_item_container).performClick();
		// Stopping leaves the player in STOPPED rather than resetting it.
		Loop.until(() -> !player.isPlaying());
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadow.getState());
	}

	@Test
	public void clipThatCannotBeSavedIsNotPlayed() throws Exception {
		// Media info is registered for clip 9, but the test expects no file to be saved for it.
		File missing = saved("9");
		List<VoiceItem> items = new ArrayList<>();
		items.add(new VoiceItem("9", "A12345", "1\"", clips + "9.amr", false, false));
		MediaPlayer player = show(items);

		child(0, R.id.voice_item_container).performClick();
		// Waits for the download attempt to reach the server.
		Loop.until(() -> server.requests().contains("voice/9.amr"));
		// Gives the worker time to finish and post its result before the main looper is drained.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(missing.exists());
		assertFalse(player.isPlaying());
		// IDLE shows no data source was ever set on the player.
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
	}

	@Test
	public void sameClipPlaysAgainAfterStopPlayback() throws Exception {
		File first = saved("1");
		List<VoiceItem> items = new ArrayList<>();
		items.add(new VoiceItem("1", "A12345", "1\"", clips + "1.amr", false, false));
		MediaPlayer player = show(items);

		child(0, R.id.voice_item_container).performClick();
		Loop.until(() -> player.isPlaying());
		// After stopPlayback, a tap on the same item must start it again rather than be taken as a
		// stop.
		adapter.stopPlayback();
		assertFalse(player.isPlaying());

		child(0, R.id.voice_item_container).performClick();
		Loop.until(() -> player.isPlaying());
		assertEquals(DataSource.toDataSource(first.getPath()), shadowOf(player).getDataSource());
	}

	@Test
	public void nextItemThatWasNeverShownPlaysAfterCompletion() throws Exception {
		saved("1");
		File second = saved("2");
		List<VoiceItem> items = new ArrayList<>();
		items.add(new VoiceItem("1", "A12345", "1\"", clips + "1.amr", false, false));
		items.add(new VoiceItem("2", "Me", "1\"", clips + "2.amr", true, false));
		// Not attached to the ListView, so only the view built below exists.
		adapter = new VoiceListAdapter(listView.getContext(), items);
		MediaPlayer player = player();

		// Only the first item is rendered, as when the next one is still off screen.
		adapter.getView(0, null, listView).findViewById(R.id.voice_item_container).performClick();
		Loop.until(() -> player.isPlaying());
		// Completion must advance to item 2 even though no view was built for it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Loop.until(() -> player.isPlaying()
				&& DataSource.toDataSource(second.getPath()).equals(shadowOf(player).getDataSource()));
		// Item 2 is marked read without ever having had a view.
		assertTrue(items.get(1).isRead());
	}
}
