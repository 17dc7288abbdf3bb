/*
 * Holds the playlists and grid dimensions of a store, read from and saved to an "<id>.data" file
 * through FileSystemUtils when built with a Context, or parsed from JSON without one, in which
 * case it counts as remote and save writes nothing. Instances are shared through a static map
 * keyed by a "device|store" label, and buildLocalStore creates the local one on first use. Adding,
 * removing, replacing or merging playlists recomputes the grid with rebuildGridSize, which then
 * recolors the playlists by list position from the configuration.
 */
package it.gartevo.mkplayer.model;

import android.content.Context;
import android.util.Log;

import it.gartevo.mkplayer.IPLApplication;
import it.gartevo.mkplayer.IPLConfiguration;
import it.gartevo.mkplayer.PLApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistStore implements IPlaylistStore {

	private static final String mTAG = PlaylistStore.class.getSimpleName();
	
	/**
	 * getInstance, ReleaseInstance, RegisterStore and FindRegisteredStoreLabel synchronize on this
	 * map.
	 */
	private static final Map<String, PlaylistStore> STORES = new HashMap<String, PlaylistStore>();

	/**
	 * E.g. device "local" and store "7" give "local|7".
	 */
	public static final String BuildStoreLabel(String pDeviceName, String pStoreId) {
		return String.format("%s|%s", pDeviceName, pStoreId);
	}
	
	/**
	 * Null marks a remote store (see isRemote); transient keeps it out of Java serialization.
	 */
	private transient Context mContext = null;
	
	private List<Playlist> mPlaylists;
	
	private String mId;
	
	/**
	 * Two entries, columns then rows, written under grid_c and grid_r.
	 */
	private int[] mGridDim;
	
	private PlaylistStore(String pId, List <Playlist> pList, int[] pPGridDim) {
		mId = pId;
		mPlaylists = pList;
		mGridDim = pPGridDim;
	}
	
	/**
	 * Load failures are logged and swallowed; the finally block leaves a non-null list and grid,
	 * using an empty list and the default grid when nothing was read.
	 */
	private PlaylistStore(Context pContext, String pId) {
		mContext = pContext;
		mId = pId;
		
		try {
			JSONObject data = LoadStoreData(mContext, pId);
			if (data != null) {
				mPlaylists = GetList(data);
				mGridDim = GetDim(data);
			}
		}
		catch (JSONException e) {
			Log.d(mTAG, "loading store data id: " + mId, e);
		} catch (IOException e) {
			Log.d(mTAG, "IOException loading store: " + mId, e);
		}
		finally {
			if (mPlaylists == null)
				mPlaylists = new ArrayList<Playlist>();
			if (mGridDim == null)
				mGridDim = IPLApplication._GRID_DIM_DEFAULT;
		}
	}
	/**
	 * Builds a remote store with no Context; the id is required, while playlists and grid fall
	 * back as GetList and GetDim do.
	 */
	public static PlaylistStore ParseInstance(JSONObject pJson) throws JSONException {
		
		String id = pJson.getString("id");
		List <Playlist> list = GetList(pJson);
		int[] gridDim = GetDim(pJson); 
		
		
		return new PlaylistStore(id, list, gridDim);
	}
	
	@Override
	public JSONObject toJSon() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", mId);
		
		PutJSonData(json, mPlaylists, mGridDim);
		
		return json;
	}
	
	@Override
	public String getId() {
		return mId;
	}
	
	
	@Override
	public boolean isEmpty() {
		return mPlaylists.isEmpty();
	}
	
	public boolean isRemote() {
		return mContext == null;
	}
	
	@Override
	public boolean save() {
		
		// Remote stores skip writing yet still report success.
		if (!isRemote()) {
			try {
				JSONObject jsonObj = new JSONObject();
				// Unlike toJSon, no id key is written; the file name carries the id.
				PutJSonData(
					// json
					jsonObj
					// playlists json array
					, mPlaylists
					// grid dimensions
					, mGridDim
					);
				
				SaveStoreData(mContext, mId, jsonObj);
			}
			catch (JSONException e) {
				Log.d(mTAG, "got an JSon exception in save()", e);
				return false;
			}
			catch (IOException e) {
				Log.d(mTAG, "got an IOException in save()", e);
				return false;
			}
		}
		
		return true;
		
	}
	
	public static final String _EMPTY_ID="";
	public static final String _JSON_ID="id";
	public static final String _JSON_LIST="playlists";
	public static final String _JSON_GRID_COLS="grid_c";
	public static final String _JSON_GRID_ROWS="grid_r";
	
	public static final void PutJSonData(JSONObject pJSon, List<Playlist> pList, int[] pGridDim) throws JSONException {
		JSONArray jsonArr = new JSONArray();
		for (Playlist p : pList) {
			jsonArr.put(p.toJSon());
		}
		pJSon.put(_JSON_LIST, jsonArr);
		// pGridDim needs at least two entries, columns first.
		pJSon.put(_JSON_GRID_COLS, pGridDim[0]);
		pJSon.put(_JSON_GRID_ROWS, pGridDim[1]);
	}
	
	public static final List<Playlist> GetList(JSONObject data) throws JSONException {
		
		if (data == null)
			throw new IllegalArgumentException("unable to GetList with a null data parameter");
		
		
		// A missing list gives an empty list; a malformed playlist throws and aborts the whole
		// read.
		JSONArray jsonArr = data.optJSONArray(_JSON_LIST);
		List<Playlist> list = new ArrayList<Playlist>();
		if (jsonArr != null) {
			for(int i = 0; i < jsonArr.length(); i++) {
				JSONObject obj = jsonArr.getJSONObject(i);
				Playlist p = new Playlist(obj);
				list.add(p);
			}
		}
		
		return list;
	}
	
	public static final int[] GetDim(JSONObject pJson) throws JSONException {
		
		// Each dimension defaults on its own, so data with only grid_c keeps its columns and takes
		// the default rows.
		int c = pJson.optInt(_JSON_GRID_COLS, IPLApplication._GRID_COLS_DEFAULT);
		int r = pJson.optInt(_JSON_GRID_ROWS, IPLApplication._GRID_ROWS_DEFAULT);
		
		return new int[] {c, r};
	}
	
	public static final JSONObject LoadStoreData(Context pContext, String pId) throws JSONException, IOException {
		
		// E.g. id "abc" reads "abc.data".
		final String filename = String.format("%s.data", pId);
		
		Log.d(mTAG, "LoadStoreData() saving data from " + filename);
		
		return FileSystemUtils.readJSONObjectFromFile(pContext, filename);
	}
	
	public static final void SaveStoreData(Context pContext, String pId, JSONObject pData) throws IOException {
		
		final String filename = String.format("%s.data", pId);
		
		Log.d(mTAG, "SaveStoreData() saving data into " + filename);
		
		FileSystemUtils.writeJSONObjectToFile(pContext, filename, pData);
	}
	
	/**
	 * Only looks up; returns null for an unregistered label and never creates a store.
	 */
	public static PlaylistStore getInstance(String pStoreLabel) {
		
		synchronized (STORES) {
			PlaylistStore instance=null;
			
			if (STORES.containsKey(pStoreLabel)) {
				instance= STORES.get(pStoreLabel);
			}
			else {
				Log.i(mTAG, "unable to find store with label: " + pStoreLabel);
			}
			
			return instance;
		}
		
	}
	
	/**
	 * Removes and returns the store, or null; the store is not saved here.
	 */
	public static IPlaylistStore ReleaseInstance(String pStoreLabel) {
		Log.i(mTAG, "Releasing store instance, label: " + pStoreLabel);
		
		final IPlaylistStore store;
		
		synchronized (STORES) {
			if (STORES.containsKey(pStoreLabel)) {
				store = STORES.get(pStoreLabel);
				STORES.remove(pStoreLabel);
			}
			else {
				store = null;
			}
		}
		
		return store;
	}
	
	public static IPlaylistStore RegisterStore(String pStoreLabel, PlaylistStore pStore) {
		
		Log.i(mTAG, "Registering store instance by label: " + pStoreLabel);

		synchronized (STORES) {
			// Replaces any store already registered under the label.
			STORES.put(pStoreLabel, pStore);
			
			return pStore;
		}
	}
	
	
	@Override
	public Playlist[] getPlaylists() {
		
		// A new array on each call, so changing it leaves the store's list unchanged, though the
		// Playlist objects are shared.
		return mPlaylists.toArray(new Playlist[mPlaylists.size()]);
	}
	
	@Override
	public void setPlaylists(Playlist[] p) {
		if (p == null)
			throw new IllegalArgumentException("invalid playlists argument");
		
		// Refills the same list object, and the grid restarts from the default size rather than
		// the current one.
		mPlaylists.clear();
		mPlaylists.addAll(Arrays.asList(p));
		rebuildGridSize(IPLApplication._GRID_DIM_DEFAULT);
	}

	
	public void mergePlaylists(Playlist[] p) {
		if (p == null)
			throw new IllegalArgumentException("invalid playlists argument");
		
		for (int i = 0; i < p.length; i++) {
			final Playlist pl = p[i];
			// contains uses Playlist.equals, so a playlist whose id is already present is skipped
			// and the existing object kept.
			if (!mPlaylists.contains(pl))
				mPlaylists.add(pl);
		}
		rebuildGridSize(IPLApplication._GRID_DIM_DEFAULT);
	}
	
	/**
	 * Grows from the preferred size, at least 2x2, by alternating columns and rows until there are
	 * enough cells for min(16, count). Rows grow first when h < w. E.g. preferred 2x2 with 7
	 * playlists goes 3x2 (6 cells), then 3x3 (9 cells), giving {3, 3}. The grid never shrinks
	 * below the preferred size, taken as at most 4x4.
	 */
	protected void rebuildGridSize(int[] pPreferred) {
		int w = Math.min(IPLApplication._GRID_MAX_COLS, Math.max(2, pPreferred[0]));
		int h = Math.min(IPLApplication._GRID_MAX_ROWS, Math.max(2, pPreferred[1]));
		int n = Math.min(IPLApplication._GRID_MAX_CELLS, mPlaylists.size());
		
		// The flag flips after every step so the sides grow in turn; e.g. 16 playlists from 2x2 go
		// 3x2, 3x3, 4x3, 4x4.
		boolean expandHFlag = h < w;
		
		while (n > w * h) {
			if (w > IPLApplication._GRID_MAX_COLS || h > IPLApplication._GRID_MAX_ROWS) {
				// full layout
				break;
			}
			if (expandHFlag) {
				h ++;
			}
			else {
				w ++;
			}
			
			if (!expandHFlag) {
				expandHFlag = true;
			}
			else {
				expandHFlag = false;
			}
		}
		
		// Preferred sizes above 4 were clamped before the loop; this clamps a step it took past 4.
		w = Math.min(IPLApplication._GRID_MAX_COLS, w);
		h = Math.min(IPLApplication._GRID_MAX_ROWS, h);

		mGridDim = new int[] {w, h};

		// Colors are reassigned after every rebuild so they follow list position.
		assignPLColors();
	}

	private void assignPLColors() {
		// assign colors to playlists (color scheme map to grid location)
		final int[] colors = PLApplication.getInstance().getConfiguration().getPlaylistColors(mPlaylists.size());
		
		final int max = Math.min(mPlaylists.size(), colors.length);
		for (int i = 0; i < max; i++) {
			mPlaylists.get(i).setColor(colors[i]);
		}
	}
	
	@Override
	public boolean containsPlaylist(String pId) {
		return getPlaylist(pId) != null;
	}
	
	public void clearPlaylists() {
		mPlaylists.clear();
	}
	
	@Override
	public void rewindPlaylists() {
		for (Playlist p : mPlaylists) {
			p.rewind();
		}
	}
	
	@Override
	public int[] getPlaylistGridSize() {
		return mGridDim;
	}
	
	@Override
	public int[] resetPlaylistGridSize(int[] pPreferred) {
		// A null preference restarts from the default grid.
		rebuildGridSize((pPreferred == null) ? IPLApplication._GRID_DIM_DEFAULT : pPreferred);
		return mGridDim;
	}
	
	@Override
	public Playlist getPlaylist(String pId) {
		if (pId != null) {
			for (final Playlist p : mPlaylists) {
				if (pId.equals(p.getId()))
					return p;
			}
			
			return null;
		}
		else {
			return null;
		}
	}
	
	@Override
	public Playlist getPlaylistAt(int pPosition) {
		// Out-of-range positions, negatives included, give null instead of throwing.
		return (pPosition < 0 || pPosition >= mPlaylists.size()) ? null :
			mPlaylists.get(pPosition);
	}
	
	@Override
	public boolean addPL(Playlist p) {
		final boolean added;
		// Adds even when a playlist with the same id exists; the grid grows from its current size,
		// whereas removal restarts from the default.
		if (mPlaylists.add(p)) {
			rebuildGridSize(mGridDim);
			added=true;
		}
		else {
			added=false;
		}
		
		return added;
	}
	
	@Override
	public boolean removePL(String pSelectedId) {
		
		// Removes the first playlist with that id; a null or unknown id returns false and leaves
		// the grid unchanged.
		final Playlist p = getPlaylist(pSelectedId);
		
		final boolean removed;
		if (p != null) {
			if (mPlaylists.remove(p)) {
				rebuildGridSize(IPLApplication._GRID_DIM_DEFAULT);
				
				removed = true;
			}
			else {
				removed = false;
			}
		}
		else {
			removed = false;
		}
		
		return removed;
	}
	
	public static PlaylistStore GetEmptyInstance() {
		// Empty id and no Context, so the store is remote and save never writes.
		return new PlaylistStore(_EMPTY_ID, new ArrayList<Playlist>(0), IPLApplication._GRID_DIM_DEFAULT);
	}
	
	public static IPlaylistStore buildLocalStore(Context pContext) {
		final IPLConfiguration config = PLApplication.getInstance().getConfiguration();
		final String storeId = config.getStoreId();
		final String storeLabel = BuildStoreLabel("local", storeId);
		
		// Reuses a registered instance for this store id, so the file is read only on first use.
		PlaylistStore instance = PlaylistStore.getInstance(storeLabel);
		if (instance == null) {
			instance = new PlaylistStore(pContext, storeId);
			
			STORES.put(storeLabel, instance);
		}
		return instance;
	}

	public static String FindRegisteredStoreLabel(PlaylistStore pStore) {
		if (pStore == null)
			throw new IllegalArgumentException("null pStore argument");
		
		synchronized (STORES) {
			// Matches by identity, so only the exact registered object is found; an unregistered
			// store gives null.
			if (STORES.containsValue(pStore)) {
				final Set<String> keySet = STORES.keySet();
				for (final String key : keySet) {
					if (STORES.get(key) == pStore) {
						return key;
					}
				}
			}
		}
		
		return null;

	}
	
	
}
