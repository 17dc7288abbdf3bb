/*
 * A status that can be written to and filled from JSON, so it can travel in STATUS command
 * responses.
 */
package it.gartevo.mkplayer.remote;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public interface RemoteStatus extends Serializable {
	
	void fromJSon(JSONObject pJSon) throws JSONException;
	JSONObject toJSon() throws JSONException;

}
