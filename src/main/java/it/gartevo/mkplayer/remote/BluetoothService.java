package it.gartevo.mkplayer.remote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One RFCOMM link at a time over the default BluetoothAdapter. The player side listens for a
 * connection (while Bluetooth is on and connections are accepted), the controlling side connects
 * to a paired device. States and messages go to the Handler with the codes in Constants.
 * <p>
 * A lost link sends the player side back to listening and puts the controlling side in the error
 * state; a link closed here (stop, restart, cancel) is not reported as lost.
 */
public class BluetoothService implements Constants {

	public static final String mTAG = BluetoothService.class.getSimpleName();

	/**
	 * How long closing a link waits for the writes already queued.
	 */
	private static final long CLOSE_LINGER_MS = 500L;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private boolean mEnabled;
	private boolean mAcceptConnections;
	private int mState;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	@SuppressWarnings("deprecation")
	public BluetoothService(Handler pHandler, boolean pAcceptConnections) {
		mHandler = pHandler;
		mAcceptConnections = pAcceptConnections;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mEnabled = mAdapter != null && mAdapter.isEnabled();
		mState = mEnabled ? STATE_IDLE : STATE_DISABLED;
	}

	public synchronized boolean isEnabled() {
		return mEnabled;
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Listens when connections are accepted; leaves a link or a pending connect as it is.
	 */
	public synchronized void start() {
		Log.d(mTAG, "start");
		if (!mEnabled || mState == STATE_CONNECTING || mState == STATE_CONNECTED) {
			return;
		}
		if (mAcceptConnections) {
			startListening();
		} else if (mState != STATE_ERROR) {
			setState(STATE_IDLE);
		}
	}

	/**
	 * Closes the link and stops listening.
	 */
	public synchronized void stop() {
		Log.d(mTAG, "stop");
		cancelThreads();
		setState(idleState());
	}

	public synchronized void restart() {
		stop();
		start();
	}

	/**
	 * False stops listening at once; true starts it when the service is idle.
	 */
	public synchronized void setAcceptConnections(boolean pAcceptConnections) {
		mAcceptConnections = pAcceptConnections;
		if (!pAcceptConnections) {
			if (mAcceptThread != null) {
				mAcceptThread.cancel();
				mAcceptThread = null;
			}
			if (mState == STATE_LISTEN) {
				setState(STATE_IDLE);
			}
		} else if (mEnabled && mState == STATE_IDLE) {
			startListening();
		}
	}

	/**
	 * Follows the adapter: STATE_OFF closes everything and disables, STATE_ON re-activates.
	 */
	public synchronized void onStateChangedEvent(int pState) {
		switch (pState) {
			case BluetoothAdapter.STATE_OFF:
				mEnabled = false;
				cancelThreads();
				setState(STATE_DISABLED);
				break;
			case BluetoothAdapter.STATE_ON:
				mEnabled = mAdapter != null;
				if (mEnabled && mState == STATE_DISABLED) {
					setState(STATE_IDLE);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Starts connecting to the paired device with that name; the outcome arrives as a state change.
	 */
	public synchronized void connectToRemoteDevice(String pDeviceName) throws RemoteDeviceNotFoundException {
		BluetoothDevice device = null;
		for (BluetoothDevice d : bondedDevices()) {
			if (pDeviceName != null && pDeviceName.equals(d.getName())) {
				device = d;
				break;
			}
		}
		if (device == null) {
			throw new RemoteDeviceNotFoundException("no paired device named " + pDeviceName);
		}
		Log.d(mTAG, "connecting to " + pDeviceName);
		cancelThreads();
		try {
			mConnectThread = new ConnectThread(device);
		} catch (IOException | SecurityException e) {
			Log.e(mTAG, "creating the socket", e);
			sendAlert("Unable to connect to " + pDeviceName);
			setState(STATE_ERROR);
			return;
		}
		setState(STATE_CONNECTING);
		mConnectThread.start();
	}

	/**
	 * Drops a pending connect or the link; with neither, nothing changes (an error state stays).
	 */
	public synchronized void cancelConnectionToRemoteDevice() {
		if (mConnectThread == null && mConnectedThread == null) {
			return;
		}
		Log.d(mTAG, "cancelling the connection");
		cancelThreads();
		setState(idleState());
		start();
	}

	/**
	 * Names of the paired devices (empty while Bluetooth is off).
	 */
	public List<String> getRemoteDevicesName() {
		List<String> names = new ArrayList<String>();
		for (BluetoothDevice d : bondedDevices()) {
			names.add(d.getName());
		}
		return names;
	}

	/**
	 * The send methods throw IOException when not connected. The message is built here (so a
	 * JSONException reaches the caller) and written in the background.
	 */
	public void sendCommand(CMD pCommand) throws JSONException, IOException {
		send(BluetoothConnection.BuildCommand(pCommand));
	}

	public void sendCommandResponse(CMD pCommand, JSONObject pContent) throws JSONException, IOException {
		send(BluetoothConnection.BuildCommandResponse(pCommand, pContent));
	}

	public void sendEvent(String pCode, JSONObject pPayload) throws JSONException, IOException {
		send(BluetoothConnection.BuildEvent(pCode, pPayload));
	}

	// helpers (the synchronized callers hold the lock)

	private void send(byte[] pMessage) throws IOException {
		ConnectedThread connected;
		synchronized (this) {
			connected = mConnectedThread;
		}
		if (connected == null) {
			throw new IOException("not connected");
		}
		connected.write(pMessage);
	}

	private Set<BluetoothDevice> bondedDevices() {
		Set<BluetoothDevice> devices = null;
		if (mAdapter != null && isEnabled()) {
			try {
				devices = mAdapter.getBondedDevices();
			} catch (SecurityException e) {
				Log.e(mTAG, "reading the paired devices", e);
			}
		}
		return (devices == null) ? Collections.<BluetoothDevice>emptySet() : devices;
	}

	private int idleState() {
		return mEnabled ? STATE_IDLE : STATE_DISABLED;
	}

	private void setState(int pState) {
		if (mState != pState) {
			Log.d(mTAG, "state " + mState + " -> " + pState);
			mState = pState;
			mHandler.obtainMessage(MESSAGE_STATE_CHANGE, pState, -1).sendToTarget();
		}
	}

	private void sendAlert(String pAlert) {
		sendString(MESSAGE_ALERT, KEY_ALERT, pAlert);
	}

	private void sendString(int pWhat, String pKey, String pValue) {
		Message msg = mHandler.obtainMessage(pWhat);
		Bundle data = new Bundle();
		data.putString(pKey, pValue);
		msg.setData(data);
		msg.sendToTarget();
	}

	private void cancelThreads() {
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private void startListening() {
		if (mAcceptThread == null) {
			try {
				mAcceptThread = new AcceptThread();
			} catch (IOException | SecurityException e) {
				Log.e(mTAG, "listening", e);
				sendAlert("Unable to accept remote connections");
				setState(STATE_ERROR);
				return;
			}
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/**
	 * Makes pSocket the link (closing it instead if pThread is no longer current). Listening stops:
	 * one connection at a time.
	 */
	private synchronized void connected(Thread pThread, BluetoothSocket pSocket, BluetoothDevice pDevice) {
		boolean controlling = pThread == mConnectThread;
		if (pThread == mAcceptThread) {
			mAcceptThread = null;
		} else if (controlling) {
			mConnectThread = null;
		} else {
			closeSocket(pSocket);
			return;
		}
		cancelThreads();
		try {
			mConnectedThread = new ConnectedThread(pSocket, controlling);
		} catch (IOException e) {
			Log.e(mTAG, "opening the link", e);
			closeSocket(pSocket);
			linkEnded(controlling, "Unable to open the connection");
			return;
		}
		String name = deviceName(pDevice);
		Log.i(mTAG, "connected to " + name);
		sendString(MESSAGE_DEVICE_NAME, KEY_DEVICE_NAME, name);
		setState(STATE_CONNECTED);
		mConnectedThread.start();
	}

	private static String deviceName(BluetoothDevice pDevice) {
		if (pDevice == null) {
			return null;
		}
		try {
			String name = pDevice.getName();
			return (name != null) ? name : pDevice.getAddress();
		} catch (SecurityException e) {
			return pDevice.getAddress();
		}
	}

	/**
	 * A listen, connect or link failure of pThread; ignored once pThread is no longer current.
	 */
	private synchronized void failed(Thread pThread) {
		if (pThread == mAcceptThread) {
			mAcceptThread = null;
			sendAlert("Unable to accept remote connections");
			setState(STATE_ERROR);
		} else if (pThread == mConnectThread) {
			mConnectThread = null;
			linkEnded(true, "Unable to connect to the remote device");
		} else if (pThread == mConnectedThread) {
			mConnectedThread = null;
			linkEnded(((ConnectedThread) pThread).mControlling, "Remote device connection was lost");
		}
	}

	private void linkEnded(boolean pControlling, String pAlert) {
		sendAlert(pAlert);
		if (pControlling) {
			setState(STATE_ERROR);
		} else if (mEnabled && mAcceptConnections) {
			startListening();
		} else {
			setState(idleState());
		}
	}

	private static void closeSocket(Closeable pSocket) {
		try {
			pSocket.close();
		} catch (IOException e) {
			Log.w(mTAG, "closing the socket", e);
		}
	}

	/**
	 * Waits for one incoming connection. cancel() also interrupts, so a blocked accept() ends
	 * even where closing the server socket does not wake it.
	 */
	private class AcceptThread extends Thread {

		private final BluetoothServerSocket mServerSocket;

		AcceptThread() throws IOException {
			super("BluetoothAccept");
			mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
		}

		@Override
		public void run() {
			BluetoothSocket socket;
			try {
				socket = mServerSocket.accept();
			} catch (IOException e) {
				Log.d(mTAG, "accept ended: " + e.getMessage());
				failed(this);
				return;
			} finally {
				closeSocket(mServerSocket);
			}
			connected(this, socket, socket.getRemoteDevice());
		}

		void cancel() {
			closeSocket(mServerSocket);
			interrupt();
		}
	}

	/**
	 * Connects to a paired device; cancel() closes the socket, which ends a pending connect().
	 */
	private class ConnectThread extends Thread {

		private final BluetoothDevice mDevice;
		private final BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice pDevice) throws IOException {
			super("BluetoothConnect");
			mDevice = pDevice;
			mSocket = pDevice.createRfcommSocketToServiceRecord(SERVICE_UUID);
		}

		@Override
		public void run() {
			try {
				mSocket.connect();
			} catch (IOException | SecurityException e) {
				Log.d(mTAG, "connect failed: " + e.getMessage());
				closeSocket(mSocket);
				failed(this);
				return;
			}
			connected(this, mSocket, mDevice);
		}

		void cancel() {
			closeSocket(mSocket);
		}
	}

	/**
	 * Reads whole messages from the link and hands each to the Handler. Writes go through a single
	 * writer thread, so callers never block on the socket.
	 */
	private class ConnectedThread extends Thread {

		private final BluetoothSocket mSocket;
		private final boolean mControlling;
		private final BluetoothConnection mConnection;
		private final ExecutorService mWriter = Executors.newSingleThreadExecutor();

		ConnectedThread(BluetoothSocket pSocket, boolean pControlling) throws IOException {
			super("BluetoothConnected");
			mSocket = pSocket;
			mControlling = pControlling;
			mConnection = new BluetoothConnection(pSocket.getInputStream(), pSocket.getOutputStream());
		}

		@Override
		public void run() {
			try {
				while (true) {
					byte[] buffer = mConnection.read();
					mHandler.obtainMessage(MESSAGE_READ, buffer.length, -1, buffer).sendToTarget();
				}
			} catch (IOException e) {
				Log.d(mTAG, "link ended: " + e.getMessage());
			}
			close();
			failed(this);
		}

		void write(final byte[] pMessage) throws IOException {
			try {
				mWriter.execute(new Runnable() {
					@Override
					public void run() {
						try {
							mConnection.write(pMessage);
							mHandler.obtainMessage(MESSAGE_WRITE, pMessage.length, -1, pMessage).sendToTarget();
						} catch (IOException e) {
							Log.e(mTAG, "writing to the remote device", e);
							// the reader then reports the lost link
							close();
							ConnectedThread.this.interrupt();
						}
					}
				});
			} catch (RejectedExecutionException e) {
				throw new IOException("not connected");
			}
		}

		/**
		 * Lets the writes already queued (a CLOSE sent just before stop) go out for a moment, then
		 * closes the link.
		 */
		void cancel() {
			mWriter.shutdown();
			try {
				mWriter.awaitTermination(CLOSE_LINGER_MS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			close();
			interrupt();
		}

		private void close() {
			mWriter.shutdownNow();
			mConnection.close();
			closeSocket(mSocket);
		}
	}

}
