package it.gartevo.mkplayer.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.listviewdragginganimation.DynamicListView;
import com.example.android.listviewdragginganimation.StableArrayAdapter;

import it.gartevo.mkplayer.R;
import it.gartevo.mkplayer.model.IPlaylist;
import it.gartevo.mkplayer.model.IPlaylistStore;
import it.gartevo.mkplayer.model.Playlist;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list fragment representing a list of Playlists. List items are given an 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks} interface.
 */
public class PLListFragment extends ListFragment implements DynamicListView.OnOrderChangedListener {

	public static final String mTAG = PLListFragment.class.getSimpleName();

	/**
	 * The serialization (saved instance state) Bundle key representing the activated item position.
	 */
	public static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The list view's saved current activated position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(String pID);

		public IPlaylistStore getPlaylistStore();
		
		public String getSelectedPlaylistId();

		public void onOrderChanged(ArrayList<IPlaylist> pList);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id) {
		}

		@Override
		public void onOrderChanged(ArrayList<IPlaylist> pList) {
		}

		@Override
		public String getSelectedPlaylistId() {
			return null;
		}

		@Override
		public IPlaylistStore getPlaylistStore() {
			return null;
		}
	};

	private TextView mEmptyPlaylist;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
		setStableDataListArray(adapter);
	}

	private void setStableDataListArray(ListAdapter adapter) {
		try {
			// al momento utilizzo solamente questa implementazione di adapter quindi se da errore c'e' da sistemare
			((DynamicListView) getListView()).setDataArrayList(((StableArrayAdapter) adapter).getArrayList());
			updateEmptyMessageVisibility();
		} catch (Exception e) {
			Log.w(mTAG, "setStableDataListArray failed", e);
		}
	}

	private void updateEmptyMessageVisibility() {
		mEmptyPlaylist.setVisibility(this.getListView().getCount() != 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pl_list, container, false);
		mEmptyPlaylist = (TextView) view.findViewById(R.id.emptyPlaylist);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final ArrayList<IPlaylist> pl = getPlaylists();
		final ArrayAdapter<IPlaylist> adapter = BulletAdapterFactory.BuildPlayListsAdapter(getActivity(), pl);
		this.setListAdapter(adapter);

		DynamicListView listView = (DynamicListView) this.getListView();
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		try {
			listView.setOnOrderChangedListener(this);
		} catch (Exception e) {
			Log.wtf(mTAG, "setOnOrderChangedListener failed", e);
		}

		int position = AdapterView.INVALID_POSITION;
		if (mCallbacks != null) {
			final String selectedId = mCallbacks.getSelectedPlaylistId();
			if (selectedId != null) {
				IPlaylist p = getPlaylist(selectedId);
				if (p != null) {
					position = adapter.getPosition(p);
				}
			}
		} else if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			position = savedInstanceState.getInt(STATE_ACTIVATED_POSITION);
		}

		setActivatedPosition(position);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		view.setSelected(true);
		Playlist selectedPL = (Playlist) getListAdapter().getItem(position);
		if (selectedPL != null) {
			mCallbacks.onItemSelected(selectedPL.getId());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	public void reloadData(String pSelectedPLId) {
		final StableArrayAdapter<IPlaylist> adapter = (StableArrayAdapter<IPlaylist>) this.getListAdapter();
		adapter.resetContent(getPlaylists());
		// reset the activation before restoring the selection on the new content
		mActivatedPosition = ListView.INVALID_POSITION;
		int position = AdapterView.INVALID_POSITION;
		IPlaylist p = getPlaylist(pSelectedPLId);
		if (p != null) {
			position = adapter.getPosition(p);
		}
		setActivatedPosition(position);
		adapter.notifyDataSetChanged();
		setStableDataListArray(adapter);
	}

	public void dataChanged(String pSelectedPLId, boolean removed) {
		Log.d(mTAG, String.format("data changed, id: %s, is deletion: %s", pSelectedPLId, removed));
		ArrayAdapter<IPlaylist> adapter = (ArrayAdapter<IPlaylist>) this.getListAdapter();
		if (adapter == null) {
			Log.wtf(mTAG, "a null adapter??");
			throw new IllegalStateException("got a null array adapter");
		}
		
		if (removed) {
			this.getListView().clearChoices();
		} else {
			IPlaylist p = getPlaylist(pSelectedPLId);
			if (p != null) {
				int position = adapter.getPosition(p);
				setActivatedPosition(position);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onOrderChanged(DynamicListView listView) {
		StableArrayAdapter<IPlaylist> adapter = (StableArrayAdapter<IPlaylist>) this.getListAdapter();
		mCallbacks.onOrderChanged(adapter.getArrayList());
	}

	/**
	 * this method gets a Playlist from the playlist store
	 */
	private IPlaylist getPlaylist(String pId) {
		IPlaylistStore playlistStore = (mCallbacks == null) ? null : mCallbacks.getPlaylistStore();
		return playlistStore != null ? playlistStore.getPlaylist(pId) : null;
	}

	private ArrayList<IPlaylist> getPlaylists() {
		ArrayList<IPlaylist> list = new ArrayList<IPlaylist>();
		IPlaylistStore store = (mCallbacks == null) ? null : mCallbacks.getPlaylistStore();
		if (store != null) {
			list.addAll(Arrays.asList(store.getPlaylists()));
		}
		return list;
	}

	private void setActivatedPosition(int position) {
		final ListView lv = this.getListView();
		if (lv != null) {

			if (position == ListView.INVALID_POSITION) {
				if (mActivatedPosition == ListView.INVALID_POSITION) {
					lv.clearChoices();
				} else {
					lv.setItemChecked(mActivatedPosition, false);
				}
			} else {
				lv.setItemChecked(position, true);
			}

			lv.smoothScrollToPosition(position);
			mActivatedPosition = position;
		}
	}
}
