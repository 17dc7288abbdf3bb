/*
 * Sets out the contract for the player's persisted settings: key strings prefixed _JSON_, plus
 * load and save reporting success as a boolean, update to merge another configuration in, and
 * paired getters and setters for each setting. PLApplication builds its configuration, calls load
 * once at start-up, and later calls update and then save when the user changes settings.
 */
package it.gartevo.mkplayer;

public interface IPLConfiguration {
	public static final String _JSON_MEDIA_PATH = "media_path";
	public static final String _JSON_SONG_EXTS = "exts";
	public static final String _JSON_SONG_EXCLS = "excls";
	public static final String _JSON_PL_COLORS = "colors";
	public static final String _JSON_SILENCE = "silence";
	public static final String _JSON_REMOTE_DISABLED = "remote_disabled";
	
	public static final String _JSON_PLAYER_VOLUME = "player_volume";
	
    public static final String _JSON_STORE_ID = "store_id";

	/**
	 * Returns whether the stored settings could be read.
	 */
	public boolean load();

	/**
	 * Returns whether the settings could be written. PLApplication treats false as a failed
	 * configuration update.
	 */
	public boolean save();

	/**
	 * PLApplication calls this before save, so values merged here stay in memory even if the save
	 * then fails.
	 */
	public void update(IPLConfiguration pConfiguration);
	
	public String[] getSongExtensions();
	
	public void setSongExtensions(String[] pExts);
	
	public String[] getSongExclusions();
	
	public void setSongExclusions(String[] pExcls);
	
	/**
	 * The caller passes how many playlists need a colour, which gives the expected length of the
	 * returned array.
	 */
	public int[] getPlaylistColors(int pPlaylistCount);
	
	public void setPlaylistColors(int[] pColors);
	
	public int getSilenceSeconds();
	
	public void setSilenceSeconds(int pSeconds);
	
	public boolean isRemoteAccessDisabled();
	
	public void setRemoteAccessDisabled(boolean pDisable);
	
	public void setMediaContentRoot(String pPath);
	
	public String getMediaContentRoot();
	
	public double getPlayerVolume();
	
	public void setPlayerVolume(double pVolume);
	
	public String getStoreId();
	
	public void setStoreId(String pStoreId);
	
}
