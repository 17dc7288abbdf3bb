/*
 * Keeps a directory-backed playlist, where each song is a title plus a file name resolved under
 * mPath, loaded from JSON or by listing the directory through a filter, and written back by
 * toJSon. Playback state (position, shuffle, repeat) comes from AbstractPlaylist.
 * fetchNextItemPath advances mCurrentPosition, getSongAt maps that position through getIndex to an
 * index in mSongList, and getSongPath turns the song into an absolute path after checking the file
 * exists. Song is an inner class so its getInfo can read the owning playlist's id, flags and
 * color. Equality and hashing use mId only.
 */
package it.gartevo.mkplayer.model;

import android.util.Log;

import it.gartevo.mkplayer.PLApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Playlist extends AbstractPlaylist {
	private static final String mTAG = Playlist.class.getSimpleName();
	
	
	/**
	 * mFile is resolved as a child of the owning playlist's mPath in getSongPath, and matched as a
	 * suffix of a full path in getEntryInfoByPath and getItemTitle.
	 */
	public class Song implements IPlaylistEntry {
		String mTitle;
		String mFile;
		
		/**
		 * Both keys are required; a missing title or file throws JSONException, which aborts the
		 * whole Playlist(JSONObject) load.
		 */
		Song(JSONObject pJSon) throws JSONException {
			mTitle = pJSon.getString("title");
			mFile = pJSon.getString("file");
		}
		
		/**
		 * The IOException from ParseTitle propagates here, whereas buildSongList catches it and
		 * drops the file.
		 */
		Song(String pPath) throws IOException {
			mTitle = PLApplication.ParseTitle(pPath);
			mFile = pPath;
		}
		
		Song(String pTitle, String pFile) {
			mTitle = pTitle;
			mFile = pFile;
		}
		
		@Override
		public String getTitle() {
			return mTitle;
		}
		
		@Override
		public IPlaylistEntry parseJSon(JSONObject p) throws JSONException {
			return  new Song(p);
		}

		@Override
		public JSONObject toJSon() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("title", mTitle);
			json.put("file", mFile);
			return json;
		}
		
		@Override
		public String toString() {
			return mTitle;
		}

		@Override
		public IPlaylistInfo getInfo() {
			// The position is looked up on each call, so the info reflects the song's current
			// place in the outer list.
			int position = Playlist.this.getItemPosition(this);
			return new PlaylistEntryInfo(position, Playlist.this.mId, mTitle, Playlist.this.getPlaylistShortName(), 
					Playlist.this.mRepeat, Playlist.this.mShuffle, Playlist.this.mColor);
		}
	};
	
	private String mId;
	private String mPath;

	private String mTitle;
	private int mColor;
	private int mTextColor;

	/**
	 * Replaced wholesale by loadSongs, setSongList and setSongs; getItemList hands out a copy, so
	 * callers cannot alter this list through it.
	 */
	private List<Song> mSongList;
	@Override
	protected List<IPlaylistEntry> getItemList() {
		return new ArrayList<IPlaylistEntry>(mSongList);
	}
	
	@Override
	public int hashCode() {
		// Based on mId alone, consistent with equals; a null mId throws NullPointerException here.
		return mId.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (o instanceof Playlist) {
			final Playlist toCompare = (Playlist)o;
			
			// Two playlists with the same id are equal even with different paths or songs, which
			// PlaylistStore.mergePlaylists uses through contains.
			equals = mId.equals(toCompare.mId);
		}
		
		return equals;
	}
	
	/**
	 * Replaces the whole song list with the directory entries the filter accepts. Entries whose
	 * title cannot be parsed are dropped. A directory that cannot be listed throws IOException.
	 */
	public void loadSongs(FilenameFilter pSongsFilter) throws IOException {
		File dir = new File(mPath);
		
		String[] files = dir.list(pSongsFilter);
		if (files == null) throw new IOException("unable to list " + dir);
		
		// mCurrentPosition is not touched, so it keeps its old value against the new list.
		mSongList = buildSongList(files);
	}
	
	@Override
	public IPlaylistInfo getInfo() {
		return new PlaylistEntryInfo(_INVALID_POSITION, "", this);
	}
	
	public Playlist(JSONObject pJSon) throws JSONException {
		super(pJSon);
		// id, path and title are required; color, text color, shuffle, repeat and position fall
		// back to defaults when absent.
		mId = pJSon.getString("id");
		mPath = pJSon.getString("path");
		mTitle = pJSon.getString("title");
		
		mColor = pJSon.optInt("color", _DEFAULT_COLOR);
		mTextColor = pJSon.optInt("text_color", _DEFAULT_TEXT_COLOR);
		
		mShuffle = pJSon.optBoolean("shuffle", false);
		mRepeat = pJSon.optBoolean("repeat", false);
		// A missing position becomes _INVALID_POSITION, which hasValidCurrentSelection treats as
		// no selection.
		mCurrentPosition = pJSon.optInt("position", _INVALID_POSITION);
		
		mSongList = new ArrayList<Song>();
		
		// items is optional; without it the playlist has no songs, and any malformed entry throws.
		JSONArray jsonSongs = pJSon.optJSONArray("items");
		if (jsonSongs != null) {
			for (int i = 0; i < jsonSongs.length(); i++) {
				JSONObject jsonSong = jsonSongs.getJSONObject(i);
				Song song = new Song(jsonSong);
				mSongList.add(song);
			}
		}
	}
	
	public Playlist(String pId, String pPath, String pTitle) {
		this(pId, pPath, pTitle, _DEFAULT_COLOR, _DEFAULT_TEXT_COLOR, false, false, _INVALID_POSITION, new ArrayList<Song>());
	}
	
	public Playlist(String pId, String pPath, String pTitle, int pColor, int pTextColor, 
			boolean pShuffle, boolean pRepeat, int pCurrentPosition, List<Song> pSongList) {
		super(pShuffle, pRepeat, pCurrentPosition);
		mId = pId;
		mPath = pPath;
		mTitle = pTitle;
		mColor = pColor;
		mTextColor = pTextColor;
		
		// The caller's list is stored by reference, so its later changes show up here.
		mSongList = pSongList;
	}
	
	@Override
	public JSONObject toJSon() throws JSONException {
		// The id, path, title, color and items keys match those the JSON constructor reads, so a
		// round trip restores them.
		JSONObject json = super.toJSon();
		json.put("id", mId);
		json.put("path", mPath);
		json.put("title", mTitle);
		json.put("color", mColor);
		json.put("text_color", mTextColor);
		JSONArray jsonArr = new JSONArray();
		for (Song s : mSongList) {
			jsonArr.put(s.toJSon());
		}
		json.put("items", jsonArr);
		return json;
	}
	
	@Override
	public String toString() {
		return mTitle;
	}
	
	/**
	 * Unlike fetchNextItemPath this never wraps and throws when hasNext is false; the result only
	 * says whether the new position differs from _INVALID_POSITION.
	 */
	public boolean skipToNextItemPath() {
		if (!hasNext()) {
			throw new IllegalStateException("skip to next without a next valid position");
		}
		mCurrentPosition++;
		return hasValidCurrentSelection();
	}
	
	/**
	 * Past the end this returns null unless repeat is on and there are songs, and then the
	 * position stays past the end. With repeat it wraps by modulo, e.g. size 5 and position 4
	 * gives 5, then 0. It also returns null when the song's file is missing.
	 */
	public String fetchNextItemPath() {
		
		final int nSize = size();
		
		// update selection
		mCurrentPosition ++;
		if (mCurrentPosition >= nSize) {
			if (!mRepeat || nSize == 0) {
				return null;
			}
			
			mCurrentPosition %= nSize;
			// re-create shuffle list (to fetch new shuffle mode items)
			if (mShuffle) {
				setShuffle(true);
			}
		}
		
		return getCurrentItemPath();
	}
	
	public String getCurrentItemPath() {
		// Either step can give null: getSongAt for an invalid position, getSongPath for a missing
		// file.
		return getSongPath(getSongAt(mCurrentPosition));
	}
	
	public String getCurrentItemTitle() {
		return getItemTitleAt(mCurrentPosition);
	}
	
	
	/**
	 * Matches by suffix, so "dir/a.mp3" finds the song whose file is "a.mp3"; the first match in
	 * list order wins, and a null path or no match gives null.
	 */
	public IPlaylistInfo getEntryInfoByPath(String pPath) {
		
		if (pPath != null) {
			final int max = mSongList.size();
			for (int i = 0; i < max; i++) {
				if (pPath.endsWith(mSongList.get(i).mFile)) {
					return mSongList.get(i).getInfo();
				}
			}
			
			return null;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Same suffix rule as getEntryInfoByPath, returning the stored title instead of info.
	 */
	public String getItemTitle(String pPath) {
		if (pPath != null) {
			final int max = mSongList.size();
			for (int i = 0; i < max; i++) {
				if (pPath.endsWith(mSongList.get(i).mFile)) {
					return mSongList.get(i).mTitle;
				}
			}
			
			return null;
		}
		else {
			return null;
		}
	}
	
	private Song getSongAt(int pPosition) {
		int idx = getIndex(pPosition); 
		if (idx == _INVALID_POSITION) {
			return null;
		}
		else {
			Song song = mSongList.get(idx);
			
			Log.d(mTAG, String.format("returning for position %d the song %s at index %d", pPosition, song, idx));
			
			return song;
		}
	}
	
	private String getSongPath(Song pSong) {
		
		if (pSong != null) {
			// A missing file or a directory gives null after a wtf log rather than an exception.
			File fileSong = new File(mPath, pSong.mFile);
			if (!fileSong.exists() || !fileSong.isFile()) {
				Log.wtf(mTAG, "song without a valid file " + fileSong);
				return null;
			}
			
			else {
				return fileSong.getAbsolutePath();
			}
		}
		else {
			return null;
		}
	}
	
	public boolean hasValidCurrentSelection() {
		return mCurrentPosition != _INVALID_POSITION;
	}

	public String getId() {
		return mId;
	}
	public void setId(String pId) {
		mId = pId;
	}
	
	public String getPath() {
		return mPath;
	}
	public void setPath(String pPath) {
		mPath = pPath;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getPlaylistShortName() {
		// E.g. title "rock" gives "R"; null or empty gives "".
		return (mTitle == null || mTitle.isEmpty()) ? "" : mTitle.substring(0, 1).toUpperCase();
	}
	
	public void setTitle(String pTitle) {
		mTitle = pTitle;
	}
	
	public int getColor() {
		return mColor;
	}
	public void setColor(int pColor) {
		mColor = pColor;
	}
	
	public int getTextColor() {
		return mTextColor;
	}
	
	public void setTextColor(int pColor) {
		mTextColor = pColor;
	}

	
	public void setSongList(List<Song> pSongList) {
		mSongList = pSongList;
	}
	
	public void setSongs(String[] pFiles) {
		setSongList(buildSongList(pFiles));
	}
	
	/**
	 * Order follows the array; any exception from ParseTitle drops just that file, so the result
	 * can be shorter than pFiles.
	 */
	private List<Song> buildSongList(String[] pFiles) {
		List<Song> songs = new ArrayList<Song>();
		for (String file : pFiles) {
			try {
				final String title = PLApplication.ParseTitle(file);
				
				songs.add(new Song(title, file));
			}
			catch (Exception e) {
				Log.d(mTAG, "error getting title song from " + file, e);
			}
		}
		
		return songs;
	}
}
