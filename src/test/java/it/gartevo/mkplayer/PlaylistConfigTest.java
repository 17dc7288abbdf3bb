/*
 * Drives the main screen, the playlist list and the detail screen under Robolectric through their
 * menus, dialogs and touches. Each test checks the list rows, the in-memory store, the saved store
 * and the main screen's grid. The helpers keep the activity controllers in fields: `openList`
 * opens the main screen if needed and keeps the intent that started the list, so that `backToMain`
 * can hand the list's result back. Dialogs are taken as the latest alert dialog, and each click
 * drains the main looper so its follow-up work has run before assertions.
 */
package it.gartevo.mkplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.gartevo.mkplayer.model.Playlist;
import it.gartevo.mkplayer.model.PlaylistStore;
import it.gartevo.mkplayer.view.PLControlActivity;
import it.gartevo.mkplayer.view.PLDetailActivity;
import it.gartevo.mkplayer.view.PLListActivity;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The playlist configuration: jobs 9 to 15. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistConfigTest {

	/**
	 * Set by `openMain` and reused by `openList` and `backToMain`; JUnit makes a new instance per
	 * test, so each test starts with null.
	 */
	private ActivityController<PLControlActivity> mMain;
	private ActivityController<PLListActivity> mList;
	/**
	 * The intent the main screen used to start the list; `backToMain` passes it back with the
	 * list's result.
	 */
	private Intent mListIntent;

	@Before
	public void setUp() {
		Host.setUp();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void scanFindsNothingThenTooMany() throws Exception {
		PLListActivity list = openList();
		assertEquals("No songs found", message(scan(R.id.action_scan_musicfolder)));
		for (int i = 0; i < 17; i++) {
			Host.song("F" + i, "a.mp3", 1000);
		}
		AlertDialog d = scan(R.id.action_scan_musicfolder);
		assertEquals("17 playlists found, more than the 16 the grid holds: review them?", message(d));
		click(d, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(store().isEmpty());
		click(scan(R.id.action_scan_musicfolder), AlertDialog.BUTTON_POSITIVE);
		assertEquals(17, store().getPlaylists().length);
		assertEquals(17, listView(list).getCount());
	}

	@Test
	public void scanMusicFolderManualImport() throws Exception {
		songs("A", "B", "C");
		PLListActivity list = openList();
		AlertDialog d = scan(R.id.action_scan_musicfolder);
		assertEquals("3 playlists found: import them all, or review them first?", message(d));
		click(d, AlertDialog.BUTTON_NEGATIVE);
		// Only row order against store order is fixed, so the names are sorted before comparing.
		assertEquals(Arrays.asList("A", "B", "C"), sorted(rows(list)));
		assertEquals(rows(list), ids(store().getPlaylists()));
		assertEquals(View.GONE, list.findViewById(R.id.emptyPlaylist).getVisibility());
		assertFalse("a manual import is saved on leaving only", Host.storeFile().exists());
	}

	@Test
	public void scanMusicFolderAutoImportSavesAndLeaves() throws Exception {
		songs("A", "B", "C");
		PLListActivity list = openList();
		click(scan(R.id.action_scan_musicfolder), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("A", "B", "C"), sorted(savedIds()));
		assertTrue(list.isFinishing());
	}

	@Test
	public void scanMediaStore() throws Exception {
		songs("A");
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		PLListActivity list = openList();
		AlertDialog d = scan(R.id.action_scan_mediastore);
		assertEquals("1 playlists found: import them all, or review them first?", message(d));
		click(d, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("Road"), rows(list));
		Playlist road = store().getPlaylist("Road");
		assertArrayEquals(new String[] {"s1", "s2"}, road.getItemTitles());
		assertEquals(song("A", "s1.mp3").getPath(), road.fetchNextItemPath());
	}

	@Test
	public void addFolderThenWarnOnDuplicate() throws Exception {
		songs("A", "B");
		PLListActivity list = openList();
		assertFalse(list.findViewById(R.id.action_remove_all).isEnabled());
		pickFolder(list, "A");
		assertEquals(Arrays.asList("A"), rows(list));
		assertTrue(list.findViewById(R.id.action_remove_all).isEnabled());
		assertArrayEquals(new String[] {"s1"}, store().getPlaylist("A").getItemTitles());
		pickFolder(list, "A");
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A playlist for this folder is already in the list", message(warning));
		click(warning, AlertDialog.BUTTON_POSITIVE);
		// the folder dialog opens again in the rejected folder
		assertEquals(new File(Host.musicFolder(), "A").getPath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(1, store().getPlaylists().length);
	}

	@Test
	public void removeAllAndRewindAllAreConfirmed() throws Exception {
		songs("A", "B", "C");
		PLListActivity list = manualImport();
		Playlist a = store().getPlaylist("A");
		a.setCurrentPosition(0);
		shadowOf(list).clickMenuItem(R.id.action_rewind_all);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, a.getCurrentPosition());
		shadowOf(list).clickMenuItem(R.id.action_rewind_all);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(-1, a.getCurrentPosition());

		shadowOf(list).clickMenuItem(R.id.action_remove_all);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, listView(list).getCount());
		shadowOf(list).clickMenuItem(R.id.action_remove_all);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, listView(list).getCount());
		assertTrue(store().isEmpty());
		assertEquals(View.VISIBLE, list.findViewById(R.id.emptyPlaylist).getVisibility());
		assertFalse(list.findViewById(R.id.action_remove_all).isEnabled());
	}

	@Test
	public void dragLastRowToTopReordersListStoreColoursAndGrid() throws Exception {
		songs("A", "B", "C");
		PLListActivity list = manualImport();
		List<String> before = rows(list);
		int[] colours = colours(store().getPlaylists());
		assertTrue(colours[0] != colours[1] && colours[1] != colours[2]);
		ListView lv = listView(list);
		drag(lv, 2, 0);
		List<String> after = Arrays.asList(before.get(2), before.get(0), before.get(1));
		assertEquals(after, rows(list));
		assertEquals(after, ids(store().getPlaylists()));
		assertArrayEquals("colours follow the grid position", colours, colours(store().getPlaylists()));
		PLControlActivity main = backToMain();
		assertEquals(after, Arrays.asList(grid(main, R.id.button0), grid(main, R.id.button4), grid(main, R.id.button1)));
	}

	@Test
	public void dragOverSeveralRowsAndPastTheEndThenTap() throws Exception {
		songs("A", "B", "C");
		PLListActivity list = manualImport();
		List<String> before = rows(list);
		ListView lv = listView(list);
		drag(lv, 0, 1, 2, 3);
		List<String> after = Arrays.asList(before.get(1), before.get(2), before.get(0));
		assertEquals(after, rows(list));
		assertEquals(after, ids(store().getPlaylists()));
		// the drag is over: a tap opens the row's detail
		touch(lv, MotionEvent.ACTION_DOWN, 2);
		touch(lv, MotionEvent.ACTION_UP, 2);
		// The clock is moved on a second so any tap handling posted with a delay has run before
		// the started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(before.get(0), shadowOf(list).getNextStartedActivityForResult().intent.getStringExtra("pl_id_key"));
	}

	@Test
	public void backToMainSavesStoreAndRefreshesGridAndSelection() throws Exception {
		songs("A", "B", "C");
		PLListActivity list = manualImport();
		String second = rows(list).get(1);
		ListView lv = listView(list);
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		Intent detail = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(second, detail.getStringExtra("pl_id_key"));
		ActivityController<PLDetailActivity> dc = Robolectric.buildActivity(PLDetailActivity.class, detail).setup();
		shadowOf(dc.get()).clickMenuItem(android.R.id.home);
		shadowOf(list).receiveResult(detail, shadowOf(dc.get()).getResultCode(), shadowOf(dc.get()).getResultIntent());
		assertFalse(Host.storeFile().exists());

		PLControlActivity main = backToMain();
		assertEquals(rows(list), savedIds());
		assertEquals(second, grid(main, R.id.button4));
		assertTrue("the playlist picked in the list is selected", main.findViewById(R.id.button4).isSelected());
		assertFalse(main.findViewById(R.id.button0).isSelected());
		assertEquals(View.GONE, main.findViewById(R.id.button2).getVisibility());
	}

	@Test
	public void removeAllDropsTheSelectionOnMain() throws Exception {
		savedStore("A", "B", "C");
		PLControlActivity main = openMain();
		main.findViewById(R.id.button0).performClick();
		idle();
		assertTrue(main.findViewById(R.id.button0).isSelected());
		assertEquals("s1", ((TextView) main.findViewById(R.id.pl_text_next)).getText().toString());
		PLListActivity list = openList();
		shadowOf(list).clickMenuItem(R.id.action_remove_all);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		backToMain();
		assertEquals("", grid(main, R.id.button0));
		assertFalse(main.findViewById(R.id.button0).isSelected());
		assertEquals("", ((TextView) main.findViewById(R.id.pl_text_next)).getText().toString());
		assertFalse(main.findViewById(R.id.pl_toolbar_play).isEnabled());
		assertEquals(0, savedIds().size());
	}

	@Test
	@Config(qualifiers = "large")
	public void twoPanesOnLargeScreen() throws Exception {
		songs("A", "B");
		PLListActivity list = manualImport();
		assertNotNull(list.findViewById(R.id.pl_detail_container));
		ListView lv = listView(list);
		String first = rows(list).get(0);
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		idle();
		assertNull("no detail screen on a large screen", shadowOf(list).getNextStartedActivityForResult());
		assertEquals(first, ((EditText) list.findViewById(R.id.pl_detail_title_value)).getText().toString());
		assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.action_remove).isEnabled());
		shadowOf(list).clickMenuItem(R.id.action_remove);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(list.isFinishing());
		assertEquals(1, lv.getCount());
		assertFalse(store().containsPlaylist(first));
		assertEquals("", ((EditText) list.findViewById(R.id.pl_detail_title_value)).getText().toString());
		assertFalse(shadowOf(list).getOptionsMenu().findItem(R.id.action_remove).isEnabled());
	}

	/** MediaStore with a playlist of two songs, the skipped "Quick list" and an empty one. */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri pUri, String[] pProjection, String pSelection, String[] pArgs, String pOrder) {
			String[] playlists = {"_id", "name", "_data"};
			if (!pUri.getPath().endsWith("members")) {
				MatrixCursor c = new MatrixCursor(playlists);
				c.addRow(new Object[] {1, "Road", ""});
				c.addRow(new Object[] {2, "Quick list", ""});
				c.addRow(new Object[] {3, "Empty", ""});
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] {"_data"});
			// Playlist 3's members path contains "/3/" and gets no rows; the others get the same
			// two songs in folder A.
			if (!pUri.getPath().contains("/3/")) {
				c.addRow(new Object[] {song("A", "s1.mp3").getPath()});
				c.addRow(new Object[] {song("A", "s2.mp3").getPath()});
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri pUri) {
			return null;
		}

		@Override
		public Uri insert(Uri pUri, ContentValues pValues) {
			return null;
		}

		@Override
		public int delete(Uri pUri, String pSelection, String[] pArgs) {
			return 0;
		}

		@Override
		public int update(Uri pUri, ContentValues pValues, String pSelection, String[] pArgs) {
			return 0;
		}
	}

	/**
	 * Only builds the path inside the Music folder; it creates no file.
	 */
	private static File song(String pFolder, String pName) {
		return new File(Host.musicFolder(), pFolder + "/" + pName);
	}

	/**
	 * One s1.mp3 per folder, so each folder yields a one-song playlist.
	 */
	private static void songs(String... pFolders) throws Exception {
		for (String f : pFolders) {
			Host.song(f, "s1.mp3", 1000);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A store saved by an earlier run, with a playlist for each folder. */
	private static void savedStore(String... pFolders) throws Exception {
		songs(pFolders);
		Host.savedStore();
	}

	/**
	 * `setup` runs create, start and resume; the controller is kept for `openList` and
	 * `backToMain`.
	 */
	private PLControlActivity openMain() {
		mMain = Robolectric.buildActivity(PLControlActivity.class).setup();
		idle();
		return mMain.get();
	}

	/** The playlist configuration from the main screen's menu. */
	private PLListActivity openList() {
		if (mMain == null) {
			openMain();
		}
		// The configure item makes main start the list for a result. Main is then paused and
		// stopped, as when another screen covers it.
		shadowOf(mMain.get()).clickMenuItem(R.id.action_configure);
		mListIntent = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
		mMain.pause().stop();
		// The list is built from the captured intent, so it sees the same extras main sent.
		mList = Robolectric.buildActivity(PLListActivity.class, mListIntent).setup();
		idle();
		return mList.get();
	}

	private PLListActivity manualImport() {
		PLListActivity list = openList();
		// Negative is "review first", so the playlists are shown but not saved.
		click(scan(R.id.action_scan_musicfolder), AlertDialog.BUTTON_NEGATIVE);
		return list;
	}

	/** Up from the list, as the user leaves it; the main screen gets the result. */
	private PLControlActivity backToMain() {
		PLListActivity list = mList.get();
		shadowOf(list).clickMenuItem(android.R.id.home);
		mList.pause().stop();
		// Main is restarted, given the result and only then resumed, the order in which Android
		// delivers a result before `onResume`.
		mMain.restart();
		shadowOf(mMain.get()).receiveResult(mListIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		mMain.resume();
		idle();
		return mMain.get();
	}

	private AlertDialog scan(int pMenuId) {
		shadowOf(mList.get()).clickMenuItem(pMenuId);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Draining after the click lets dialogs or updates the click posts appear before the caller
	 * reads them.
	 */
	private static void click(AlertDialog pDialog, int pButton) {
		pDialog.getButton(pButton).performClick();
		idle();
	}

	private static String message(AlertDialog pDialog) {
		return shadowOf(pDialog).getMessage().toString();
	}

	/** The add dialog: enter the folder, then "Add this folder". */
	private static void pickFolder(PLListActivity pList, String pFolder) {
		shadowOf(pList).clickMenuItem(R.id.action_add);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The first dialog is titled with the Music folder path. The folder is picked by its index
		// among the items, and the next dialog, inside that folder, offers "Add this folder".
		assertEquals(Host.musicFolder().getPath(), shadowOf(d).getTitle());
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(pFolder));
		idle();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add this folder", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(d, AlertDialog.BUTTON_POSITIVE);
	}

	/** A long press on a row, held past the long press timeout, moved over other rows (past the last: below it), released. */
	private static void drag(ListView pList, int pFrom, int... pTo) {
		touch(pList, MotionEvent.ACTION_DOWN, pFrom);
		// Holding the press a second keeps it past the long-press timeout before any move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int row : pTo) {
			touch(pList, MotionEvent.ACTION_MOVE, row);
		}
		// Release happens on the last target, so a target past the last row drops below it.
		touch(pList, MotionEvent.ACTION_UP, pTo[pTo.length - 1]);
		idle();
	}

	private static void touch(ListView pList, int pAction, int pRow) {
		int n = pList.getChildCount();
		// A shown row is hit 5 px below its top; a row at or past the child count maps 20 px below
		// the last child, so row 3 of three children is below row 2. Rows are child indices, not
		// adapter positions.
		int y = pRow < n ? pList.getChildAt(pRow).getTop() + 5 : pList.getChildAt(n - 1).getBottom() + 20;
		long t = SystemClock.uptimeMillis();
		pList.dispatchTouchEvent(MotionEvent.obtain(t, t, pAction, 20, y, 0));
	}

	private static ListView listView(PLListActivity pList) {
		return (ListView) pList.findViewById(android.R.id.list);
	}

	/**
	 * Reads the visible children's texts in screen order, which can hold fewer names than the
	 * adapter when rows are off screen.
	 */
	private static List<String> rows(PLListActivity pList) {
		ListView lv = listView(pList);
		String[] rows = new String[lv.getChildCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = ((TextView) lv.getChildAt(i).findViewById(R.id.playlist_text)).getText().toString();
		}
		return Arrays.asList(rows);
	}

	/**
	 * Sorts a copy, so the caller's list keeps its order.
	 */
	private static List<String> sorted(List<String> pList) {
		String[] a = pList.toArray(new String[0]);
		Arrays.sort(a);
		return Arrays.asList(a);
	}

	private static String grid(PLControlActivity pMain, int pButton) {
		return ((TextView) pMain.findViewById(pButton)).getText().toString();
	}

	/**
	 * The in-memory store the tests check, found by the label built from "local" and "default".
	 */
	private static PlaylistStore store() {
		return PlaylistStore.getInstance(PlaylistStore.BuildStoreLabel("local", "default"));
	}

	/**
	 * Reads the data saved under "default" from the app's storage, so it shows what was written,
	 * in saved order, apart from the in-memory store.
	 */
	private static List<String> savedIds() throws Exception {
		return ids(PlaylistStore.GetList(PlaylistStore.LoadStoreData(RuntimeEnvironment.getApplication(), "default"))
				.toArray(new Playlist[0]));
	}

	private static List<String> ids(Playlist[] pPlaylists) {
		String[] ids = new String[pPlaylists.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = pPlaylists[i].getId();
		}
		return Arrays.asList(ids);
	}

	private static int[] colours(Playlist[] pPlaylists) {
		int[] c = new int[pPlaylists.length];
		for (int i = 0; i < c.length; i++) {
			c[i] = pPlaylists[i].getColor();
		}
		return c;
	}
}
