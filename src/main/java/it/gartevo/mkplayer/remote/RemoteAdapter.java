/*
 * Bridges a BluetoothService and the app's RemoteServiceCallbacks. The constructor builds the
 * service with a Handler from buildHandler(), and the service reports back through that Handler.
 * The Handler turns each message into a callback: state changes, bytes sent, parsed incoming
 * messages, the connected device's name and alerts. The public methods pass commands, events and
 * status replies down to the service. They also track the last device name that was connected.
 * After close() the service reference is null, so most methods do nothing; connectToRemoteDevice
 * instead throws IllegalStateException.
 */
package it.gartevo.mkplayer.remote;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.gartevo.mkplayer.IPLConfiguration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Constants so that the STATE_*, MESSAGE_*, KEY_* and CMD names can be used without
 * qualification.
 */
public class RemoteAdapter implements Constants { 
	
	public static final String mTAG = RemoteAdapter.class.getSimpleName();
	
	/**
	 * Every method except isControlling is called from the Handler built in buildHandler, so it
	 * runs on the Looper thread that built the adapter; isControlling is read by isControlled().
	 */
	public interface RemoteServiceCallbacks {
		void onStartListening();
		void onActivated();
		void onDisabled();
		void onConnecting();
		void onConnected();
		void onMessageReceived(final JSONObject pContent);
		void onCommandReceived(final String pCommandCode);
		void onCommandResponseReceived(final String pCommandCode, final JSONObject pCommandResponse);
		void onEventReceived(final String pEventCode, final JSONObject pEvent);
		void onMessageSent(final String pMessage);
		void onDeviceConnected(String pDeviceName);
		void onAlert(String pAlert);
		void onError();
		boolean isControlling();
	}
	
	/**
	 * Set in the constructor and set to null only by close(); every other method checks for null
	 * before use.
	 */
	private BluetoothService mService;
	/**
	 * Stays null until setRemoteServiceCallbacks is called, and the Handler drops any message that
	 * arrives while it is null.
	 */
	private RemoteServiceCallbacks mCallbacks;	
	/**
	 * Name of the last device for which connectToRemoteDevice returned normally;
	 * reconnectToRemoteDevice reuses it and resetState clears it.
	 */
	private String mRemoteDeviceName;
	
	/**
	 * The second service argument is true unless the configuration disables remote access. The
	 * service is started only if it reports itself enabled; otherwise it waits for
	 * onStateChangedEvent.
	 */
	public RemoteAdapter(IPLConfiguration pConfiguration) {
		Log.d(mTAG, "PLApplication Bluetooth Service Adapter - starting");
		mService = new BluetoothService(buildHandler(), !pConfiguration.isRemoteAccessDisabled());
		if (mService.isEnabled()) {
			Log.i(mTAG, "Bluetooth on device is ON");
			mService.start();
		} else {
			Log.i(mTAG, "Bluetooth on device is OFF");
		}
	}

	
	public void cancelConnectionToRemoteDevice() {
		if (mService != null) {
			mService.cancelConnectionToRemoteDevice();
		}
	}


	/**
	 * The name is stored only after the service call returns, so a RemoteDeviceNotFoundException
	 * keeps the previous name.
	 */
	public void connectToRemoteDevice(final String pDeviceName) throws RemoteDeviceNotFoundException {
		if (mService == null) {
			throw new IllegalStateException("service is null");
		}
		mService.connectToRemoteDevice(pDeviceName);
		mRemoteDeviceName = pDeviceName;
	}


	/**
	 * Returns null without connecting when no device has been connected yet or resetState has run.
	 */
	public String reconnectToRemoteDevice() throws RemoteDeviceNotFoundException {
		if (mRemoteDeviceName != null) {
			connectToRemoteDevice(mRemoteDeviceName);	
		}
		return mRemoteDeviceName;
	}


	public String getRemoteDeviceName() {
		return mRemoteDeviceName;
	}


