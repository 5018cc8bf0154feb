package com.bellarex.psjoy.connection;

import android.os.Handler;

import com.bellarex.psjoy.enumeration.ConnectionState;
import com.bellarex.psjoy.enumeration.JoystickType;
import com.bellarex.psjoy.state.ServerInfo;

/**
 * Transport-neutral gamepad link. Results and state changes reach the caller as messages on the
 * Handler given to setHandler.
 */
public interface Connection
{
	void connect(ServerInfo info);
	void disconnect();
	void release();

	void startSearch();
	void setHandler(Handler handler);

	void sendButtonState(int state);
	void sendTriggerState(int state);
	void sendShoulderState(int state);

	void sendPovState(int state);
	void sendJoystick(JoystickType type);

	void sendJoystickAxes(JoystickType type, int x, int y);

	void sendGamepadState();
	void sendRemotePlayState();

	ConnectionState getState();
}
