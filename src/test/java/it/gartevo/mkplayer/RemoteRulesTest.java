/*
 * Checks the remote-control pieces without screens. A controller Status survives being written to
 * JSON text and read back. BluetoothConnection frames each message as a 4-byte length plus UTF-8
 * bytes and sorts messages into commands, command responses, events and plain content.
 * BluetoothService moves between its states as Bluetooth is switched and links come and go. The
 * class implements Constants, so the CMD codes, STATE_ values and SERVICE_UUID are used
 * unqualified, and any service a test starts is kept in mService so tearDown can stop it.
 */
package it.gartevo.mkplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import it.gartevo.mkplayer.controller.PLControlController;
import it.gartevo.mkplayer.model.HistoryList;
import it.gartevo.mkplayer.model.PlaylistStore;
import it.gartevo.mkplayer.remote.BluetoothConnection;
import it.gartevo.mkplayer.remote.BluetoothService;
import it.gartevo.mkplayer.remote.Constants;
import it.gartevo.mkplayer.remote.RemoteDeviceNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The rules the remote-control jobs rest on: the status and message round trips and the
 * service's states.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteRulesTest implements Constants {

	/**
	 * Stays null in tests that start no service, which tearDown checks.
	 */
	private BluetoothService mService;

	@Before
	public void setUp() {
		Host.setUp();
	}

	@After
	public void tearDown() {
		if (mService != null) {
			mService.stop();
		}
	}

	@Test
	public void statusRoundTripKeepsStoreHistoryAndPositionSentinel() throws Exception {
		// Status is an inner class, so it needs an enclosing controller; one with a null first
		// argument and the empty store is enough here.
		PLControlController controller = new PLControlController(null, PlaylistStore.GetEmptyInstance(), true);
		PLControlController.Status status = controller.new Status(new JSONObject());
		// grid_c 3 and grid_r 2 become the grid size {3, 2} checked on the copy.
		PlaylistStore store = PlaylistStore.ParseInstance(new JSONObject(
				"{\"id\":\"s\",\"grid_c\":3,\"grid_r\":2,\"playlists\":[{\"id\":\"jazz\",\"path\":\"/m/Jazz\",\"title\":\"Jazz\"}]}"));
		status.setStore(store);
		HistoryList history = new HistoryList();
		history.push(2, "/m/Jazz/b.mp3", "jazz");
		status.setHistory(history);
		status.setCurrentPlaylistId("jazz");
		status.setCurrentPLPosition(0);
		status.setPauseFlag(true);
		status.setPlayerStatus(new JSONObject().put("playing", true));

		// read back as the controlling side does, from the message text
		PLControlController.Status copy = controller.new Status(new JSONObject());
		// Going through toString and a new JSONObject copies the status through text, as the
		// controlling side receives it.
		copy.fromJSon(new JSONObject(status.toJSon().toString()));
		// Carrying a store in the message is what marks a configuration change.
		assertTrue(copy.hasConfigurationChange());
		assertEquals(store.toJSon().toString(), copy.getStore().toJSon().toString());
		assertArrayEquals(new int[] {3, 2}, copy.getStore().getPlaylistGridSize());
		assertEquals(history, copy.getHistory());
		assertEquals("jazz", copy.getCurrentPlaylistId());
		assertEquals(0, copy.getCurrentPLPosition());
		assertTrue(copy.isPauseFlag());
		assertTrue(copy.getPlayerStatus().getBoolean("playing"));

		// -1 (no position) is left out and comes back; a status without store changes no configuration
		status = controller.new Status(new JSONObject());
		status.setCurrentPLPosition(-1);
		assertFalse(status.toJSon().has("position"));
		// The same copy is read again, so the earlier store and position 0 must not survive: the
		// position comes back as -1 and no configuration change is seen.
		copy.fromJSon(status.toJSon());
		assertEquals(-1, copy.getCurrentPLPosition());
		assertFalse(copy.hasConfigurationChange());
	}

	@Test
	public void messagesRoundTripThroughFrames() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Only write is called, so no input stream is needed.
		BluetoothConnection writer = new BluetoothConnection(null, stream);
		writer.write(BluetoothConnection.BuildCommand(CMD.STATUS));
		writer.write(BluetoothConnection.BuildCommandResponse(CMD.STATUS, new JSONObject().put("a", 1)));
		writer.write(BluetoothConnection.BuildEvent("PLAY", null));
		// Café takes 16 characters in this text but 17 UTF-8 bytes, and the length prefix counts
		// bytes.
		writer.write("{\"title\":\"Café\"}".getBytes("UTF-8"));
		byte[] frames = stream.toByteArray();
		// a 4-byte big-endian length, then the message's UTF-8 bytes
		assertArrayEquals(new byte[] {0, 0, 0, 16}, Arrays.copyOf(frames, 4));

		BluetoothConnection reader = new BluetoothConnection(new ByteArrayInputStream(frames), null);
		BluetoothConnection.Message m = parse(reader.read());
		assertTrue(m.isCommand() && !m.isCommandResponse() && !m.isEvent());
		assertEquals("STATUS", m.getCommandCode());
		m = parse(reader.read());
		assertTrue(m.isCommandResponse() && !m.isCommand());
		assertEquals("STATUS", m.getCommandResponseCode());
		assertEquals(1, m.getContent().getInt("a"));
		m = parse(reader.read());
		assertTrue(m.isEvent() && !m.isCommand() && !m.isCommandResponse());
		assertEquals("PLAY", m.getEventCode());
		// An event built with null content carries none.
		assertNull(m.getContent());
		m = parse(reader.read());
		// With none of the cmd, resp or evt keys the message is neither kind, and its whole object
		// is the content.
		assertFalse(m.isCommand() || m.isCommandResponse() || m.isEvent());
		assertEquals("Café", m.getContent().getString("title"));
		// All four frames are read, so the empty stream makes the next read throw.
		assertThrows(IOException.class, () -> reader.read());

		// a negative length is a broken link
		BluetoothConnection broken = new BluetoothConnection(new ByteArrayInputStream(new byte[] {-1, -1, -1, -2, '{', '}'}), null);
		assertThrows(IOException.class, () -> broken.read());
	}

	@Test
	public void serviceListensOnlyWhenEnabledAndAccepting() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Bluetooth is off when the service starts, so start leaves it DISABLED rather than
		// listening.
		mService = new BluetoothService(new Handler(Looper.getMainLooper()), true);
		mService.start();
		assertEquals(STATE_DISABLED, mService.getState());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Switching on only brings it to IDLE; listening needs a start.
		mService.onStateChangedEvent(BluetoothAdapter.STATE_ON);
		assertEquals(STATE_IDLE, mService.getState());
		mService.start();
		assertEquals(STATE_LISTEN, mService.getState());

		mService.setAcceptConnections(false);
		// Refusing connections drops to IDLE, and restart keeps it there until connections are
		// accepted again.
		assertEquals(STATE_IDLE, mService.getState());
		mService.restart();
		assertEquals(STATE_IDLE, mService.getState());
		mService.setAcceptConnections(true);
		assertEquals(STATE_LISTEN, mService.getState());

		mService.onStateChangedEvent(BluetoothAdapter.STATE_OFF);
		assertEquals(STATE_DISABLED, mService.getState());
		assertFalse(mService.isEnabled());
		mService.start();
		// start cannot leave DISABLED while Bluetooth is off.
		assertEquals(STATE_DISABLED, mService.getState());
	}

	@Test
	public void lostLinkListensAgainOnPlayerSideAndIsAnErrorOnControllingSide() throws Exception {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Kitchen");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		mService = new BluetoothService(new Handler(Looper.getMainLooper()), true);
		mService.start();
		// Kitchen connects to the listening side, then goes away
		BluetoothSocket socket = Host.connect(mService, device);
		await(STATE_CONNECTED);
		// Closing the feeder ends the service's input stream, which it takes as the other side
		// leaving.
		shadowOf(socket).getInputStreamFeeder().close();
		await(STATE_LISTEN);

		// a name that is not paired is refused; this side connects to Kitchen, which then goes away
		assertThrows(RemoteDeviceNotFoundException.class, () -> mService.connectToRemoteDevice("Garage"));
		assertEquals(STATE_LISTEN, mService.getState());
		mService.connectToRemoteDevice("Kitchen");
		await(STATE_CONNECTED);
		// Here the device hands back the socket the service connected with, so closing its feeder
		// cuts this link.
		shadowOf(device.createRfcommSocketToServiceRecord(SERVICE_UUID)).getInputStreamFeeder().close();
		await(STATE_ERROR);
	}

	private static BluetoothConnection.Message parse(byte[] pMessage) throws Exception {
		// The whole array is passed as the message length.
		return BluetoothConnection.ParseMessage(pMessage, pMessage.length);
	}

	/** Waits (5 s at most) for the service's threads to bring it to that state. */
	private void await(int pState) {
		// The state is read straight from the service and the main looper is not idled; only the
		// service's own threads move it.
		long end = System.currentTimeMillis() + 5000;
		while (mService.getState() != pState) {
			// On timeout, the message shows the state the service was stuck in.
			assertTrue("state " + mService.getState(), System.currentTimeMillis() < end);
			Thread.yield();
		}
	}
}
