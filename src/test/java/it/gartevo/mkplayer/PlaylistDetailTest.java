/*
 * Drives the playlist detail screen through Robolectric and checks what reaches its callers. The
 * detail is opened either by a long press on the main grid's first button or through the configure
 * menu and then the playlist list. setUp makes one folder of three songs, saves the store and
 * starts the main activity. The test builds each started activity itself from the intent its
 * caller recorded, then delivers the detail's result code and intent back with receiveResult.
 * Dialog answers go through click, and each step that posts work is followed by idle so the main
 * looper runs it before the asserts.
 */
package it.gartevo.mkplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.gartevo.mkplayer.model.IPlaylistInfo;
import it.gartevo.mkplayer.model.Playlist;
import it.gartevo.mkplayer.model.PlaylistStore;
import it.gartevo.mkplayer.view.PLControlActivity;
import it.gartevo.mkplayer.view.PLDetailActivity;
import it.gartevo.mkplayer.view.PLListActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The playlist detail, job 16: opened by a long press on the grid or from the list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDetailTest {

	/**
	 * The main screen's controller, kept so the helpers can pause, stop, restart and resume it
	 * around the detail.
	 */
	private ActivityController<PLControlActivity> mMain;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// one playlist only, so it is on button0 whatever order the folder gives
		for (String s : new String[] {"s1.mp3", "s2.mp3", "s3.mp3"}) {
			// Three songs in folder A make the one playlist, titled A, whose rows 0 to 2 the tests
			// pick by index.
			Host.song("A", s, 1000);
		}
		// Saved before the main activity is built, so its setup finds playlist A.
		Host.savedStore();
		// setup() runs create, start, resume and the first layout, so the grid buttons can be
		// found by id.
		mMain = Robolectric.buildActivity(PLControlActivity.class).setup();
		idle();
	}

	@After
	public void tearDown() {
		// Paired with Host.setUp, so the next test starts from its own folder and store.
		Host.tearDown();
	}

	@Test
	public void renameShuffleRepeatAndPickComeBackToMain() throws Exception {
		PLControlActivity main = mMain.get();
		PLDetailActivity detail = fromGrid();
		EditText title = (EditText) detail.findViewById(R.id.pl_detail_title_value);
		assertEquals("A", title.getText().toString());
		title.setText(" Road ");
		// The IME done action commits the title; the surrounding spaces are trimmed, as the later
		// "Road" asserts show.
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		detail.findViewById(R.id.button_shuffle).performClick();
		detail.findViewById(R.id.button_repeat).performClick();
		idle();
		assertTrue(detail.findViewById(R.id.button_shuffle).isSelected());
		assertTrue(detail.findViewById(R.id.button_repeat).isSelected());
		ListView tracks = (ListView) detail.findViewById(R.id.track_list);
		// Read from the row view before the click, to compare with the main screen's next-song
		// text.
		String picked = text(tracks.getChildAt(2));
		tracks.performItemClick(tracks.getChildAt(2), 2, 2);
		// Picking a row moves the position off -1, and only then is rewind enabled.
		assertTrue(detail.findViewById(R.id.button_rewind).isEnabled());

		// Leaving with Up after edits must report result code 1.
		backToMain(detail, 1);
		assertEquals("Road", text(main.findViewById(R.id.button0)));
		assertTrue(main.findViewById(R.id.button0).isSelected());
		assertEquals("the picked song plays next", picked, text(main.findViewById(R.id.pl_text_next)));
		// Reads the saved store data rather than the in-memory store, so these asserts prove the
		// changes reached storage.
		Playlist saved = new Playlist(PlaylistStore.LoadStoreData(main, "default").getJSONArray("playlists").getJSONObject(0));
		assertEquals("Road", saved.getTitle());
		assertTrue(saved.isShuffle() && saved.isRepeat());
		assertEquals(1, saved.getCurrentPosition());
	}

	@Test
	public void rewindAndDeleteAreConfirmedAndReachTheList() throws Exception {
		// Set on the in-memory playlist before the list and detail are built, so the detail opens
		// already at position 1.
		Playlist a = store().getPlaylist("A");
		a.setCurrentPosition(1);
		shadowOf(mMain.get()).clickMenuItem(R.id.action_configure);
		// The configure menu starts the list for a result; the list is built here from that
		// recorded intent.
		Intent toList = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
		PLListActivity list = Robolectric.buildActivity(PLListActivity.class, toList).setup().get();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// Row 0 is playlist A, the only one.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent toDetail = shadowOf(list).getNextStartedActivityForResult().intent;
		PLDetailActivity detail = Robolectric.buildActivity(PLDetailActivity.class, toDetail).setup().get();
		ListView tracks = (ListView) detail.findViewById(R.id.track_list);
		// The checked row is position + 1: 1 + 1 = 2.
		assertEquals("the row after the position is checked", 2, tracks.getCheckedItemPosition());

		detail.findViewById(R.id.button_rewind).performClick();
		click(AlertDialog.BUTTON_NEGATIVE);
		// Cancelling the dialog leaves the position untouched.
		assertEquals(1, a.getCurrentPosition());
		detail.findViewById(R.id.button_rewind).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		// Confirming rewinds to -1, which disables the rewind button again.
		assertEquals(-1, a.getCurrentPosition());
		assertFalse(detail.findViewById(R.id.button_rewind).isEnabled());
		// with shuffle, each rewind draws a new order that the rows show (tried a few times, as a
		// draw may repeat the old order)
		detail.findViewById(R.id.button_shuffle).performClick();
		for (int n = 0; n < 4; n++) {
			// Picking row 1 first re-enables rewind, since each confirmed rewind leaves it
			// disabled.
			tracks.performItemClick(tracks.getChildAt(1), 1, 1);
			detail.findViewById(R.id.button_rewind).performClick();
			click(AlertDialog.BUTTON_POSITIVE);
			for (int i = 0; i < 3; i++) {
				// The rows must show the playlist's entries in its freshly drawn order, index by
				// index.
				assertEquals(a.getEntriesInfo().get(i).getTitle(), ((IPlaylistInfo) tracks.getItemAtPosition(i)).getTitle());
			}
		}

		detail.findViewById(R.id.button_delete).performClick();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(detail.isFinishing());
		detail.findViewById(R.id.button_delete).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(detail.isFinishing());
		// Result code 2 is what a confirmed delete reports.
		assertEquals(2, shadowOf(detail).getResultCode());
		// The list gets the detail's result by hand, since no activity stack delivers it in this
		// test.
		shadowOf(list).receiveResult(toDetail, 2, shadowOf(detail).getResultIntent());
		idle();
		// The list shows no rows once the only playlist is gone.
		assertEquals(0, rows.getCount());
		assertTrue(store().isEmpty());
	}

	@Test
	public void deleteFromGridEmptiesTheButton() throws Exception {
		PLControlActivity main = mMain.get();
		// Selecting A first means the delete must also clear the selection and the next-song text.
		main.findViewById(R.id.button0).performClick();
		PLDetailActivity detail = fromGrid();
		detail.findViewById(R.id.button_delete).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		// The detail finished itself after the confirmed delete, so backToMain skips Up and only
		// checks code 2.
		backToMain(detail, 2);
		assertEquals("", text(main.findViewById(R.id.button0)));
		assertFalse(main.findViewById(R.id.button0).isSelected());
		assertEquals("", text(main.findViewById(R.id.pl_text_next)));
	}

	/** A long press on the grid's first button opens the detail. */
	private PLDetailActivity fromGrid() {
		mMain.get().findViewById(R.id.button0).performLongClick();
		// peek leaves the intent recorded so backToMain can take it later with
		// getNextStartedActivityForResult; main is then paused and stopped, as it would be behind
		// the detail.
		Intent intent = shadowOf(mMain.get()).peekNextStartedActivityForResult().intent;
		mMain.pause().stop();
		PLDetailActivity detail = Robolectric.buildActivity(PLDetailActivity.class, intent).setup().get();
		idle();
		return detail;
	}

	/** Leaves the detail (Up, unless it finished itself); the main screen gets its result. */
	private void backToMain(PLDetailActivity pDetail, int pResultCode) {
		if (!pDetail.isFinishing()) {
			// Up is the way the detail is left when it has not finished on its own.
			shadowOf(pDetail).clickMenuItem(android.R.id.home);
		}
		assertEquals(pResultCode, shadowOf(pDetail).getResultCode());
		Intent intent = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
		mMain.restart();
		// Restart comes before receiveResult and resume after it, the order in which a returning
		// activity gets its result before onResume.
		shadowOf(mMain.get()).receiveResult(intent, shadowOf(pDetail).getResultCode(), shadowOf(pDetail).getResultIntent());
		mMain.resume();
		idle();
	}

	private static void click(int pButton) {
		// The latest dialog is the one the previous click opened; idle then runs its handlers.
		ShadowAlertDialog.getLatestAlertDialog().getButton(pButton).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(android.view.View pView) {
		// Grid buttons and list rows keep their label in a child playlist_text view; a plain
		// TextView is read directly.
		TextView t = pView instanceof TextView ? (TextView) pView : (TextView) pView.findViewById(R.id.playlist_text);
		return t.getText().toString();
	}

	private static PlaylistStore store() {
		// The in-memory store the app itself uses, found by the label built from local and
		// default.
		return PlaylistStore.getInstance(PlaylistStore.BuildStoreLabel("local", "default"));
	}
}
