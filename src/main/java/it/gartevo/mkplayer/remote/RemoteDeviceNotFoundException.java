/*
 * Checked exception raised when a requested remote device cannot be found.
 */
package it.gartevo.mkplayer.remote;

public class RemoteDeviceNotFoundException extends Exception {

	public RemoteDeviceNotFoundException(String pMessage) {
		super(pMessage);
	}

}
