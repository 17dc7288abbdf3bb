/*
 * Checks the model rules with Playlist and PlaylistStore objects and no screens. It covers how
 * fetchNextItemPath walks a playlist with and without repeat and shuffle, how the store sizes its
 * grid and gives colours by position, and how a saved store reads back equal from its file. setUp
 * prepares the host folders and initialises PLApplication, whose configuration provides the
 * playlist colours. The helpers create real song files under the music folder, so playlist paths
 * point at existing files.
 */
package it.gartevo.mkplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import it.gartevo.mkplayer.model.AbstractPlaylist;
import it.gartevo.mkplayer.model.Playlist;
import it.gartevo.mkplayer.model.PlaylistStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlist jobs rest on: play positions, grid size and colours, the store file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

	/**
	 * The Robolectric application, used as the context for PLApplication and the local store.
	 */
	private final Context mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.setUp();
		PLApplication.init(mApp);
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void positionsWithRepeatAndShuffle() throws Exception {
		Playlist p = playlist("A", 3);
		String[] songs = {path("A", 0), path("A", 1), path("A", 2)};
		assertNull("no current song yet", p.getCurrentEntryInfo());
		// From no current song, three fetches give the songs in listed order.
		assertArrayEquals(songs, new String[] {p.fetchNextItemPath(), p.fetchNextItemPath(), p.fetchNextItemPath()});
		assertFalse(p.hasNext());
		assertNull("no repeat: the end", p.fetchNextItemPath());

		// rewind puts the position back before the first song, so the next pass starts at index 0.
		p.rewind();
		p.setRepeat(true);
		assertArrayEquals(songs, new String[] {p.fetchNextItemPath(), p.fetchNextItemPath(), p.fetchNextItemPath()});
		assertTrue(p.hasNext());
		// With repeat the fourth fetch wraps: the position goes from 2 back to 0.
		assertEquals("repeat wraps to the first song", songs[0], p.fetchNextItemPath());
		assertEquals(0, p.getCurrentPosition());
		Playlist empty = new Playlist("E", "", "E");
		empty.setRepeat(true);
		// Repeat on no songs still gives null, as there is nothing to wrap to.
		assertNull("repeat on an empty playlist", empty.fetchNextItemPath());

		p.setShuffle(true);
		// Rewinding with shuffle on draws the order that getItemTitles then lists.
		p.rewind();
		String[] order = p.getItemTitles();
		String[] played = {p.fetchNextItemPath(), p.fetchNextItemPath(), p.fetchNextItemPath()};
		assertEquals("a pass plays every song once", new HashSet<>(Arrays.asList(songs)), new HashSet<>(Arrays.asList(played)));
		for (int i = 0; i < 3; i++) {
			// Titles are the file names without .mp3, so each played path ends with its title in
			// listing order.
			assertTrue("in the order shown", played[i].endsWith("/" + order[i] + ".mp3"));
		}
		// The fourth fetch of the shuffled pass wraps under repeat to position 0.
		assertTrue(Arrays.asList(songs).contains(p.fetchNextItemPath()));
		assertEquals(0, p.getCurrentPosition());

		Playlist many = new Playlist("M", "", "M");
		String[] names = new String[20];
		for (int i = 0; i < 20; i++) {
			names[i] = "t" + i + ".mp3";
		}
		many.setSongs(names);
		String[] listed = many.getItemTitles();
		many.setShuffle(true);
		assertFalse("shuffled (a 1 in 20! chance of the same order)", Arrays.equals(listed, many.getItemTitles()));
		// Sorted, a progression of 20 must read 0 to 19, so each index appears exactly once.
		int[] progression = AbstractPlaylist.BuildShuffledProgression(20);
		Arrays.sort(progression);
		for (int i = 0; i < 20; i++) {
			assertEquals(i, progression[i]);
		}
	}

	@Test
	public void gridGrowsWithThePlaylistsAndColoursFollowPositions() throws Exception {
		PlaylistStore store = (PlaylistStore) PlaylistStore.buildLocalStore(mApp);
		// Expected columns and rows for 0, 2, ..., 18 playlists, indexed by n / 2: 6 playlists
		// give {3, 2}, 10 give {4, 3}.
		int[][] grids = {{2, 2}, {2, 2}, {2, 2}, {3, 2}, {3, 3}, {4, 3}, {4, 3}, {4, 4}, {4, 4}, {4, 4}};
		for (int n = 0; n <= 18; n += 2) {
			store.setPlaylists(playlists(n));
			assertArrayEquals(n + " playlists", grids[n / 2], store.getPlaylistGridSize());
		}
		Set<Integer> colours = new HashSet<>();
		// The 18 playlists of the last loop are still set, so indexes 0 to 17 exist.
		for (int i = 0; i < 16; i++) {
			colours.add(store.getPlaylists()[i].getColor());
		}
		assertEquals("16 distinct colours", 16, colours.size());
		// The first colour is hue 20 at saturation .85 and full value.
		assertEquals(Color.HSVToColor(new float[] {20f, .85f, 1f}), store.getPlaylists()[0].getColor());
		assertEquals("past 16: grey", Color.LTGRAY, store.getPlaylists()[16].getColor());

		Playlist[] p = playlists(3);
		store.setPlaylists(p);
		int first = p[0].getColor();
		// Colours are given again by position on each setPlaylists: p[2], now first, takes the
		// colour p[0] had.
		store.setPlaylists(new Playlist[] {p[2], p[0], p[1]});
		assertEquals("colours follow the position", first, p[2].getColor());
		assertTrue(p[0].getColor() != first);

		// A forced {4, 3}; adding a fourth playlist keeps it, and removing X recomputes the size
		// from three playlists as {2, 2}.
		store.resetPlaylistGridSize(new int[] {4, 3});
		store.addPL(new Playlist("X", "", "X"));
		assertArrayEquals("adding keeps the bigger grid", new int[] {4, 3}, store.getPlaylistGridSize());
		assertTrue(store.removePL("X"));
		assertArrayEquals("removing resets it", new int[] {2, 2}, store.getPlaylistGridSize());
		store.setPlaylists(playlists(6));
		// Six plus X make seven, more than the {3, 2} grid holds, so it grows to {3, 3}.
		store.addPL(new Playlist("X", "", "X"));
		assertArrayEquals("adding grows it", new int[] {3, 3}, store.getPlaylistGridSize());
		// Index 6 of the seven-playlist colour table, the place where X was appended.
		assertEquals("the new playlist gets the colour of its place", PLApplication.getInstance().getConfiguration()
				.getPlaylistColors(7)[6], store.getPlaylist("X").getColor());
	}

	@Test
	public void storeRoundTripThroughItsFile() throws Exception {
		PlaylistStore store = (PlaylistStore) PlaylistStore.buildLocalStore(mApp);
		Playlist a = playlist("A", 6);
		// A sits in the middle, so the colour check at index 2 also covers a playlist other than
		// A.
		store.setPlaylists(new Playlist[] {playlist("B", 1), a, playlist("C", 2)});
		a.setTitle("Road");
		a.setShuffle(true);
		a.setRepeat(true);
		// Position 2 is set after shuffle is on, so the round trip must keep both the drawn order
		// and the place in it.
		a.setCurrentPosition(2);
		store.resetPlaylistGridSize(new int[] {3, 2});
		assertTrue(store.save());

		// Releasing the instance makes buildLocalStore read the file again instead of returning
		// the cached store, which assertNotSame checks.
		PlaylistStore.ReleaseInstance(PlaylistStore.BuildStoreLabel("local", "default"));
		PlaylistStore read = (PlaylistStore) PlaylistStore.buildLocalStore(mApp);
		assertNotSame(store, read);
		assertArrayEquals(store.getPlaylists(), read.getPlaylists());
		assertArrayEquals(new int[] {3, 2}, read.getPlaylistGridSize());
		Playlist b = read.getPlaylist("A");
		assertEquals("Road", b.getTitle());
		assertTrue(b.isShuffle() && b.isRepeat());
		assertEquals(2, b.getCurrentPosition());
		assertArrayEquals("the same shuffled order", a.getItemTitles(), b.getItemTitles());
		// With the same order and position, both copies must fetch the same next path.
		assertEquals(a.fetchNextItemPath(), b.fetchNextItemPath());
		assertEquals(a.getColor(), b.getColor());
		assertEquals(store.getPlaylists()[2].getColor(), read.getPlaylists()[2].getColor());

		// full storage: the save fails, and says so
		File file = Host.storeFile();
		assertTrue(file.delete());
		// Writes to /dev/full fail with no space left, so save has to return false.
		Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
		assertFalse(read.save());
	}

	private static String path(String pFolder, int pSong) {
		// The absolute path of song s<pSong> in folder pFolder under the music folder.
		return new File(Host.musicFolder(), pFolder + "/s" + pSong + ".mp3").getPath();
	}

	/**
	 * Creates pSongs files named s0.mp3 upwards in pFolder and a playlist on that folder, named
	 * after it, holding their file names.
	 */
	private static Playlist playlist(String pFolder, int pSongs) throws Exception {
		String[] files = new String[pSongs];
		for (int i = 0; i < pSongs; i++) {
			files[i] = Host.song(pFolder, "s" + i + ".mp3", 1000).getName();
		}
		Playlist p = new Playlist(pFolder, new File(Host.musicFolder(), pFolder).getPath(), pFolder);
		p.setSongs(files);
		return p;
	}

	private static Playlist[] playlists(int pCount) {
		// Playlists named P0, P1 and so on, with no path and no songs, enough for the grid and
		// colour rules.
		Playlist[] p = new Playlist[pCount];
		for (int i = 0; i < pCount; i++) {
			p[i] = new Playlist("P" + i, "", "P" + i);
		}
		return p;
	}
}
