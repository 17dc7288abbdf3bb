package it.gartevo.mkplayer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import it.gartevo.mkplayer.model.IPlaylistInfo;
import it.gartevo.mkplayer.remote.BluetoothConnection;
import it.gartevo.mkplayer.remote.RemoteAdapter;
import it.gartevo.mkplayer.view.CreditsActivity;
import it.gartevo.mkplayer.view.PLControlActivity;
import it.gartevo.mkplayer.view.PLListActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The main screen's jobs (PROJECT.md 1-8) and the controller rules they rest on, driven through
 * the screen's views, menu and dialogs. Songs are named by a letter and their length in seconds
 * (60..69), so the duration the player reports tells which song it plays.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private PLControlActivity mMain;
	private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	/** Writes the songs ("folder/title"), imports them as the configuration screen does, opens the main screen. */
	private void start(String... pSongs) throws Exception {
		for (String s : pSongs) {
			String[] p = s.split("/");
			Host.song(p[0], p[1] + ".mp3", Integer.parseInt(p[1].substring(1)) * 1000);
		}
		Host.savedStore();
		open();
	}

	private void open() {
		mMain = Robolectric.buildActivity(PLControlActivity.class).setup().get();
	}

	private View v(int pId) {
		return mMain.findViewById(pId);
	}

	private String text(int pId) {
		return ((TextView) v(pId)).getText().toString();
	}

	private void click(int pId) {
		v(pId).performClick();
		idle(0);
	}

	private void idle(long pMs) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pMs));
	}

	/** The grid button showing that playlist. */
	private Button grid(String pTitle) {
		for (int c : new int[] {R.id.column0, R.id.column1}) {
			ViewGroup col = (ViewGroup) v(c);
			for (int i = 0; i < col.getChildCount(); i++) {
				Button b = (Button) col.getChildAt(i);
				if (b.getText().toString().equals(pTitle)) {
					return b;
				}
			}
		}
		throw new AssertionError("no grid button " + pTitle);
	}

	/** Picks the playlist and presses play. */
	private void play(String pPlaylist) {
		grid(pPlaylist).performClick();
		click(R.id.pl_toolbar_play);
	}

	/** The current song line, checked against the length of the song the player has loaded. */
	private String current() {
		String title = text(R.id.pl_text_current);
		assertEquals("01:0" + title.charAt(2), text(R.id.pl_song_duration));
		return title;
	}

	/** Lets the current song, started at 0, play to its end. */
	private void playThrough(String pTitle) {
		idle(Integer.parseInt(pTitle.substring(1)) * 1000 + 100);
	}

	private boolean playing() {
		return v(R.id.pl_toolbar_play).isActivated();
	}

	private boolean paused() {
		return v(R.id.pl_toolbar_play).isSelected() && !playing();
	}

	/** Drags a bar to pProgress and lets it go, as the user does. */
	private void drag(int pBarId, int pProgress) {
		SeekBar bar = (SeekBar) v(pBarId);
		bar.setProgress(pProgress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, pProgress, true);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle(0);
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void press(int pButton) {
		dialog().getButton(pButton).performClick();
		idle(0);
	}

	@Test
	public void firstRunOffersTheConfigurationAndOkOpensIt() {
		open();
		// empty grid, idle toolbar, blank song lines
		assertFalse(v(R.id.button0).isEnabled());
		assertFalse(v(R.id.pl_toolbar_play).isEnabled());
		assertEquals("", text(R.id.pl_text_current));
		assertTrue(dialog().isShowing());
		press(BUTTON_POSITIVE);
		assertFalse(dialog().isShowing());
		ShadowActivity.IntentForResult next = shadowOf(mMain).getNextStartedActivityForResult();
		assertEquals(PLListActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(1, next.requestCode);
	}

	@Test
	public void firstRunCancelClosesThePromptWhichIsNotAskedAgain() {
		open();
		press(BUTTON_NEGATIVE);
		assertFalse(dialog().isShowing());
		assertNull(shadowOf(mMain).getNextStartedActivityForResult());
		mMain.finish();
		open();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void pickAPlaylistThenPlayPauseForwardStop() throws Exception {
		// a song that the player cannot open: the media player stand-in does not know it
		new File(Host.musicFolder(), "bad").mkdirs();
		Files.write(new File(Host.musicFolder(), "bad/x61.mp3").toPath(), new byte[8]);
		start("rock/a61", "rock/b62", "rock/c63");
		assertEquals(View.GONE, v(R.id.column2).getVisibility());
		Button rock = grid("rock");
		assertTrue(rock.isEnabled());
		assertFalse(v(R.id.pl_toolbar_play).isEnabled());
		rock.performClick();
		assertTrue(rock.isSelected());
		assertTrue(v(R.id.pl_toolbar_play).isEnabled());
		String first = text(R.id.pl_text_next);
		click(R.id.pl_toolbar_play);
		assertTrue(playing());
		assertEquals(first, current());
		assertTrue(v(R.id.pl_toolbar_stop).isEnabled());
		String second = text(R.id.pl_text_next);
		assertNotEquals(first, second);
		click(R.id.pl_toolbar_play);
		assertTrue(paused());
		click(R.id.pl_toolbar_play);
		assertTrue(playing());
		click(R.id.pl_toolbar_forward);
		assertEquals(first, text(R.id.pl_text_previous));
		assertEquals(second, current());
		assertTrue(playing());
		click(R.id.pl_toolbar_stop);
		assertFalse(playing());
		assertFalse(v(R.id.pl_toolbar_stop).isEnabled());
		assertEquals("00:00", text(R.id.pl_song_progress));
		grid("bad").performClick();
		assertTrue(v(R.id.pl_toolbar_forward).isEnabled());
		click(R.id.pl_toolbar_forward);
		assertFalse(playing());
		click(R.id.pl_toolbar_play);
		assertFalse(playing());
	}

	@Test
	public void seekBarSeeksAndFollowsThePlayer() throws Exception {
		start("rock/a61");
		play("rock");
		SeekBar bar = (SeekBar) v(R.id.pl_seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(61000, bar.getMax());
		// the progress line follows the player's 1 s ticks; checks fall between two ticks
		idle(3500);
		assertEquals("00:03", text(R.id.pl_song_progress));
		drag(R.id.pl_seekbar, 30000);
		idle(1000);
		assertEquals("00:30", text(R.id.pl_song_progress));
		assertTrue(bar.getProgress() > 30000 && bar.getProgress() < 31000);
		// a seek while paused is kept when playing resumes
		click(R.id.pl_toolbar_play);
		drag(R.id.pl_seekbar, 10000);
		click(R.id.pl_toolbar_play);
		idle(2000);
		assertEquals("00:11", text(R.id.pl_song_progress));
	}

	@Test
	public void songEndPlaysOnFromTheSelectedPlaylistUntilItIsExhausted() throws Exception {
		start("rock/a61", "rock/b62", "jazz/j65");
		play("rock");
		String first = current();
		grid("jazz").performClick();
		assertEquals("j65", text(R.id.pl_text_next));
		playThrough(first);
		// silence 0 (the default): the next song plays at once
		assertTrue(playing());
		assertEquals("j65", current());
		assertEquals(first, text(R.id.pl_text_previous));
		playThrough("j65");
		assertFalse(playing());
		assertFalse(v(R.id.pl_toolbar_stop).isEnabled());
	}

	@Test
	public void volumeAndSilenceBarsSetThePlayerAndAreKept() throws Exception {
		start("rock/a61");
		play("rock");
		ShadowMediaPlayer player = mPlayers.get(mPlayers.size() - 1);
		click(R.id.pl_toolbar_volume);
		assertEquals(View.VISIBLE, v(R.id.volumeControl).getVisibility());
		drag(R.id.pl_volumebar, 5);
		assertEquals("50%", text(R.id.pl_control_volume_level));
		assertTrue(player.getLeftVolume() > 0 && player.getLeftVolume() < 1);
		drag(R.id.pl_volumebar, 10);
		assertEquals(1.0, player.getLeftVolume(), 1e-6);
		drag(R.id.pl_volumebar, 7);
		click(R.id.pl_toolbar_silence);
		assertEquals(View.GONE, v(R.id.volumeControl).getVisibility());
		assertEquals(View.VISIBLE, v(R.id.silenceControl).getVisibility());
		drag(R.id.pl_silencebar, 12);
		assertEquals("5 s", text(R.id.pl_toolbar_silence));
		// a new start of the app shows the saved values
		click(R.id.pl_toolbar_stop);
		mMain.finish();
		open();
		assertEquals(7, ((SeekBar) v(R.id.pl_volumebar)).getProgress());
		assertEquals(10, ((SeekBar) v(R.id.pl_silencebar)).getProgress());
		assertEquals("5 s", text(R.id.pl_toolbar_silence));
	}

	@Test
	public void volumeKeysReachTheControllerWhichTellsAConnectedRemote() throws Exception {
		start("rock/a61");
		// a remote control connects to the socket the app listens on (the host's part)
		RemoteAdapter adapter = PLApplication.getInstance().getRemoteAdapter();
		BluetoothSocket remote = Host.connectToPlayer(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		await(adapter::isConnected);
		idle(0);
		InputStream sent = shadowOf(remote).getOutputStreamSink();
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		await(() -> sent.available() > 0);
		DataInputStream in = new DataInputStream(sent);
		byte[] message = new byte[in.readInt()];
		in.readFully(message);
		assertEquals("VOLUME", BluetoothConnection.ParseMessage(message, message.length).getEventCode());
	}

	/** Waits, at most 5 s, for the app's Bluetooth threads. */
	private static void await(Callable<Boolean> pDone) throws Exception {
		long end = System.nanoTime() + 5_000_000_000L;
		while (!pDone.call()) {
			assertTrue("timed out", System.nanoTime() < end);
			Thread.yield();
		}
	}

	@Test
	public void historyDialogShowsWhatPlayedAndPicksTheNextSong() throws Exception {
		start("rock/a61", "rock/b62", "rock/c63");
		play("rock");
		String first = current();
		click(R.id.pl_toolbar_forward);
		String second = current();
		String third = text(R.id.pl_text_next);
		shadowOf(mMain).clickMenuItem(R.id.action_history);
		ListView list = dialog().getListView();
		// up next first, then the current song (checked), then the history
		assertEquals(3, list.getCount());
		String[] shown = new String[3];
		for (int i = 0; i < 3; i++) {
			shown[i] = ((IPlaylistInfo) list.getItemAtPosition(i)).getTitle();
		}
		assertEquals(third + second + first, shown[0] + shown[1] + shown[2]);
		assertEquals(1, list.getCheckedItemPosition());
		shadowOf(dialog()).clickOnItem(2);
		assertEquals(first, text(R.id.pl_text_next));
		// the oldest entry rewinds its playlist; the previous line still shows the history's last song
		assertEquals(first, text(R.id.pl_text_previous));
		click(R.id.pl_toolbar_forward);
		assertEquals(first, current());
	}

	@Test
	public void quitAsksOnlyWhilePlaying() throws Exception {
		start("rock/a61");
		play("rock");
		mMain.finish();
		assertTrue(dialog().isShowing());
		press(BUTTON_NEGATIVE);
		assertFalse(mMain.isFinishing());
		assertTrue(playing());
		mMain.finish();
		press(BUTTON_POSITIVE);
		assertTrue(mMain.isFinishing());
		assertNull(PLApplication.getInstance());
		assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(0).getState());
		// not playing: quits at once
		open();
		mMain.finish();
		assertTrue(mMain.isFinishing());
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void creditsOpenFromTheMenuAndGoBack() {
		open();
		shadowOf(mMain).clickMenuItem(R.id.action_credits);
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		assertEquals(CreditsActivity.class.getName(), intent.getComponent().getClassName());
		CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, intent).setup().get();
		TextView shown = (TextView) ((ViewGroup) credits.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(credits.getString(R.string.credits_text), shown.getText().toString());
		shadowOf(credits).clickMenuItem(android.R.id.home);
		assertTrue(credits.isFinishing());
	}

	// The controller's rules

	@Test
	public void silenceAtSongEndPausesThenResumesUnlessStoppedAndStopStaysPaused() throws Exception {
		start("rock/a61", "rock/b62", "rock/c63", "rock/d64");
		play("rock");
		drag(R.id.pl_silencebar, 12);
		String first = current();
		playThrough(first);
		// 5 s: the next song is loaded paused and starts 5 s after the end
		String second = current();
		assertNotEquals(first, second);
		assertTrue(paused());
		idle(4800);
		assertTrue(paused());
		idle(200);
		assertTrue(playing());
		assertEquals(second, current());
		// a stop during the silence cancels the restart
		playThrough(second);
		click(R.id.pl_toolbar_stop);
		idle(6000);
		assertFalse(playing());
		// "stop" (30): the next song is loaded paused and stays so
		drag(R.id.pl_silencebar, 27);
		assertEquals("stop", text(R.id.pl_toolbar_silence));
		click(R.id.pl_toolbar_play);
		String third = current();
		playThrough(third);
		assertNotEquals(third, current());
		idle(60000);
		assertTrue(paused());
	}

	@Test
	public void rewindRestartsTheSongOrGoesBackInHistoryUnderTwoSeconds() throws Exception {
		start("rock/a61", "rock/b62", "jazz/j65", "jazz/k66");
		play("rock");
		String first = current();
		// no history: rewind restarts the song
		idle(1500);
		click(R.id.pl_toolbar_rewind);
		idle(1000);
		assertEquals(first, current());
		assertEquals("00:00", text(R.id.pl_song_progress));
		// forward pushes the song left into the history
		click(R.id.pl_toolbar_forward);
		String second = current();
		drag(R.id.pl_seekbar, 2000);
		click(R.id.pl_toolbar_rewind);
		idle(1000);
		assertEquals(second, current());
		assertEquals("00:00", text(R.id.pl_song_progress));
		// under 2 s rewind fetches it back, and the song left goes to the history; the next line
		// stays with the selected playlist
		grid("jazz").performClick();
		String jazzNext = text(R.id.pl_text_next);
		drag(R.id.pl_seekbar, 1999);
		click(R.id.pl_toolbar_rewind);
		assertEquals(first, current());
		assertEquals(second, text(R.id.pl_text_previous));
		assertTrue(playing());
		assertEquals(jazzNext, text(R.id.pl_text_next));
	}
}