	public List<String> getRemoteDevicesName() {
		return (mService == null) ? new ArrayList<String>() : mService.getRemoteDevicesName();
	}
	
	
	/**
	 * CLOSE is sent to the peer first. A failure there is only logged, and the finally block still
	 * stops the service and drops the reference.
	 */
	public void close() {
		try {
			if (mService != null) {
				mService.sendCommand(CMD.CLOSE);
			}
		} catch (Exception e) {
			Log.w(mTAG, "Error stopping Service", e);
		} finally {
			if (mService != null) {
				mService.stop();
			}
			mService = null;
		}
	}


	public boolean isEnabled() {
		return mService != null && mService.isEnabled(); 
	}
	
	
	public void setRemoteServiceCallbacks(RemoteServiceCallbacks pCallbacks) {
		mCallbacks = pCallbacks;
	}

	
	public void sendEvent(String pCode, JSONObject pEvent) throws JSONException, IOException {
		if (mService != null) {
			mService.sendEvent(pCode, pEvent);
		}
	}

	
	public void requestRemoteStatus() throws Exception {
		if (mService != null) {
			mService.sendCommand(CMD.STATUS);
		}
	}

	public void sendRemoteStatus(RemoteStatus pStatus) throws Exception {
		if (mService != null) {
			mService.sendCommandResponse(CMD.STATUS, pStatus.toJSon());
		}
	}
	

	/**
	 * isEnabled() already checks mService for null, so the getState() call that follows it runs
	 * only on a live service.
	 */
	public boolean isConnecting() {
		return isEnabled() && mService.getState() == STATE_CONNECTING;
	}
	

	public boolean isConnected() {
		return isEnabled() && mService.getState() == STATE_CONNECTED;
	}

	
	public void restartService() {
		if (mService != null) {
			mService.restart();
		}
	}
	

	public void disconnect() {
		restartService();
	}
	

	/**
	 * Only the Bluetooth adapter's OFF and ON states are passed to the service. For any state, the
	 * service is then started or stopped according to whether it now reports itself enabled.
	 */
	public void onStateChangedEvent(int pState) {
		if (mService != null) {
			switch (pState) {
				case BluetoothAdapter.STATE_OFF:
				case BluetoothAdapter.STATE_ON:
					Log.d(mTAG, "BluetoothAdapter state changed: notify the service");
					mService.onStateChangedEvent(pState);
					break;
				default:
					break;
			}
			// check service status after notification
			if (mService.isEnabled()) {
				Log.d(mTAG, "service enabled after state changed: invoking start()");
				mService.start();
			} else {
				Log.d(mTAG, "service disabled after state changed: invoking stop()");
				mService.stop();
			}
		}
	}


	public boolean hasErrorState() {
		return mService != null && mService.getState() == STATE_ERROR;
	}


	public void enableRemoteAccess() {
		if (mService != null) {
			mService.setAcceptConnections(true);
		}
	}


	public void disableRemoteAccess() {
		if (mService != null) {
			mService.setAcceptConnections(false);
		}
	}
	

	/**
	 * Returns true only when callbacks are registered and they report that this side is not
	 * controlling; with no callbacks it returns false.
	 */
	public boolean isControlled() {
		return mCallbacks != null && !mCallbacks.isControlling();
	}
	

	/**
	 * Accepting connections means the service exists, is enabled and is in STATE_LISTEN.
	 */
	public boolean isAcceptingConnections() {
		return mService != null && mService.isEnabled() && mService.getState() == STATE_LISTEN;
	}


	public void resetState() {
		mRemoteDeviceName = null;
	}
	

	
	// helpers

