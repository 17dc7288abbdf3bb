/*
 * Contract for one playlist item: JSON round trip, a display title and info. parseJSon returns a
 * new entry built from the given JSON.
 */
package it.gartevo.mkplayer.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface IPlaylistEntry
{
	IPlaylistEntry parseJSon(final JSONObject pJSon)
	  throws JSONException;

	
	JSONObject toJSon() throws JSONException;

	
	String getTitle();

	
	IPlaylistInfo getInfo();
}
