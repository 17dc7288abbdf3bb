package it.gartevo.mkplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.UnpaidBillingService;

import it.gartevo.mkplayer.model.IPlaylistStore;
import it.gartevo.mkplayer.model.Playlist;
import it.gartevo.mkplayer.model.PlaylistStore;
import it.gartevo.mkplayer.remote.BluetoothService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a phone, done in Robolectric: permissions granted, Bluetooth on, the Play
 * Store's billing service (the unpaid stand-in) bound, and songs in the device's Music folder
 * known to the media player stand-in with a duration.
 */
public class Host {

	public static void setUp() {
		// the Music folder's path is fixed once per run, so it would keep the songs of earlier tests
		delete(musicFolder());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.READ_MEDIA_AUDIO);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", UnpaidBillingService.class.getName()), new UnpaidBillingService());
	}

	/**
	 * The app keeps process-wide state (the PLApplication singleton, the registered stores), which
	 * a phone drops when the process ends: tests end with this.
	 */
	public static void tearDown() {
		PLApplication.quit();
		PlaylistStore.ReleaseInstance(PlaylistStore.BuildStoreLabel("local", "default"));
	}

	/** A store saved by an earlier run of the app, with a playlist for each folder of the Music folder. */
	public static void savedStore() {
		Application app = RuntimeEnvironment.getApplication();
		PLApplication.init(app);
		IPlaylistStore store = PlaylistStore.buildLocalStore(app);
		store.setPlaylists(PLApplication.ScanMediaContent(musicFolder().getPath()).toArray(new Playlist[0]));
		assertTrue(store.save());
		tearDown();
	}

	/** A remote phone connects to the app's listening Bluetooth service. */
	public static BluetoothSocket connectToPlayer(BluetoothDevice pDevice) {
		return connect(ReflectionHelpers.getField(PLApplication.getInstance().getRemoteAdapter(), "mService"), pDevice);
	}

	/** A remote phone connects to the socket that the service listens on (which it keeps private). */
	public static BluetoothSocket connect(BluetoothService pService, BluetoothDevice pDevice) {
		BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(pService, "mAcceptThread"), "mServerSocket");
		return shadowOf(server).deviceConnected(pDevice);
	}

	/** The file that the app saves the local store in. */
	public static File storeFile() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "default.data");
	}

	/** The device's Music folder, which the app scans by default. */
	public static File musicFolder() {
		return new File(IPLApplication.MEDIA_PATH_DEFAULT);
	}

	/** Copies a folder tree of songs into the Music folder. */
	public static void copyMusic(File pFrom) throws IOException {
		File to = musicFolder();
		for (File f : Files.walk(pFrom.toPath()).map(p -> p.toFile()).toArray(File[]::new)) {
			File target = new File(to, pFrom.toPath().relativize(f.toPath()).toString());
			if (f.isDirectory()) {
				target.mkdirs();
			} else {
				Files.copy(f.toPath(), target.toPath());
				addSong(target);
			}
		}
	}

	/** Writes a song file of the given length in the Music folder's sub-folder. */
	public static File song(String pFolder, String pName, int pDurationMs) throws IOException {
		File f = new File(musicFolder(), pFolder + "/" + pName);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[pDurationMs / 8]);
		addSong(f);
		return f;
	}

	private static void delete(File pFile) {
		File[] content = pFile.listFiles();
		for (int i = 0; content != null && i < content.length; i++) {
			delete(content[i]);
		}
		pFile.delete();
	}

	/** The media player stand-in plays a song for 8 ms per byte of its file (128 kbit/s). */
	private static void addSong(File pSong) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(pSong)),
				new ShadowMediaPlayer.MediaInfo((int) Math.min(Integer.MAX_VALUE, pSong.length() * 8), 0));
	}
}
