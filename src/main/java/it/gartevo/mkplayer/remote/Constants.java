package it.gartevo.mkplayer.remote;

import java.util.UUID;

/**
 * Codes and keys shared by the remote-control classes. Commands and responses travel by their
 * enum names, so valueOf turns a received code back into a constant.
 */
public interface Constants {

	/**
	 * Commands one device sends to the other.
	 */
	enum CMD {STATUS, CLOSE, ERROR}

	/**
	 * Codes of received command responses: a response carries the name of the command it answers.
	 */
	enum CMD_RESP {STATUS, CLOSE, ERROR}

	/**
	 * Name and UUID of the RFCOMM service record; both devices must use the same pair.
	 */
	String SERVICE_NAME = "it.gartevo.mkplayer.remote";
	UUID SERVICE_UUID = UUID.fromString("3826e4dc-c9e8-4b1b-b841-fd76538aa887");

	/**
	 * Service states, as BluetoothService.getState returns them.
	 */
	int STATE_DISABLED = -2,
			STATE_ERROR = -1,
			STATE_IDLE = 0,
			STATE_LISTEN = 1,
			STATE_CONNECTING = 2,
			STATE_CONNECTED = 3;

	/**
	 * Handler message codes (Message.what) sent by BluetoothService.
	 */
	int MESSAGE_STATE_CHANGE = 1,
			MESSAGE_READ = 2,
			MESSAGE_WRITE = 3,
			MESSAGE_DEVICE_NAME = 4,
			MESSAGE_ALERT = 5;

	/**
	 * Keys of the data Bundle of MESSAGE_DEVICE_NAME and MESSAGE_ALERT.
	 */
	String KEY_DEVICE_NAME = "device_name",
			KEY_ALERT = "alert";

	/**
	 * Keys of the JSON messages: {"cmd":CODE}, {"resp":CODE,"content":{..}},
	 * {"evt":CODE,"content":{..}}.
	 */
	String _JSON_CMD = "cmd",
			_JSON_RESP = "resp",
			_JSON_EVT = "evt",
			_JSON_CONTENT = "content";

	/**
	 * Largest frame accepted from the stream; a longer length prefix means a broken link.
	 */
	int MAX_MESSAGE_LENGTH = 16 * 1024 * 1024;

}
