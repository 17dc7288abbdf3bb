package it.gartevo.mkplayer.remote;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message protocol over one open link. Each message is a UTF-8 JSON object, framed on the
 * stream by a 4-byte big-endian length followed by that many bytes, so read() returns exactly one
 * whole message.
 */
public class BluetoothConnection implements Constants {

	public static final String mTAG = BluetoothConnection.class.getSimpleName();

	/**
	 * A received message: a command, a command response, an event, or else a plain message whose
	 * content is the whole JSON object.
	 */
	public static class Message {

		private final JSONObject mJSon;

		Message(JSONObject pJSon) {
			mJSon = pJSon;
		}

		public boolean isCommand() {
			return mJSon.has(_JSON_CMD);
		}

		public String getCommandCode() {
			return mJSon.optString(_JSON_CMD, null);
		}

		public boolean isCommandResponse() {
			return mJSon.has(_JSON_RESP);
		}

		public String getCommandResponseCode() {
			return mJSon.optString(_JSON_RESP, null);
		}

		public boolean isEvent() {
			return mJSon.has(_JSON_EVT);
		}

		public String getEventCode() {
			return mJSon.optString(_JSON_EVT, null);
		}

		/**
		 * The "content" object of a command, response or event (null when it has none); the whole
		 * object for a plain message.
		 */
		public JSONObject getContent() {
			if (isCommand() || isCommandResponse() || isEvent()) {
				return mJSon.optJSONObject(_JSON_CONTENT);
			}
			return mJSon;
		}
	}

	/**
	 * Parses the first pLength bytes of pBuffer as one JSON object.
	 */
	public static Message ParseMessage(byte[] pBuffer, int pLength) throws UnsupportedEncodingException, JSONException {
		return new Message(new JSONObject(new String(pBuffer, 0, pLength, "UTF-8")));
	}

	public static byte[] BuildCommand(CMD pCommand) throws JSONException, UnsupportedEncodingException {
		return toBytes(new JSONObject().put(_JSON_CMD, pCommand.name()));
	}

	public static byte[] BuildCommandResponse(CMD pCommand, JSONObject pContent) throws JSONException, UnsupportedEncodingException {
		return toBytes(new JSONObject().put(_JSON_RESP, pCommand.name()).put(_JSON_CONTENT, pContent));
	}

	/**
	 * A null payload leaves the "content" key out.
	 */
	public static byte[] BuildEvent(String pCode, JSONObject pPayload) throws JSONException, UnsupportedEncodingException {
		return toBytes(new JSONObject().put(_JSON_EVT, pCode).put(_JSON_CONTENT, pPayload));
	}

	private static byte[] toBytes(JSONObject pJSon) throws UnsupportedEncodingException {
		return pJSon.toString().getBytes("UTF-8");
	}

	private final DataInputStream mInput;
	private final OutputStream mOutput;

	public BluetoothConnection(InputStream pInput, OutputStream pOutput) {
		mInput = new DataInputStream(pInput);
		mOutput = pOutput;
	}

	/**
	 * Blocks until one whole message has arrived and returns its bytes.
	 */
	public byte[] read() throws IOException {
		int length = mInput.readInt();
		if (length < 0 || length > MAX_MESSAGE_LENGTH) {
			throw new IOException("invalid message length: " + length);
		}
		byte[] buffer = new byte[length];
		mInput.readFully(buffer);
		return buffer;
	}

	/**
	 * Writes one message (as built by the Build methods) as a single frame, in one write.
	 */
	public synchronized void write(byte[] pMessage) throws IOException {
		byte[] frame = ByteBuffer.allocate(4 + pMessage.length).putInt(pMessage.length).put(pMessage).array();
		mOutput.write(frame);
		mOutput.flush();
	}

	/**
	 * Closes both streams without flushing, so it never waits on a blocked write.
	 */
	public void close() {
		try {
			mInput.close();
		} catch (IOException e) {
			Log.w(mTAG, "closing input", e);
		}
		try {
			mOutput.close();
		} catch (IOException e) {
			Log.w(mTAG, "closing output", e);
		}
	}

}
