/*
 * Read-only summary of a playlist and its playback settings.
 */
package it.gartevo.mkplayer.model;

public interface IPlaylistInfo
{
	String getId();

	
	String getTitle();

	
	String getShortName();

	
	int getColor();


	boolean isShuffle();


	boolean isRepeat();


	int getPosition();
}
