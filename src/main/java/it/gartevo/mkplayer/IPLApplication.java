/*
 * Shared constants for the player: refresh and rewind timings, grid size limits and defaults,
 * default media folder, song file filters, volume and silence presets, and the intent keys and
 * request codes. PLApplication implements this interface so it can use the constants without a
 * prefix.
 */
package it.gartevo.mkplayer;

import android.os.Environment;

public interface IPLApplication {
	int _UPDATE_INTERVAL = 1000;
	int _MAX_REWIND_PAUSE = 2000; //milli seconds
	int _GRID_MAX_ROWS = 4;
	int _GRID_MAX_COLS = 4;
	/**
	 * 4 columns times 4 rows gives 16 cells.
	 */
	int _GRID_MAX_CELLS = _GRID_MAX_COLS * _GRID_MAX_ROWS;

	int _GRID_ROWS_DEFAULT = 2;
	int _GRID_COLS_DEFAULT = 2;
	/**
	 * Columns come first and rows second.
	 */
	int[] _GRID_DIM_DEFAULT = {_GRID_COLS_DEFAULT, _GRID_ROWS_DEFAULT};

	/**
	 * Computed once, when the interface is first initialised, from the external storage root.
	 */
	String MEDIA_PATH_DEFAULT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music";

	/**
	 * The extension match done by the songs filter is case-sensitive, so ".MP3" does not match
	 * ".mp3".
	 */
	String[] SONG_EXTS_DEFAULT = new String[] {".mp3", ".m4a", ".flv", ".flac" };
	/**
	 * Names starting with one of these prefixes are rejected before their extension is checked.
	 */
	String[] SONG_EXCLS_DEFAULT = new String[] {"._" };

	public final static double PLAYER_VOLUME_DEFAULT = 1.0f;

	public final static int SILENCE_NONE = 0;

	public final static int SILENCE_DEFAULT = SILENCE_NONE;
	public final static int SILENCE_SHORT = 5;
	public final static int SILENCE_LONG = 10;
	public final static int SILENCE_STOP = 30;
	
	public static final String STORE_LABEL_KEY = "store_id_key";
	/**
	 * The three request codes 0x1, 0x2 and 0x3 are distinct, so a result can be matched to the
	 * request that started it.
	 */
	public static final int STORE_CONFIGURE_CODE = 0x1;
	
	public static final String PL_ID_KEY = "pl_id_key";
	public static final int PL_CONFIGURE_CODE = 0x2;

	public static final int APP_CONFIGURE_CODE = 0x3;

}
