/*
 * Transport-neutral contract the UI drives: search, connect, disconnect, release, and sending
 * gamepad input and requests. Results arrive asynchronously through the Handler given to
 * setHandler, as BluetoothConnection does.
 */
package com.bellarex.psjoy.connection;

import android.os.Handler;

import com.bellarex.psjoy.enumeration.ConnectionState;
import com.bellarex.psjoy.enumeration.JoystickType;
import com.bellarex.psjoy.state.ServerInfo;

public interface Connection
{
	void connect(ServerInfo info);
	void disconnect();
	void release();

	void startSearch();
	void setHandler(Handler handler);

	void sendButtonDown(int code);
	void sendRequest(int request);
	void sendButtonUp(int code);

	void sendDirection(int direction);
	void sendJoystick(JoystickType type);

	void sendJoystickAxes(JoystickType type, int x, int y);

	void sendDirectionReleased();
	void sendRemotePlayState();

	ConnectionState getState();
}
