/*
 * Contract for playlists: title and size queries, rewind, and previous/next checks. It also
 * defines constants shared by the implementations: the "no position" marker, the default colors,
 * and the JSON key names that toJSon and the JSON constructors use.
 */
package it.gartevo.mkplayer.model;

import android.graphics.Color;

public interface IPlaylist
{
	/**
	 * Marks "before the first item"; getNextPosition maps it to 0.
	 */
	static final int _INVALID_POSITION = -1;

	static final int _DEFAULT_COLOR = Color.WHITE;
	static final int _DEFAULT_TEXT_COLOR = Color.BLACK;

	static final String _JSON_TITLE = "title";
	static final String _JSON_PATH = "path";
	static final String _JSON_FILE = "file";
	static final String _JSON_COLOR = "color";
	static final String _JSON_TEXT_COLOR = "text_color";
	static final String _JSON_ID = "id";
	static final String _JSON_ITEMS_LIST = "items";
	static final String _JSON_POSITION = "position";
	static final String _JSON_SHUFFLE = "shuffle";
	static final String _JSON_REPEAT = "repeat";
	static final String _JSON_SHUFFLED_PROGRESSION = "shuffled";
	static final String _JSON_PLAYLIST_ID = "pl_id";

	IPlaylistInfo getInfo();
	
	void rewind();

	String[] getItemTitles();

	String getItemTitleAt(int pPosition);

	boolean isEmpty();

	int size();


	boolean hasPrevious();


	boolean hasNext();


}
