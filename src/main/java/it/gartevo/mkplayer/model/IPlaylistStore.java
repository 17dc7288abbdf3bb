package it.gartevo.mkplayer.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contract for a named collection of Playlist objects, looked up by file name or by grid position.
 * It also holds the grid size settings and persists through save and toJSon. HistoryList treats a
 * null result from getPlaylist as an unknown playlist.
 */
public interface IPlaylistStore
{
	static final String _DEFAULT_STORE= "default";
	static final String _LOCAL_DEVICE_NAME = "local";

	int[] getPlaylistGridSize();
	
	int[] resetPlaylistGridSize(final int[] pGridSize);

	String getId();

	Playlist [] getPlaylists();

	void setPlaylists(final Playlist[] pPlaylists);

	boolean isEmpty();

	Playlist getPlaylistAt(final int pPosition);
	
	void rewindPlaylists();
	
	boolean addPL(final Playlist pPlaylist);

	boolean removePL(final String pPlaylistFileName);

	boolean containsPlaylist(final String pPlaylistFileName);

	Playlist getPlaylist(final String pPlaylistFileName);
	
	boolean save();
	
	public JSONObject toJSon() throws JSONException;
}
