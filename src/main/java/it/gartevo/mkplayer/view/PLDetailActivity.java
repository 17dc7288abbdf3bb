/*
 * Hosts a single PLDetailFragment in pl_detail_container and passes the store and playlist ids
 * between the launching intent, the fragment and the activity result. onCreate adds the fragment
 * only on a fresh start and hands it the two ids from the intent. finish() copies the fragment's
 * store label, item id and result code into the result. The options menu enables shuffle, repeat
 * and rewind from the fragment's loaded playlist, and its actions are passed to the fragment.
 */
package it.gartevo.mkplayer.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import it.gartevo.mkplayer.IPLApplication;
import it.gartevo.mkplayer.R;
import it.gartevo.mkplayer.model.Playlist;

public class PLDetailActivity extends ActionBarActivity implements IPLApplication {

	/**
	 * The result is built here so it is set on every finish, including the Up button path. The
	 * fragment must already be attached, or the casts and calls below fail.
	 */
	@Override
	public void finish() {
		PLDetailFragment detailFragment = (PLDetailFragment)getSupportFragmentManager().findFragmentById(R.id.pl_detail_container);

		Intent data = new Intent();
		String itemId = detailFragment.getItemId();
		Bundle extras = new Bundle();
		extras.putString("store_id_key", detailFragment.getStoreLabel());
		// pl_id_key is included only when the fragment has an item id, so receivers must allow it
		// to be absent.
		if (itemId != null) {
			extras.putString("pl_id_key", itemId);
		}
		data.putExtras(extras);
		setResult(detailFragment.getResultCode(), data);
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pl_detail);
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On recreation the fragment manager restores the existing fragment, so adding it again
		// here would create a duplicate.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString("store_id_key", getIntent().getStringExtra("store_id_key"));
			arguments.putString("pl_id_key", getIntent().getStringExtra("pl_id_key"));

			PLDetailFragment fragment = new PLDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
			.add(R.id.pl_detail_container, fragment)
			.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_detail_activity_pl, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs before each menu display, so the enabled state and titles follow the fragment's current
	 * playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		PLDetailFragment detailFragment = (PLDetailFragment)getSupportFragmentManager().findFragmentById(R.id.pl_detail_container);
		Playlist playlist = detailFragment.getPlaylist();
		// shuffle is available only if choosen playlist is loaded
		// else is a normal item
		MenuItem item = menu.findItem(R.id.action_shuffle);
		if (playlist != null) {
			item.setEnabled(true);			
			// The title names the action a tap would take: when shuffle is on, the item offers to
			// disable it.
			if (playlist.isShuffle()) {
				item.setTitle(R.string.pl_detail_disable_shuffle);
			} else {
				item.setTitle(R.string.pl_detail_enable_shuffle);
			}	
		} else {
			item.setEnabled(false);
		}
		// as for shuffle, repeat is available only if playlist is loaded

		item = menu.findItem(R.id.action_repeat);
		if (playlist != null) {
			item.setEnabled(true);
			if (playlist.isRepeat()) {
				item.setTitle(R.string.pl_detail_disable_repeat);
			} else {
				item.setTitle(R.string.pl_detail_enable_repeat);
			}
		} else {
			item.setEnabled(false);
		}

		// rewind available if playlist is playing
		item = menu.findItem(R.id.action_rewind);
		// A current position of -1 is treated as not playing, so rewind stays disabled then and
		// when no playlist is loaded.
		item.setEnabled(playlist != null && playlist.getCurrentPosition() != -1);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		PLDetailFragment detailFragment = (PLDetailFragment) getSupportFragmentManager().findFragmentById(R.id.pl_detail_container);
		switch (item.getItemId()) {
			// Up goes through finish() so the activity result is set rather than navigating
			// elsewhere.
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_remove:
				detailFragment.removeCurrentPL();
				return true;
			case R.id.action_shuffle:
				detailFragment.toggleShuffle();
				return true;
			case R.id.action_repeat:
				detailFragment.toggleRepeat();
				return true;
			case R.id.action_rewind:
				detailFragment.rewindCurrentPL();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
