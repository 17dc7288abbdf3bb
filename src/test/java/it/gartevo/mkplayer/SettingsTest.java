/*
 * Robolectric tests drive the settings screen, the list-label editor, the remove-ads purchase
 * flow, the file dialog and the saved configuration from end to end, building each activity with
 * an ActivityController and passing results between them by hand. The field mMain holds the main
 * screen for every helper. openSettings records the request intent in mRequest so that
 * leaveSettings can deliver the settings' result against that same request. Steps that post work
 * are followed by idling the main looper, and assertions read config.ini back as JSON to check
 * what was saved.
 */
package it.gartevo.mkplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.google.android.gms.ads.AdView;

import it.gartevo.mkplayer.model.AbstractPlaylist;
import it.gartevo.mkplayer.model.IPlaylist;
import it.gartevo.mkplayer.view.PLControlActivity;
import it.gartevo.mkplayer.view.PLListActivity;
import it.gartevo.mkplayer.view.PLSettingsActivity;
import it.gartevo.mkplayer.view.components.filedlg.FileDlg;
import it.gartevo.mkplayer.view.components.filedlg.FileDlgActivity;
import it.gartevo.mkplayer.view.components.smartlabel.SmartListLabelActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 17, 18, 22, 23 and issue 5: the settings, the list editor, remove ads, the file dialog's sample, restarts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Null until startMain runs; openSettings starts the main screen lazily when this is null, and
	 * restart replaces it with a fresh controller.
	 */
	private ActivityController<PLControlActivity> mMain;
	/**
	 * The intent the main screen started for a result when the settings were opened; receiveResult
	 * needs this same intent so the main screen can match the result to its request.
	 */
	private Intent mRequest;

	@Before
	public void setUp() {
		Host.setUp();
		// the billing task runs at once; its answer still comes through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void listEditorAddsUpdatesDeletesAndResets() {
		ActivityController<PLSettingsActivity> settings = openSettings();
		TextView label = view(settings.get(), R.id.smart_list_exts_settings);
		assertEquals("Song extensions: .mp3, .m4a, .flv, .flac", label.getText().toString());
		// The editor starts with the four extensions shown in the label: .mp3, .m4a, .flv, .flac.
		SmartListLabelActivity ed = edit(settings, R.id.smart_list_exts_settings);
		menu(ed, SmartListLabelActivity.MENU_ADD_ID);
		// The padded " .ogg " shows up later as ".ogg", so the entry is trimmed before it is
		// stored.
		answer(" .ogg ");
		select(ed, 0);
		menu(ed, SmartListLabelActivity.MENU_UPDATE_ID);
		// Row 0 is .mp3, so the update dialog offers ".mp3" and replaces it, giving [.mp4, .m4a,
		// .flv, .flac, .ogg].
		assertEquals(".mp3", answer(".mp4"));
		select(ed, 1);
		// Row 1 is now .m4a, and deleting it leaves the list asserted below.
		menu(ed, SmartListLabelActivity.MENU_DELETE_ID);
		answer(null);
		assertEquals("[.mp4, .flv, .flac, .ogg]", rows(ed));
		menu(ed, SmartListLabelActivity.MENU_DELETE_ALL_ID);
		answer(null);
		assertEquals("[]", rows(ed));
		// Reset needs no dialog answer and brings back the four defaults, so the .wav added next
		// lands fifth.
		menu(ed, SmartListLabelActivity.MENU_RESET_ID);
		menu(ed, SmartListLabelActivity.MENU_ADD_ID);
		answer(".wav");
		assertEquals("[.mp3, .m4a, .flv, .flac, .wav]", rows(ed));
		// The label is read again only after returning, so the settings screen must refresh it
		// when it resumes.
		back(settings, ed);
		assertEquals("Song extensions: .mp3, .m4a, .flv, .flac, .wav", label.getText().toString());
	}

	@Test
	public void settingsSavedOnLeavingAndUsedByScans() throws Exception {
		// Each name becomes a song of 1000 ms in folder "A"; only a.mp3 and b.ogg are expected to
		// survive the scan below.
		for (String name : new String[] {"a.mp3", "b.ogg", "C.MP3", "x-d.mp3", ".e.mp3", "f.mp3/g.txt"}) {
			Host.song("A", name, 1000);
		}
		ActivityController<PLSettingsActivity> settings = openSettings();
		CheckBox remote = view(settings.get(), R.id.cb_settings_accept_remote_connections);
		assertTrue(remote.isChecked());
		// Remote access is on by default, and one click turns it off, which is saved as
		// remote_disabled true.
		remote.performClick();
		SmartListLabelActivity ed = edit(settings, R.id.smart_list_exts_settings);
		menu(ed, SmartListLabelActivity.MENU_ADD_ID);
		answer(".ogg");
		back(settings, ed);
		ed = edit(settings, R.id.smart_list_excl_settings);
		menu(ed, SmartListLabelActivity.MENU_ADD_ID);
		answer("x-");
		back(settings, ed);
		// Nothing is asserted in config.ini before this point, because leaving the settings is
		// what writes it.
		leaveSettings(settings);
		JSONObject config = config();
		assertTrue(config.getBoolean("remote_disabled"));
		assertEquals("[\".mp3\",\".m4a\",\".flv\",\".flac\",\".ogg\"]", config.getJSONArray("exts").toString());
		// "._" is already in the default exclusions, and "x-" is appended after it.
		assertEquals("[\"._\",\"x-\"]", config.getJSONArray("excls").toString());
		// the scan takes the new lists: extensions match case-sensitively, exclusions, hidden files and folders are left out
		List<IPlaylist> found = PLApplication.ScanMediaContent(Host.musicFolder().getPath());
		assertEquals(1, found.size());
		// The titles are the file names without their extension, so a.mp3 and b.ogg give a and b.
		String[] titles = ((AbstractPlaylist) found.get(0)).getItemTitles();
		Arrays.sort(titles);
		assertEquals("[a, b]", Arrays.toString(titles));
		// Reopening uses the same mMain, so the checkbox shows the value loaded from the saved
		// configuration.
		assertFalse(((CheckBox) view(openSettings().get(), R.id.cb_settings_accept_remote_connections)).isChecked());
	}

	@Test
	public void unpaidShowsTheBannerAndThePriceAndRefusesToBuy() {
		AdView banner = view(startMain(), R.id.adView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The banner text is set once an ad is loaded, so this proves the main screen requested an
		// ad.
		assertEquals("Ad banner", banner.getText().toString());
		PLSettingsActivity settings = openSettings().get();
		TextView buy = view(settings, R.id.buyRemoveAds);
		TextView message = view(settings, R.id.thanksRemoveAds);
		assertEquals(View.VISIBLE, buy.getVisibility());
		// The label joins the product's title and price from the store's details for remove_ads.
		assertEquals("Remove ads 0.99 EUR", buy.getText().toString());
		buy.performClick();
		idle();
		assertEquals(View.GONE, buy.getVisibility());
		assertEquals(View.VISIBLE, message.getVisibility());
		// The store answers the buy request with a billing-unavailable code, which makes the
		// screen hide the button and show the iap_error text.
		assertEquals(settings.getString(R.string.iap_error), message.getText().toString());
	}

	@Test
	public void paidRemovesTheBannerAfterSettingsAndOnTheNextStart() {
		// Binding to the billing action in the store package now returns PaidBilling, so a
		// purchase query reports remove_ads as owned.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "Paid"), new PaidBilling());
		// The banner is still shown before the settings are opened, since the ownership check
		// happens in the settings screen.
		assertEquals(View.VISIBLE, view(startMain(), R.id.adView).getVisibility());
		ActivityController<PLSettingsActivity> settings = openSettings();
		TextView thanks = view(settings.get(), R.id.thanksRemoveAds);
		assertEquals(View.VISIBLE, thanks.getVisibility());
		assertEquals(settings.get().getString(R.string.thanks_remove_ads), thanks.getText().toString());
		assertEquals(View.GONE, view(settings.get(), R.id.buyRemoveAds).getVisibility());
		leaveSettings(settings);
		// The banner is hidden only once the settings' result has reached the main screen.
		assertEquals(View.GONE, view(mMain.get(), R.id.adView).getVisibility());
		restart();
		// The banner stays hidden on a main screen built after a restart.
		assertEquals(View.GONE, view(mMain.get(), R.id.adView).getVisibility());
	}

	@Test
	public void fileDlgSampleListsTheFolderAndEntersAFolder() throws Exception {
		new File(FileDlg.DefaultRootDir, "Sample/A").mkdirs();
		new File(FileDlg.DefaultRootDir, "notes.txt").createNewFile();
		new File(FileDlg.DefaultRootDir, "photo.jpg").createNewFile();
		Robolectric.buildActivity(FileDlgActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(FileDlg.DefaultRootDir.getPath(), shadowOf(dialog).getTitle().toString());
		List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
		// the sample's .txt filter applies to the first listing
		assertTrue(items.contains("notes.txt") && !items.contains("photo.jpg"));
		// Selecting the "Sample" entry rebuilds the dialog for that folder, and idle lets it
		// appear.
		shadowOf(dialog).clickOnItem(items.indexOf("Sample"));
		idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(FileDlg.DefaultRootDir + "/Sample", shadowOf(dialog).getTitle().toString());
		// The subfolder lists ".." first, then its one folder A.
		assertEquals("[.., A]", Arrays.toString(shadowOf(dialog).getItems()));
	}

	/** Issue 5: the volume bar must not turn remote access back on. */
	@Test
	public void remoteAccessOffSurvivesTheVolumeBarAndARestart() throws Exception {
		ActivityController<PLSettingsActivity> settings = openSettings();
		view(settings.get(), R.id.cb_settings_accept_remote_connections).performClick();
		leaveSettings(settings);
		// A progress of 5 on the volume bar is saved as 0.5.
		bar(R.id.pl_toolbar_volume, R.id.pl_volumebar, 5);
		assertTrue(config().getBoolean("remote_disabled"));
		assertEquals(0.5, config().getDouble("player_volume"), 0);
		restart();
		assertFalse(((CheckBox) view(openSettings().get(), R.id.cb_settings_accept_remote_connections)).isChecked());
	}

	/** Job 23 and issue 5: the store, the silence and the volume are back after a restart, and the player uses them. */
	@Test
	public void storeSilenceAndVolumeSurviveARestart() throws Exception {
		Host.song("A", "a1.mp3", 1000);
		Host.song("A", "a2.mp3", 1000);
		PLControlActivity main = startMain();
		// first run: OK opens the playlist configuration, whose scan imports and saves the folder
		answer(null);
		ActivityController<PLListActivity> list = Robolectric.buildActivity(PLListActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup();
		menu(list.get(), R.id.action_scan_musicfolder);
		// Confirms the scan, which imports folder A as a playlist and saves it.
		answer(null);
		// A silence progress of 20 reads back as "10 s" after the restart, and a volume of 5 reads
		// back as "50%".
		bar(R.id.pl_toolbar_silence, R.id.pl_silencebar, 20);
		bar(R.id.pl_toolbar_volume, R.id.pl_volumebar, 5);
		restart();
		main = mMain.get();
		assertEquals("A", ((TextView) view(main, R.id.button0)).getText().toString());
		assertEquals("10 s", ((TextView) view(main, R.id.pl_toolbar_silence)).getText().toString());
		assertEquals("50%", ((TextView) view(main, R.id.pl_control_volume_level)).getText().toString());
		// A one-element array lets the lambda hand back the shadow of the next player created,
		// since a lambda cannot assign a local variable.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		view(main, R.id.button0).performClick();
		View play = view(main, R.id.pl_toolbar_play);
		play.performClick();
		idle();
		assertEquals(0.15, player[0].getLeftVolume(), 0.01);
		// the first song ends at 1 s: the next one waits 10 s
		idleFor(10500);
		// With a 1 s song and a 10 s wait, the next song starts at 11 s; at 10.5 s it is still
		// waiting, and at 11.5 s it plays.
		assertFalse(play.isActivated());
		idleFor(1000);
		assertTrue(play.isActivated());
	}

	@Test
	public void configurationRoundTripAndDefaults() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PLConfigurationBean bean = new PLConfigurationBean(context, null);
		bean.setStoreId("s2");
		bean.setMediaContentRoot("/m");
		bean.setSongExtensions(new String[] {".ogg"});
		bean.setSongExclusions(new String[] {"x", "y"});
		bean.setRemoteAccessDisabled(true);
		bean.setPlaylistColors(new int[] {1, 2});
		bean.setSilenceSeconds(30);
		bean.setPlayerVolume(0.3);
		// A full round trip: the saved bean, the loaded one and a copy made with a null context
		// must all give the same JSON.
		assertTrue(bean.save());
		PLConfigurationBean loaded = new PLConfigurationBean(context, null);
		assertTrue(loaded.load());
		assertEquals(bean.toJSon().toString(), loaded.toJSon().toString());
		assertEquals(bean.toJSon().toString(), new PLConfigurationBean(null, loaded).toJSon().toString());
		// missing keys give the defaults (and no colours)
		Files.write(context.getFileStreamPath("config.ini").toPath(), "{}".getBytes());
		assertTrue(loaded.load());
		PLConfigurationBean defaults = new PLConfigurationBean();
		defaults.setPlaylistColors(new int[0]);
		assertEquals(defaults.toJSon().toString(), loaded.toJSon().toString());
	}

	/** A store that says the user owns remove_ads. */
	static class PaidBilling extends UnpaidBillingService {
		@Override
		public Bundle getPurchases(int pApiVersion, String pPackageName, String pType, String pToken) {
			// Starting from the unpaid answer keeps its OK response code; only the owned list is
			// replaced with remove_ads.
			Bundle owned = super.getPurchases(pApiVersion, pPackageName, pType, pToken);
			owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("remove_ads")));
			return owned;
		}
	}

	// ---- helpers

	private static void idle() {
		// Runs every task that is already due on the main looper without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long pMs) {
		// Moves the looper clock forward, so delayed messages such as the silence timer fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pMs));
	}

	private PLControlActivity startMain() {
		// setup runs create, start and resume; the idle that follows lets work posted at start-up
		// finish before the test reads views.
		mMain = Robolectric.buildActivity(PLControlActivity.class).setup();
		idle();
		return mMain.get();
	}

	/** Quits the app as the user does (finish), ends the process and starts again. */
	private void restart() {
		// finish comes first so the activity is finishing while it is paused, stopped and
		// destroyed, as when the user quits.
		mMain.get().finish();
		mMain.pause().stop().destroy();
		Host.tearDown();
		startMain();
	}

	private static JSONObject config() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("config.ini").toPath())));
	}

	/** Opens a bar with its toolbar button and drags it to pValue as a finger does. */
	private void bar(int pButton, int pBar, int pValue) {
		view(mMain.get(), pButton).performClick();
		idle();
		SeekBar bar = view(mMain.get(), pBar);
		// Maps the value onto the track inside the padding: with no padding, width 1000 and max
		// 10, a value of 5 gives x = 500. The int product is divided by the float max.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * pValue / (float) bar.getMax();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// A press and release at x on the bar's vertical middle, with no move in between.
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
		}
		idle();
		// Fails if the touch did not land exactly on pValue, for example when the bar has no
		// width.
		assertEquals(pValue, bar.getProgress());
	}

	/** Opens the settings from the main screen's menu (starting the main screen first if needed). */
	private ActivityController<PLSettingsActivity> openSettings() {
		if (mMain == null) {
			startMain();
		}
		shadowOf(mMain.get()).clickMenuItem(R.id.action_settings);
		// Captured before the main screen is paused and stopped, as Android does when another
		// screen covers it.
		mRequest = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
		mMain.pause().stop();
		ActivityController<PLSettingsActivity> settings = Robolectric.buildActivity(PLSettingsActivity.class, mRequest).setup();
		idle();
		return settings;
	}

	/** Leaves the settings by Up and hands the result to the main screen, as Android does. */
	private void leaveSettings(ActivityController<PLSettingsActivity> pSettings) {
		PLSettingsActivity s = pSettings.get();
		shadowOf(s).clickMenuItem(android.R.id.home);
		pSettings.pause().stop().destroy();
		// The result is delivered after restart and before resume, matching Android's order of
		// onActivityResult before onResume.
		mMain.restart();
		shadowOf(mMain.get()).receiveResult(mRequest, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		mMain.resume();
		idle();
	}

	/** Clicks a list label of the settings, which opens the list editor. */
	private static SmartListLabelActivity edit(ActivityController<PLSettingsActivity> pSettings, int pLabel) {
		view(pSettings.get(), pLabel).performClick();
		// The editor is started with a plain start, not for a result, so it hands nothing back.
		Intent intent = shadowOf(pSettings.get()).getNextStartedActivity();
		pSettings.pause().stop();
		return Robolectric.buildActivity(SmartListLabelActivity.class, intent).setup().get();
	}

	/** Leaves the list editor by Up, back to the settings. */
	private static void back(ActivityController<PLSettingsActivity> pSettings, Activity pEditor) {
		shadowOf(pEditor).clickMenuItem(android.R.id.home);
		// Up must finish the editor; otherwise returning to the settings below would not match
		// what Android does.
		assertTrue(pEditor.isFinishing());
		// Restarting and resuming the settings lets it reread the list the editor changed.
		pSettings.restart().resume();
		idle();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T view(Activity pActivity, int pId) {
		// An unchecked cast: a wrong target type only fails with a ClassCastException where the
		// caller uses the result.
		return (T) pActivity.findViewById(pId);
	}

	private static void menu(Activity pActivity, int pId) {
		shadowOf(pActivity).clickMenuItem(pId);
		idle();
	}

	/** Types pText (if any) into the latest dialog and presses its positive button; returns the text it offered. */
	private static String answer(String pText) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String offered = null;
		if (pText != null) {
			// Requires the dialog's custom view to be the EditText; when pText is null, no view is
			// read and null is returned.
			EditText edit = (EditText) shadowOf(dialog).getView();
			offered = edit.getText().toString();
			edit.setText(pText);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return offered;
	}

	private static ListView list(Activity pActivity) {
		ViewGroup content = view(pActivity, android.R.id.content);
		// Relies on the editor's layout putting the ListView as the first child of the content's
		// first child.
		return (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	private static void select(Activity pActivity, int pRow) {
		ListView list = list(pActivity);
		// getChildAt counts only rows that are laid out, so pRow must be a visible row.
		list.performItemClick(list.getChildAt(pRow), pRow, pRow);
	}

	private static String rows(Activity pActivity) {
		ListView list = list(pActivity);
		List<Object> rows = new ArrayList<>();
		// Reads the adapter rather than the visible rows, so every entry is counted even when it
		// is off screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getItem(i));
		}
		return rows.toString();
	}
}
