package it.gartevo.mkplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.widget.TextView;

import it.gartevo.mkplayer.model.IPlaylist;
import it.gartevo.mkplayer.model.IPlaylistStore;
import it.gartevo.mkplayer.model.Playlist;
import it.gartevo.mkplayer.model.PlaylistStore;
import it.gartevo.mkplayer.remote.BluetoothConnection;
import it.gartevo.mkplayer.remote.Constants;
import it.gartevo.mkplayer.view.PLControlActivity;

import java.io.IOException;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 19-21: this app on one side of the Bluetooth link, the test on the other side speaking the
 * same protocol through the shadow socket's pipes.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

	/** What the other player answers: its store (Jazz, with the song b), Jazz selected. */
	private static final String REMOTE_STATUS = "{\"resp\":\"STATUS\",\"content\":{\"selected\":\"jazz\",\"player\":{},"
			+ "\"handleHistoryShowEvent\":{},\"store\":{\"id\":\"s\",\"playlists\":[{\"id\":\"jazz\",\"path\":\"/m/Jazz\","
			+ "\"title\":\"Jazz\",\"items\":[{\"title\":\"b\",\"file\":\"b.mp3\"}]}]}}}";

	private PLControlActivity mActivity;
	private BluetoothDevice mDevice;
	private BluetoothSocket mSocket;
	private BluetoothConnection mPeer;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// the local store: one playlist, Rock
		Host.song("remote/Rock", "a.mp3", 60000);
		PLApplication.init(RuntimeEnvironment.getApplication());
		IPlaylistStore store = PlaylistStore.buildLocalStore(RuntimeEnvironment.getApplication());
		for (IPlaylist p : PLApplication.ScanMediaContent(Host.musicFolder().getPath() + "/remote")) {
			store.addPL((Playlist) p);
		}
		mDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(mDevice).setName("Kitchen");
		// the app's background tasks run at once, in order
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mActivity = Robolectric.buildActivity(PLControlActivity.class).setup().get();
		idle();
	}

	@After
	public void tearDown() throws IOException {
		Host.tearDown();
		if (mPeer != null) {
			mPeer.close();
		}
	}

	@Test
	public void playerSideAnswersStatusPlaysAndDisconnects() throws Exception {
		assertEquals(R.drawable.ic_server_listening, statusIcon());
		acceptDevice();
		mPeer.write(BluetoothConnection.BuildCommand(Constants.CMD.STATUS));
		JSONObject status = receive("resp", "STATUS");
		assertEquals("Rock", status.getJSONObject("store").getJSONArray("playlists").getJSONObject(0).getString("title"));

		assertEquals("Rock", event("SEL", new JSONObject().put("selected", 0)).getString("selected"));
		assertTrue(event("PLAY", null).getJSONObject("player").getBoolean("playing"));
		assertTrue(mActivity.findViewById(R.id.pl_toolbar_play).isActivated());
		assertEquals("a", text(R.id.pl_text_current));

		// CLOSE ends the link and the player listens again
		mPeer.write(BluetoothConnection.BuildCommand(Constants.CMD.CLOSE));
		await(() -> statusIcon() == R.drawable.ic_server_listening);
		assertFalse(mSocket.isConnected());

		// connected again, the user disconnects from the status icon
		acceptDevice();
		mActivity.findViewById(R.id.action_remote_status).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> statusIcon() == R.drawable.ic_server_listening);
		assertFalse(mSocket.isConnected());
	}

	@Test
	public void playerSideCarriesOutEachEvent() throws Exception {
		acceptDevice();
		event("SEL", new JSONObject().put("selected", 0));
		event("PLAY", null);
		// the player seeks in the background: a reply shows the position from the next event on
		event("SEEK", new JSONObject().put("position", 30000));
		assertEquals(30000, event("VOLUME", new JSONObject().put("volume", 3)).getJSONObject("player").getInt("position"));
		AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		event("RWD", null);
		assertTrue(event("PLAYER_CFG", new JSONObject().put("silence", 10).put("player_volume", 0.5))
				.getJSONObject("player").getInt("position") < 2000);
		assertEquals("10 s", text(R.id.pl_toolbar_silence));
		assertEquals(10, PLApplication.getInstance().getConfiguration().getSilenceSeconds());
		event("GUI_STATUS", new JSONObject().put("volume_bar", true));
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.volumeControl).getVisibility());
		assertFalse(event("STOP", null).getJSONObject("player").getBoolean("playing"));
		assertFalse(mActivity.findViewById(R.id.pl_toolbar_play).isActivated());
	}

	@Test
	public void controllingSideMirrorsAndDrivesRemotePlayer() throws Exception {
		connect();
		assertEquals("b", text(R.id.pl_text_next));
		assertEquals(R.drawable.ic_client_connected, statusIcon());

		mActivity.findViewById(R.id.pl_toolbar_play).performClick();
		receive("evt", "PLAY");
		// the player plays b and says so
		mPeer.write(("{\"evt\":\"PLAY\",\"content\":{\"selected\":\"jazz\",\"current\":\"jazz\",\"position\":0,"
				+ "\"player\":{\"playing\":true,\"duration\":60000},\"handleHistoryShowEvent\":{}}}").getBytes("UTF-8"));
		await(() -> mActivity.findViewById(R.id.pl_toolbar_play).isActivated());
		assertEquals("b", text(R.id.pl_text_current));

		// back to local mode: the link is closed, the local store is back and the player listens
		shadowOf(mActivity).clickMenuItem(R.id.action_remote_mode);
		await(() -> statusIcon() == R.drawable.ic_server_listening);
		assertEquals("Rock", text(R.id.button0));
		assertFalse(mSocket.isConnected());
	}

	@Test
	public void controllingSideReconnectsAfterError() throws Exception {
		connect();
		mPeer.close();
		await(() -> statusIcon() == R.drawable.ic_client_active_error);
		assertEquals("", text(R.id.button0));

		// the device is no longer paired: the error message
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
		mActivity.findViewById(R.id.action_remote_status).performClick();
		assertEquals("Remote control", ShadowToast.getTextOfLatestToast());

		// paired again and reachable (a new socket): reconnected, the status asked again
		pair();
		ShadowBluetoothDevice.reset();
		mActivity.findViewById(R.id.action_remote_status).performClick();
		link(mDevice.createRfcommSocketToServiceRecord(Constants.SERVICE_UUID));
		receive("cmd", "STATUS");
		assertEquals(R.drawable.ic_client_connected, statusIcon());
	}

	@Test
	public void bluetoothOffAndOnStopsAndStartsTheService() {
		assertEquals(R.drawable.ic_server_listening, statusIcon());
		bluetooth(BluetoothAdapter.STATE_OFF);
		assertEquals(R.drawable.ic_server_disconnected, statusIcon());
		assertFalse(mActivity.findViewById(R.id.action_remote_status).isEnabled());
		assertFalse(PLApplication.getInstance().getRemoteAdapter().isAcceptingConnections());
		bluetooth(BluetoothAdapter.STATE_ON);
		assertEquals(R.drawable.ic_server_listening, statusIcon());
		assertTrue(mActivity.findViewById(R.id.action_remote_status).isEnabled());
	}

	/** Kitchen connects to the listening player. */
	private void acceptDevice() throws Exception {
		link(Host.connectToPlayer(mDevice));
		await(() -> statusIcon() == R.drawable.ic_server_connected);
	}

	/** Sends an event as the controlling app does and returns the status it is answered with. */
	private JSONObject event(String pCode, JSONObject pContent) throws Exception {
		mPeer.write(BluetoothConnection.BuildEvent(pCode, pContent));
		return receive("resp", "STATUS");
	}

	/** Enables remote control, picks Kitchen in the list and answers the STATUS request. */
	private void connect() throws Exception {
		pair();
		shadowOf(mActivity).clickMenuItem(R.id.action_remote_mode);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Kitchen", list.getListView().getAdapter().getItem(0));
		shadowOf(list).clickOnItem(0);
		link(mDevice.createRfcommSocketToServiceRecord(Constants.SERVICE_UUID));
		receive("cmd", "STATUS");
		mPeer.write(REMOTE_STATUS.getBytes("UTF-8"));
		await(() -> "Jazz".equals(text(R.id.button0)));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	private void pair() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(mDevice));
	}

	/** The other phone's end of the app's socket. */
	private void link(BluetoothSocket pSocket) throws Exception {
		mSocket = pSocket;
		mPeer = new BluetoothConnection(shadowOf(pSocket).getOutputStreamSink(), shadowOf(pSocket).getInputStreamFeeder());
	}

	/** Skips the other messages up to the wanted one and returns its content. */
	private JSONObject receive(String pKey, String pCode) throws Exception {
		JSONObject m;
		do {
			await(() -> available() >= 4);
			m = new JSONObject(new String(mPeer.read(), "UTF-8"));
		} while (!pCode.equals(m.optString(pKey)));
		return m.optJSONObject("content");
	}

	private int available() {
		try {
			return shadowOf(mSocket).getOutputStreamSink().available();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private void bluetooth(int pState) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(pState == BluetoothAdapter.STATE_ON);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, pState));
		idle();
	}

	private int statusIcon() {
		ActionMenuItemView item = (ActionMenuItemView) mActivity.findViewById(R.id.action_remote_status);
		return shadowOf(item.getItemData().getIcon()).getCreatedFromResId();
	}

	private String text(int pId) {
		return ((TextView) mActivity.findViewById(pId)).getText().toString();
	}

	/** Lets the main looper run the app's side until the condition holds (5 s at most). */
	private static void await(BooleanSupplier pCondition) {
		long end = System.currentTimeMillis() + 5000;
		while (!pCondition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.yield();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
