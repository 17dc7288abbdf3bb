/*
 * Shows the playlists of one store, chosen by a label string, and coordinates them with a detail
 * view. The store label and the selected playlist id come from saved state or from the launching
 * intent's extras under "store_id_key" and "pl_id_key". They are handed on to the detail fragment
 * or detail activity and returned in the result intent on finish. In two-pane layouts each
 * selection change replaces the detail fragment. Otherwise a detail activity is started for a
 * result, and its result code decides between a one-row refresh and a full list reload. Scans,
 * directory picks, clears and reorders write into the store and then refresh the list fragment.
 */
package it.gartevo.mkplayer.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import it.gartevo.mkplayer.IPLApplication;
import it.gartevo.mkplayer.PLApplication;
import it.gartevo.mkplayer.R;
import it.gartevo.mkplayer.model.IPlaylist;
import it.gartevo.mkplayer.model.IPlaylistStore;
import it.gartevo.mkplayer.model.Playlist;
import it.gartevo.mkplayer.model.PlaylistStore;
import it.gartevo.mkplayer.view.components.filedlg.FileDlg;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An activity representing a list of Playlists. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link PLDetailActivity} representing item details. On tablets, the activity
 * presents the list of items and item details side-by-side using two vertical
 * panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link PLListFragment} and the item details (if present) is a
 * {@link PLDetailFragment}.
 * <p>
 * This activity also implements the required {@link PLListFragment.Callbacks}
 * interface to listen for item selections.
 */
