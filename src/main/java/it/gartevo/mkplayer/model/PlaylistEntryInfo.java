/*
 * Holds the display data of a playlist entry: position, title, playlist id and short name, repeat
 * and shuffle flags and color. There are no setters, so values copied from a playlist at
 * construction do not follow its later changes.
 */
package it.gartevo.mkplayer.model;

public class PlaylistEntryInfo implements IPlaylistInfo {

	
	private String mTitle;
	private String mPLId;
	private String mPLShortName;
	private int mPosition;
	private boolean mRepeatFlag;
	private boolean mShuffleFlag;
	private int mColor;
	
	/**
	 * Takes id, short name, flags and color from the playlist as they are when called.
	 */
	public PlaylistEntryInfo(int pPosition, String pTitle, Playlist p) {
		this(pPosition, p.getId(), pTitle, p.getPlaylistShortName(), p.isRepeat(), p.isShuffle(), p.getColor());
	}
	
	public PlaylistEntryInfo(int pPosition, String pPLId, String pTitle, String pPLShortName, boolean pRepeat, boolean pShuffle, int pColor ) {
		mPosition = pPosition;
		mPLId = pPLId;
		mTitle = pTitle;
		mPLShortName = pPLShortName;
		mRepeatFlag = pRepeat;
		mShuffleFlag = pShuffle;
		mColor = pColor;
	}
	
	
	@Override
	public String toString() {
		return getTitle();
	}
	
	
	@Override
	public String getId() {
		return mPLId;
	}
	@Override
	public int getPosition() {
		return mPosition;
	}
	@Override
	public boolean isRepeat() {
		return mRepeatFlag;
	}
	@Override
	public boolean isShuffle() {
		return mShuffleFlag;
	}
	@Override
	public int getColor() {
		return mColor;
	}
	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public String getShortName() {
		return mPLShortName;
	}

}