	/**
	 * The Handler that gets information back from the BluetoothService
	 */
	public Handler buildHandler() {
		// A Handler built with no arguments is bound to the Looper of the calling thread, so the
		// constructor must run on a thread that has one, such as the main thread.
		return new Handler() {
		    @Override
		    public void handleMessage(Message msg) {		    	
		        // arg1 is the state of a state change and the byte count of a read or write.
		        // Other codes are ignored.
		        switch (msg.what) {
		            case MESSAGE_STATE_CHANGE:
		            	// Any state value not listed here is ignored.
		            	switch (msg.arg1) {
		                case STATE_DISABLED:
		                	if (mCallbacks != null) {
			            		mCallbacks.onDisabled();
			            	}
		                	break;
		            	case STATE_ERROR:
		            		if (mCallbacks != null) {
		            			mCallbacks.onError();
		            		}
		            		break;
		                case STATE_IDLE:
		                	if (mCallbacks != null) {
			            		mCallbacks.onActivated();
			            	}		            	
		                	break;
		                case STATE_LISTEN:
		                	if (mCallbacks != null) {
			            		mCallbacks.onStartListening();
			            	}
		                	break;
		                case STATE_CONNECTING:
		                	if (mCallbacks != null) {
			            		mCallbacks.onConnecting();
			            	}
		                	break;
		                case STATE_CONNECTED:
		                	if (mCallbacks != null) {
			            		mCallbacks.onConnected();
			            	}
		                	break;
		            	}
		            	break;
	            	case MESSAGE_WRITE: {
	            		Log.v(mTAG, String.format("sent %d bytes to remote device", msg.arg1));
	            		if (mCallbacks != null) {
		            		// msg.obj may be larger than the written data, so only the first arg1
		            		// bytes are copied before decoding. For example, a 1024-byte buffer
		            		// with arg1 = 12 yields a 12-byte string.
		            		byte[] writeBuf = (byte[]) msg.obj;
		            		// construct a string from the buffer
		            		byte[] b = Arrays.copyOf(writeBuf, msg.arg1);
			                String writeMessage;
							try {
								// The Java platform must support UTF-8, so this catch should not
								// be reached in practice.
								writeMessage = new String(b, "UTF-8");
								mCallbacks.onMessageSent(writeMessage);
							} catch (UnsupportedEncodingException e) {
								throw new RuntimeException(e);
							}
	            		}
	            		break;
	            	}
	                case MESSAGE_READ: {
	                	Log.d(mTAG, String.format("received %d bytes from remote device", msg.arg1));
	                	if (mCallbacks != null) {
	                		byte[] readBuf = (byte[]) msg.obj;
							try {
								// arg1 is the number of valid bytes read into readBuf.
								BluetoothConnection.Message message = BluetoothConnection.ParseMessage(readBuf, msg.arg1);
								// A message is checked as a command, then a command response, then
								// an event, and it falls back to plain content.
								if (message.isCommand()) {
									mCallbacks.onCommandReceived(message.getCommandCode());
								} else if (message.isCommandResponse()) {
									mCallbacks.onCommandResponseReceived(message.getCommandResponseCode(), message.getContent());
								} else if (message.isEvent()) {
									mCallbacks.onEventReceived(message.getEventCode(), message.getContent());
								} else {
									mCallbacks.onMessageReceived(message.getContent());
								}
							} catch (UnsupportedEncodingException e) {
								Log.e(mTAG, "Reading a message", e);
								throw new RuntimeException(e);
							} catch (JSONException e) {
								// Input that fails to parse is answered by sending CMD.ERROR to
								// the peer. If that send also fails it is only logged, so the
								// Handler does not throw.
								Log.e(mTAG, "JSon Exception", e);
								try {
									// send the error command
									mService.sendCommand(CMD.ERROR);
								} catch (Exception ee) {
									Log.e(mTAG, "sending Error cmd", ee);
								}
							}
	                	}
	                	break;
	            	}
	                case MESSAGE_DEVICE_NAME: {
	                	// notify the connected device's name
	                	if (mCallbacks != null) {
			                // The device name arrives in the message's data Bundle, not in arg1 or
			                // obj.
			                String connectedDeviceName = msg.getData().getString(KEY_DEVICE_NAME);
			                mCallbacks.onDeviceConnected(connectedDeviceName);	
	                	}
		                break;
	                }
	                case MESSAGE_ALERT: {
	                	// call alert
	                	if (mCallbacks != null) {
			                // The alert text is read from the data Bundle under KEY_ALERT.
			                String alert = msg.getData().getString(KEY_ALERT);
			                mCallbacks.onAlert(alert);
	                	}
		                break;
	                }
		        }
		    }
		};
	}

}