public class PLListActivity
		extends ActionBarActivity
		implements PLListFragment.Callbacks, PLDetailFragment.Callbacks, IPLApplication
{
	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;

	/**
	 * Request code for the detail activity; onActivityResult acts only on results tagged with it.
	 */
	public final static int DETAIL_REQUEST_CODE = 1;

	private final static String mTAG = PLListActivity.class.getSimpleName();

	/**
	 * Starting directory of the add-playlist picker; it is set to a rejected duplicate directory
	 * so the reopened picker starts there.
	 */
	private File mCWDir = new File(MEDIA_PATH_DEFAULT);

	/**
	 * a not null key String is requested as argument
	 */
	private String mStoreLabel;
	/**
	 * Store resolved from mStoreLabel through PlaylistStore.getInstance, in onCreate and again on
	 * restore.
	 */
	private PlaylistStore mStore;
	/**
	 * Id of the selected playlist, or null; it is saved with the instance state, passed to the
	 * detail view and returned by finish.
	 */
	private String mSelectedPLId;
	/**
	 * Remove all item of the last inflated menu; it is null until onCreateOptionsMenu runs, which
	 * updateMIRemoveAllState checks for.
	 */
	private MenuItem mMIRemoveAll;
	/**
	 * Scanned playlists waiting for a choice in the scan dialog; commitPlaylists consumes and
	 * clears them, and the overflow Cancel button discards them.
	 */
	private transient List<IPlaylist> mUncommitedPlaylists;

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The label is always saved, but the id only when one is selected, so a restore leaves
		// mSelectedPLId alone when nothing was selected.
		outState.putString("store_id_key", mStoreLabel);
		if (mSelectedPLId != null)
		{
			outState.putString("pl_id_key", mSelectedPLId);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState.containsKey("store_id_key"))
		{
			mStoreLabel = savedInstanceState.getString("store_id_key");
			// Resolves the store again from the restored label; onCreate has already done this
			// from the same bundle.
			mStore = PlaylistStore.getInstance(mStoreLabel);
		}

		if (savedInstanceState.containsKey("pl_id_key"))
		{
			mSelectedPLId = savedInstanceState.getString("pl_id_key");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Saved state wins over the launching intent, so a recreated activity keeps the selection
		// made since launch instead of the initial one.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("store_id_key"))
			{
				mStoreLabel = savedInstanceState.getString("store_id_key");
			}

			if (savedInstanceState.containsKey("pl_id_key"))
			{
				mSelectedPLId = savedInstanceState.getString("pl_id_key");
			}
		}
		else
		{
			final Bundle args = getIntent().getExtras();
			if (args != null)
			{
				if (args.containsKey("store_id_key"))
				{
					mStoreLabel = args.getString("store_id_key");
				}

				if (args.containsKey("pl_id_key"))
				{
					mSelectedPLId = args.getString("pl_id_key");
				}
			}
		}

		// Without a label no store can be resolved, so creation stops with an exception instead of
		// running with a null store.
		if (mStoreLabel == null)
		{
			throw new IllegalArgumentException("missing store label argument: use STORE_LABEL_KEY");
		}

		mStore = PlaylistStore.getInstance(mStoreLabel);

		setContentView(R.layout.activity_pl_list);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (findViewById(R.id.pl_detail_container) != null)
		{
			// The detail container view is present only in the
			// large-screen layouts. If this view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			// Only on first creation; after recreation the fragment manager restores the existing
			// detail fragment, so adding one here would stack a second.
			if (savedInstanceState == null)
			{
				// In two-pane mode, show the detail view in this activity
				// by adding the detail fragment using a
				// fragment transaction.

				final Bundle arguments = new Bundle();

				arguments.putString("store_id_key", mStoreLabel);
				if (mSelectedPLId != null)
				{
					arguments.putString("pl_id_key", mSelectedPLId);
				}

				final PLDetailFragment fragment = new PLDetailFragment();
				fragment.setArguments(arguments);
				getSupportFragmentManager().beginTransaction()
						.add(R.id.pl_detail_container, fragment)
						.commit();
			}
		}
	}

	private PLListFragment getListFragment()
	{
		return (PLListFragment) getSupportFragmentManager().findFragmentById(R.id.pl_list);
	}

	private boolean isAPILevel(final int pLevel)
	{
		return Build.VERSION.SDK_INT >= pLevel;
	}

	/**
	 * Remove all is enabled only for a local, non-empty store; the method does nothing before the
	 * menu exists or without a store.
	 */
	private void updateMIRemoveAllState()
	{
		if (mMIRemoveAll != null)
		{
			if (mStore != null)
			{
				mMIRemoveAll.setEnabled(!mStore.isRemote() && !mStore.isEmpty());
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_list_activity_pl, menu);

		// The Remove all item of the menu built last is kept so the other methods can update its
		// state outside menu callbacks.
		mMIRemoveAll = menu.findItem(R.id.action_remove_all);

		// The Remove item acts on the playlist in the detail pane, so it is added only when that
		// pane exists.
		if (mTwoPane)
		{
			menu.add(0, R.id.action_remove, 0, R.string.action_remove);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Each listed id counts as handled, settings included even though it does nothing; unknown
		// ids go to the superclass.
		boolean handled = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up goes through the overridden finish, so the store label and selection are
				// returned as the result just as on leaving normally.
				finish();
				break;
			case R.id.action_settings:
				break;
			case R.id.action_remove:
				if (mTwoPane)
				{
					PLDetailFragment detailFragment = getPLDetailFragment();
					detailFragment.removeCurrentPL();
				}
				break;
			case R.id.action_scan_musicfolder:
				scanPLorMediaStore(false);
				break;
			case R.id.action_scan_mediastore:
				scanPLorMediaStore(true);
				break;
			case R.id.action_remove_all:
				clearPLs();
				break;
			case R.id.action_add:
				addPL();
				break;
			case R.id.action_rewind_all:
				rewindPLs();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean hasItems;

		updateMIRemoveAllState();

		if (mTwoPane)
		{
			MenuItem item = menu.findItem(R.id.action_remove);
			item.setEnabled(mSelectedPLId != null);
		}
		// Adding and scanning change the store, so both are disabled for a remote store.
		MenuItem item = menu.findItem(R.id.action_add);
		item.setEnabled(!mStore.isRemote());

		item = menu.findItem(R.id.action_scan);
		item.setEnabled(!mStore.isRemote());

		// Rewind all needs at least one playlist, so a missing or empty store disables it.
		hasItems = true;
		item = menu.findItem(R.id.action_rewind_all);
		if (mStore == null)
		{
			hasItems = false;
		}
		else if (mStore.isEmpty())
		{
			hasItems = false;
		}
		item.setEnabled(hasItems);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The detail screen may have changed the selected playlist, so its row is refreshed; in
		// two-pane mode the detail pane is rebuilt, or left empty when nothing is selected.
		updateMIRemoveAllState();

		if (mSelectedPLId != null)
		{
			refreshListFragmentData(mSelectedPLId, false);
		}
		if (mTwoPane)
		{
			_doUpdateDetailFragment(mSelectedPLId);
		}
	}

	@Override
	public void finish()
	{
		if (mTwoPane)
		{
			PLDetailFragment detailFragment = getPLDetailFragment();
			// RESULT_DELETED gets the same full reload as in onActivityResult. The detail pane is
			// cleared and the activity stays open instead of finishing.
			switch (detailFragment.getResultCode())
			{
				case PLDetailFragment.RESULT_DELETED:
					mSelectedPLId = null;
					supportInvalidateOptionsMenu();
					reloadListFragmentData(null);
					_doUpdateDetailFragment(null);
					return;
				default:
					break;
			}
		}

		// Outside the deletion case, the store label and any selection are returned with
		// RESULT_OK.
		final Intent result = new Intent();
		final Bundle bundle = new Bundle();

		bundle.putString("store_id_key", mStoreLabel);
		if (mSelectedPLId != null)
		{
			bundle.putString("pl_id_key", mSelectedPLId);
		}
		result.putExtras(bundle);
		setResult(RESULT_OK, result);
		super.finish();
	}

	private PLDetailFragment getPLDetailFragment()
	{
		return (PLDetailFragment) getSupportFragmentManager().findFragmentById(R.id.pl_detail_container);
	}

	/**
	 * Writes the pending scan into the store, merged with the existing playlists or replacing
	 * them, and saves to storage only when pCommitFlag is set. The selection is cleared before the
	 * store changes. The pending list is nulled afterwards, so a second commit without a new scan
	 * only logs. toArray into a Playlist array requires every element to be a Playlist, or Java
	 * throws ArrayStoreException.
	 */
	private void commitPlaylists(final boolean pCommitFlag, final boolean merge)
	{
		final List<IPlaylist> playlists = mUncommitedPlaylists;

		if (playlists == null)
		{
			Log.wtf(mTAG, "null uncommited playlists list - NOPE");
		}
		else
		{
			mSelectedPLId = null;

			if (merge)
			{
				mStore.mergePlaylists(playlists.toArray(new Playlist[playlists.size()]));
			}
			else
			{
				mStore.setPlaylists(playlists.toArray(new Playlist[playlists.size()]));
			}

			if (pCommitFlag)
			{
				mStore.save();
			}

			updateMIRemoveAllState();

			mUncommitedPlaylists = null;
		}
	}

	/**
	 * Manual import changes the store in memory without saving, then reloads the list with no
	 * selection and empties the detail pane.
	 */
	private void manualImportUncommitedPL(final boolean merge)
	{
		commitPlaylists(false, merge);
		reloadListFragmentData(null);
		if (mTwoPane)
		{
			_doUpdateDetailFragment(null);
		}
	}

	/**
	 * Auto import merges and saves at once; the dialog then calls onBackPressed, so no list reload
	 * is done here.
	 */
	private void autoImportUncommitedPL(final boolean merge)
	{
		commitPlaylists(true, merge);
	}

	/**
	 * Scans either the media store or the folder tree under the configured media root. An empty
	 * result only shows an informational dialog and leaves nothing pending. Otherwise the result
	 * stays pending in mUncommitedPlaylists until a dialog button commits or discards it.
	 */
	public void scanPLorMediaStore(final boolean isMediaStore)
	{
		String mediaContentRoot;
		List<IPlaylist> playlists;
		AlertDialog.Builder builder;
		int size;
		boolean canDoAutoFlag;

		mediaContentRoot = PLApplication.init(this).getConfiguration().getMediaContentRoot();
		if (isMediaStore)
		{
			playlists = PLApplication.ScanMediaStoreContent(this);
		}
		else
		{
			playlists = PLApplication.ScanMediaContent(mediaContentRoot);
		}

		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_scanmedia_title);

		if (playlists.isEmpty())
		{
			builder.setMessage(R.string.dialog_scanmedia_empty_message)
				   .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
				   {
					   @Override
					   public void onClick(final DialogInterface dialog, final int which)
					   {
						   dialog.dismiss();
					   }
				   });
			builder.show();
		}
		else
		{
			mUncommitedPlaylists = playlists;

			size = playlists.size();

			// automatic import is offered only for up to 16 playlists
			canDoAutoFlag = (size > 0) && (size <= 16);

			Log.d(mTAG, "canDoAuto ?" + canDoAutoFlag);

			// Example: 5 playlists offer auto import (merge, save, leave) and manual import; 20
			// playlists show the overflow message, where OK imports manually and Cancel discards.
			// In the auto case there is no cancel button, so dismissing the dialog another way
			// leaves the result pending until the next scan.
			if (canDoAutoFlag)
			{
				builder.setMessage(String.format(getText(R.string.dialog_scanmedia_message).toString(), size))
					   .setPositiveButton(R.string.auto_import, new DialogInterface.OnClickListener()
					   {
						   @Override
						   public void onClick(final DialogInterface dialog, final int id)
						   {
							   dialog.dismiss();
							   PLListActivity.this.autoImportUncommitedPL(true);
							   onBackPressed();
						   }
					   })
					   .setNegativeButton(R.string.manual_import, new DialogInterface.OnClickListener()
					   {
						   @Override
						   public void onClick(final DialogInterface dialog, final int id)
						   {
							   dialog.dismiss();
							   PLListActivity.this.manualImportUncommitedPL(true);
						   }
					   });
			}
			else
			{
				// The overflow message is formatted with the found count and the limit of 16.
				builder.setMessage(String.format(getText(R.string.dialog_scanmedia_overflow_message).toString(), size, 16))
					   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					   {
						   public void onClick(DialogInterface dialog, int i)
						   {
							   dialog.dismiss();
							   PLListActivity.this.mUncommitedPlaylists = null;
						   }
					   })
					   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					   {
						   @Override
						   public void onClick(final DialogInterface dialog, final int which)
						   {
							   dialog.dismiss();
							   PLListActivity.this.manualImportUncommitedPL(true);
						   }
					   });
			}
			builder.show();
		}
	}

	/**
	 * Opens a directory picker at mCWDir; the chosen directory's name is checked against the store
	 * with containsPlaylist before a playlist is built.
	 */
	public void addPL()
	{
		Log.d(mTAG, "addPL");

		final FileDlg fileDlg = new FileDlg(this, mCWDir, true);
		fileDlg.setDirSelectionConfirmTitle(getResources().getString(R.string.dialog_add_pl_ok));
		fileDlg.addDirectoryListener(new FileDlg.DirectorySelectedListener()
		{
			@Override
			public void directorySelected(File directory)
			{
				// A name already in the store is rejected, and the warning's OK button reopens the
				// picker so another directory can be chosen.
				if (mStore.containsPlaylist(directory.getName()))
				{
					mCWDir = directory;
					new AlertDialog.Builder(PLListActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.dialog_add_pl_title)
							.setMessage(R.string.dialog_add_pl_duplicated)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									addPL();
								}
							})
							.show();
				}
				else
				{
					FilenameFilter songsFilter;

					songsFilter = PLApplication.GetSongsFilenameFilter();
					try
					{
						final Playlist newPL = new Playlist(directory.getName(), directory.getAbsolutePath(), directory.getName());
						// Songs are loaded with the application's song filter before the store
						// changes, so an IOException here leaves the store untouched and is only
						// logged.
						newPL.loadSongs(songsFilter);

						// Appends by copying the store's array into a growable list and writing
						// the whole array back; no save is made, then the new playlist becomes the
						// selection.
						final List<Playlist> playlists = new ArrayList<>(Arrays.asList(mStore.getPlaylists()));
						playlists.add(newPL);

						mStore.setPlaylists(playlists.toArray(new Playlist[playlists.size()]));
						updateMIRemoveAllState();
						mSelectedPLId = newPL.getId();

						reloadListFragmentData(mSelectedPLId);
						if (mTwoPane)
						{
							_doUpdateDetailFragment(mSelectedPLId);
						}
					}
					catch (IOException e)
					{
						Log.d(mTAG, "loading songs for the newly added PL", e);
					}
				}
			}
		});
		fileDlg.createFileDlg();
	}

	public void clearPLs()
	{
		// Only the OK button reaches confirmedClearPLs; Cancel just closes the dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_confirm_clear_all_pl)
			   .setTitle(R.string.dialog_clear_all_title)
			   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			   {
				   public void onClick(final DialogInterface dialog, final int id)
				   {
					   confirmedClearPLs();
					   dialog.dismiss();
				   }
			   })
			   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			   {
				   public void onClick(final DialogInterface dialog, final int id)
				   {
					   dialog.dismiss();
				   }
			   });
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void confirmedClearPLs()
	{
		// Empties the store, drops the selection, then reloads the list and empties the detail
		// pane to match.
		mStore.clearPlaylists();
		mSelectedPLId = null;
		updateMIRemoveAllState();
		reloadListFragmentData(null);
		if (mTwoPane)
		{
			_doUpdateDetailFragment(null);
		}
		findViewById(R.id.action_remove_all).setEnabled(false);
	}

	public void rewindPLs()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_confirm_rewind_all_pl)
			   .setTitle(R.string.dialog_rewind_all_title)
			   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			   {
				   public void onClick(final DialogInterface dialog, final int id)
				   {
					   // After confirmation the store's rewindPlaylists runs and only the selected
					   // row is refreshed.
					   mStore.rewindPlaylists();
					   refreshListFragmentData(mSelectedPLId, false);
					   dialog.dismiss();
				   }
			   })
			   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			   {
				   public void onClick(final DialogInterface dialog, final int id)
				   {
					   dialog.dismiss();
				   }
			   });
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Refresh forwards the id and removed flag to the list fragment's dataChanged, for an in-place
	 * update; it does nothing when the list fragment is absent.
	 */
	protected void refreshListFragmentData(final String pId, final boolean pRemovedFlag)
	{
		final PLListFragment currentFragment = getListFragment();
		if (currentFragment != null)
		{
			currentFragment.dataChanged(pId, pRemovedFlag);
		}
	}

	/**
	 * Reload asks the list fragment to rebuild its data through reloadData, passing pId, or null
	 * for no selection; it does nothing when the fragment is absent.
	 */
	protected void reloadListFragmentData(final String pId)
	{
		final PLListFragment currentFragment = getListFragment();
		if (currentFragment != null)
		{
			currentFragment.reloadData(pId);
		}
	}

	/**
	 * Callback method from {@link PLListFragment.Callbacks} indicating that the
	 * item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(final String pId)
	{
		Log.d(mTAG, "onItemSelected id: " + pId);
		// The selection is recorded first, so finish, state saving and menu preparation all see
		// it.
		mSelectedPLId = pId;
		if (mTwoPane)
		{
			_doUpdateDetailFragment(pId);
			// Invalidating the menu reruns onPrepareOptionsMenu, which enables Remove now that a
			// playlist is selected.
			supportInvalidateOptionsMenu();
		}
		else
		{
			final Intent detailIntent = new Intent(this, PLDetailActivity.class);
			detailIntent.putExtra("store_id_key", mStoreLabel);
			detailIntent.putExtra("pl_id_key", pId);
			// In single-pane mode the detail activity's result is handled in onActivityResult
			// under DETAIL_REQUEST_CODE.
			startActivityForResult(detailIntent, DETAIL_REQUEST_CODE);
		}
	}

	@Override
	public void onOrderChanged(final ArrayList<IPlaylist> pPlaylists)
	{
		Log.d(mTAG, "Playlists order changed");
		// The reordered list becomes the store's playlist array, then the list is reloaded and the
		// detail pane rebuilt for the unchanged selection.
		mStore.setPlaylists(pPlaylists.toArray(new Playlist[pPlaylists.size()]));
		reloadListFragmentData(mSelectedPLId);
		if (mTwoPane)
		{
			_doUpdateDetailFragment(mSelectedPLId);
		}
	}

	@Override
	public IPlaylistStore getPlaylistStore()
	{
		// Accessor required by IPLApplication; it returns the store resolved from mStoreLabel.
		return mStore;
	}

	@Override
	public String getSelectedPlaylistId()
	{
		// Accessor required by IPLApplication; it returns the current selection, which may be
		// null.
		return mSelectedPLId;
	}

	/**
	 * Replaces rather than adds, so repeated calls keep a single detail fragment. A null id gives
	 * a fragment that holds only the store label. The transaction is committed asynchronously by
	 * the fragment manager.
	 */
	private void _doUpdateDetailFragment(final String pId)
	{
		final Bundle arguments = new Bundle();
		arguments.putString("store_id_key", mStoreLabel);
		if (pId != null)
		{
			arguments.putString("pl_id_key", pId);
		}
		final PLDetailFragment fragment = new PLDetailFragment();
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.pl_detail_container, fragment)
				.commit();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		String playlistId;
		Bundle extra;

		// A result may come back with no intent or no extras; the id then stays null, and a
		// modified result refreshes with a null id.
		extra = (data == null) ? null : data.getExtras();
		playlistId = null;

		if (extra != null)
		{
			playlistId = extra.getString("pl_id_key");
		}

		// Only detail results are handled; other result codes, such as a cancel, change nothing.
		switch (requestCode)
		{
			case DETAIL_REQUEST_CODE:
				switch (resultCode)
				{
					// RESULT_MODIFIED refreshes only the returned playlist's row. RESULT_DELETED
					// reloads the whole list with no selection.
					case PLDetailFragment.RESULT_MODIFIED:
						refreshListFragmentData(playlistId, false);
						break;
					case PLDetailFragment.RESULT_DELETED:
						reloadListFragmentData(null);
						break;
				}
		}
	}

	@Override
	public void onItemEdition(final String pId)
	{
		// An edit in the detail pane refreshes only that playlist's row and leaves the selection
		// unchanged.
		refreshListFragmentData(pId, false);
	}
}
