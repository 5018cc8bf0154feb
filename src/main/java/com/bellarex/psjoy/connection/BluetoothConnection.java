/*
 * Singleton Bluetooth RFCOMM client: it finds devices by discovery, connects to a fixed service
 * UUID, writes command frames built by CommandBuilder, and reads 4-byte play-state values back.
 * startSearch registers a receiver that collects devices and reports them when discovery finishes.
 * connect starts a ConnectingThread; on success, connected() starts a ConnectedThread for reading
 * and queued writing, plus a KeepAliveThread that sends an empty frame every 1500 ms. Every
 * outcome reaches the caller as a Handler message whose what is a HandlerMsg ordinal.
 */
package com.bellarex.psjoy.connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.bellarex.psjoy.enumeration.ConnectionState;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.HandlerMsg;
import com.bellarex.psjoy.enumeration.JoystickType;
import com.bellarex.psjoy.state.ServerInfo;
import com.bellarex.psjoy.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import static com.bellarex.psjoy.enumeration.ConnectionState.*;
import static com.bellarex.psjoy.enumeration.HandlerMsg.*;

public class BluetoothConnection extends CommandBuilder implements Connection
{
	/**
	 * Created by the first getInstance call and cleared by release.
	 */
	@SuppressLint("StaticFieldLeak")
	private static BluetoothConnection instance;

	/**
	 * Service record UUID that the remote server must advertise; if it does not, socket.connect
	 * fails and FAILED_TO_CONNECT is posted.
	 */
	private final UUID sppUuid = UUID.fromString("6f3b43ec-41a9-11e8-842f-0ed5f89f718b");

	private ConnectingThread connectingThread;
	private ConnectedThread connectedThread;
	private KeepAliveThread keepAliveThread;
	private Handler handler;
	private Context context;

	/**
	 * Devices from the current discovery, kept unique by address and cleared at each startSearch.
	 * The list itself is posted as the SERVER_FOUND object, so the receiver sees it emptied by the
	 * next search.
	 */
	private List<ServerInfo> foundDevices = new ArrayList<>();

	/**
	 * Each found device gets a new random id, so the same device found in two searches carries
	 * different ids.
	 */
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if(BluetoothDevice.ACTION_FOUND.equals(action) && isNewDevice(foundDevices, device.getAddress()))
				foundDevices.add(new ServerInfo(UUID.randomUUID().toString(), device.getName(), device.getAddress(), ConnectionType.BLUETOOTH));

			if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				if(foundDevices.isEmpty())
					postEvent(SERVER_NOT_FOUND.ordinal());
				else
					postMessage(SERVER_FOUND.ordinal(), foundDevices);

				// Discovery finishing resets the state to none, whatever was found, unless a
				// connection was started meanwhile. A failing unregister is ignored.
				if(state == STATE_DISCOVERING)
					state = STATE_NONE;
				try {context.unregisterReceiver(discoveryReceiver);}
				catch(Exception ignored){}
			}
		}
	};

	/**
	 * Moves from NONE to DISCOVERING or CONNECTING, then to CONNECTED; failure, loss, disconnect
	 * and the end of discovery set it back to NONE.
	 */
	private ConnectionState state = STATE_NONE;
	private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * The constructor adds ACTION_DISCOVERY_FINISHED, so one receiver handles both found devices
	 * and the end of the search.
	 */
	private final IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

	/**
	 * The socket is created up front. If creation throws, socket is null, so connect() in run
	 * throws, and the catch(Exception) reports a failed connection.
	 */
	private class ConnectingThread extends Thread
	{
		private final BluetoothDevice device;
		private final BluetoothSocket socket;

		private ConnectingThread(BluetoothDevice device)
		{
			setDaemon(true);
			setName("BluetoothConnectingThread");

			this.device = device;

			BluetoothSocket bt;
			try {bt = device.createRfcommSocketToServiceRecord(sppUuid);}
			catch(IOException e) {bt = null;}

			this.socket = bt;
		}

		/**
		 * Closing the socket makes a blocking connect() in run fail, which takes the failure path.
		 */
		private void cancel()
		{
			try {socket.close();}
			catch(IOException ignored){}
		}

		public void run()
		{
			bluetoothAdapter.cancelDiscovery();

			try {socket.connect();}
            catch (Exception e)
			{
				onConnectionFailed();
				return;
			}

			// Cleared under the outer object's lock before connected(), so the cancelConnecting()
			// inside it finds null and does not close the socket that just connected.
			synchronized(BluetoothConnection.this)
			{
				connectingThread = null;
			}

			BluetoothConnection.this.connected(socket, device);
		}
	}

	/**
	 * Queues a 13-byte all-zero frame through the connected thread's writer every 1500 ms until
	 * stopRunning. stopRunning does not notify, so a stop takes effect only when the current wait
	 * ends, up to 1.5 s later.
	 */
	public static class KeepAliveThread extends Thread
	{
		private final int interval = 1500;
		private ConnectedThread connectedThread;
		private volatile boolean running;

		private KeepAliveThread(ConnectedThread connectedThread)
		{
			this.connectedThread = connectedThread;
			this.running = true;
		}

		private void stopRunning()
		{
			running = false;
		}

		@Override
		public synchronized void run()
		{
			while(running)
			{
				try
				{
					// empty packet keeps the link alive
					connectedThread.write(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
					// wait() needs this thread's own monitor, which the synchronized run holds for
					// the whole loop.
					try {wait(interval);}
					catch(InterruptedException ignored){}
				}
				catch(Exception ignored){}
			}
		}
	}

	/**
	 * Owns the socket after connecting: run reads play-state values, and write queues frames on a
	 * single-thread executor. Frames from the UI and the keep-alive thread therefore go out one at
	 * a time, in submission order.
	 */
	private class ConnectedThread extends Thread
	{
		private final ExecutorService writer = Executors.newSingleThreadExecutor();

		private final InputStream inputStream;
		private final OutputStream outputStream;
		private final BluetoothSocket socket;

		/**
		 * running makes close() act once; lostNotified keeps CONNECTION_LOST to at most one post,
		 * and cancelConnected sets it to suppress the post entirely.
		 */
		private volatile boolean running = true;
		private volatile boolean lostNotified = false;

		private final Object lock = new Object();

		private ConnectedThread(BluetoothSocket socket)
		{
			setDaemon(true);
			setName("BluetoothConnectedThread");

			this.socket = socket;

			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try
			{
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch(IOException ignored){}

			this.inputStream = tmpIn;
			this.outputStream = tmpOut;
		}

		/**
		 * shutdownNow drops queued frames. Closing the socket aborts a blocking read in run, and
		 * the interrupt wakes the thread. Once the executor is shut down, further execute calls
		 * throw RejectedExecutionException, which the outer write handles.
		 */
		private void close()
		{
			if(running)
			{
				running = false;
				try {writer.shutdownNow();}
				catch (Exception ignored) {}

				try {socket.close();}
				catch(IOException ignored){}

				try {this.interrupt();}
				catch(SecurityException ignored){}
			}
		}

		/**
		 * Returns at once. An IOException on the writer thread closes the link and reports the
		 * loss, unless it was already reported or suppressed.
		 */
		private void write(byte[] out)
		{
			writer.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						outputStream.write(out, 0, out.length);
						outputStream.flush();
					}
					catch(IOException e)
					{
						if(running)
							close();

						if(!lostNotified)
							notifyConnectionLost();
					}
				}
			});
		}

		/**
		 * The lock plus the re-check stops the reader and the writer from both reporting the same
		 * loss.
		 */
		private void notifyConnectionLost()
		{
			synchronized (lock)
			{
				if(!lostNotified)
				{
					lostNotified = true;
					BluetoothConnection.this.onConnectionLost();
				}
			}
		}

		/**
		 * Each pass allocates a 4-byte buffer and reads until it is full, or a read returns 0 or
		 * -1, or a read throws. Whatever arrived is posted: reads of 2 and then 2 bytes fill the
		 * buffer, flip sets limit 4, and all four bytes go to ByteUtil.toInt. Three bytes followed
		 * by end of stream post those three bytes.
		 */
		public void run()
		{
			try {android.os.Process.setThreadPriority(12);}
			catch(SecurityException ignored){}

			ByteBuffer buffer;
			byte[] receivedBytes;

			try
			{
				ReadableByteChannel inCh = Channels.newChannel(inputStream);

				while(running)
				{
					buffer = ByteBuffer.allocate(4);

					int read = 0;
					while(read > -1 && read < buffer.capacity())
					{
						try
						{
							int count = inCh.read(buffer);
							if(count > 0) read += count;
							else break;
						}
						catch(Exception e)
						{
							break;
						}
					}

					if(read > 0)
					{
						buffer.flip();
						receivedBytes = new byte[buffer.limit()];
						buffer.get(receivedBytes);

						int playState = ByteUtil.toInt(receivedBytes);
						notifyRemotePlayState(playState);
					}
				}

				// Reached once close() has cleared running from another path. The loss is still
				// reported at most once, and not after cancelConnected().
				if(running)
					close();

				if(!lostNotified)
					notifyConnectionLost();
			}
			catch(Exception e)
			{
				if(running)
					close();

				if(!lostNotified)
					notifyConnectionLost();
			}
		}
	}

	/**
	 * Only the singleton accessor calls this.
	 */
	private BluetoothConnection()
	{
		discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	}

	/**
	 * Each call replaces the handler and stores the application context, so the last caller's
	 * handler receives every event and no activity context is kept.
	 */
	public static BluetoothConnection getInstance(Handler handler, Context context)
	{
		if(instance == null)
			instance = new BluetoothConnection();

		instance.handler = handler;
		instance.context = context.getApplicationContext();
		return instance;
	}

	/**
	 * A null handler drops the message, and errors while sending are swallowed; postEvent below
	 * follows the same rule.
	 */
	private void postMessage(int what, Object message)
	{
		try
		{
			if(handler != null)
				handler.obtainMessage(what, message).sendToTarget();
		}
		catch(Exception ignored){}
	}

	private void postEvent(int what)
	{
		try
		{
			if(handler != null)
				handler.obtainMessage(what).sendToTarget();
		}
		catch(Exception ignored){}
	}

	private boolean isNewDevice(List<ServerInfo> devices, String macAddr)
	{
		for(ServerInfo si : devices)
		{
			if(si.getAddress().equals(macAddr))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * When already connected, it posts ALREADY_CONNECTED and keeps the link. Otherwise it aborts
	 * any pending attempt and closes any old link before starting a new ConnectingThread. A
	 * disabled adapter posts BLUETOOTH_NOT_ACTIVATED instead.
	 */
	@Override
	public void connect(ServerInfo info)
	{
		if(bluetoothAdapter.isEnabled())
		{
			if(state == STATE_CONNECTED)
			{
				postEvent(ALREADY_CONNECTED.ordinal());
				return;
			}

			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(info.getAddress());

			if(state == STATE_CONNECTING)
				cancelConnecting();

			cancelConnected();

			connectingThread = new ConnectingThread(device);
			connectingThread.start();

			state = STATE_CONNECTING;
		}
		else
			postEvent(BLUETOOTH_NOT_ACTIVATED.ordinal());
	}

	/**
	 * Needs the context set by getInstance: a null context, or a NullPointerException during
	 * setup, posts SEARCHING_ERROR. Any discovery already running is cancelled and restarted with
	 * an empty list.
	 */
	@Override
	public void startSearch()
	{
		if(context != null)
		{
			try
			{
				HandlerMsg msg;

				if(bluetoothAdapter.isEnabled())
				{
					if(state != STATE_CONNECTED)
					{
						if(bluetoothAdapter.isDiscovering())
							bluetoothAdapter.cancelDiscovery();

						// Registered for each search, and unregistered when discovery finishes or
						// in release.
						context.registerReceiver(discoveryReceiver, discoveryFilter);
						foundDevices.clear();
						bluetoothAdapter.startDiscovery();

						state = STATE_DISCOVERING;
						return;
					}

					msg = ALREADY_CONNECTED;
				}
				else
					msg = BLUETOOTH_NOT_ACTIVATED;

				postEvent(msg.ordinal());
				return;
			}
			catch(NullPointerException ignored){}
		}

		postEvent(HandlerMsg.SEARCHING_ERROR.ordinal());
	}

	private void notifyConnected(String serverName)
	{
		state = STATE_CONNECTED;
		postMessage(SUCCESSFUL_CONNECTED.ordinal(), serverName);
	}

	private void notifyRemotePlayState(int playState)
	{
		postMessage(REMOTE_PLAY_STATE_CHANGED.ordinal(), playState);
	}

	private void cancelConnecting()
	{
		if(connectingThread != null)
		{
			connectingThread.cancel();
			connectingThread = null;
		}
	}

	/**
	 * lostNotified is set before close, so a deliberate teardown posts no CONNECTION_LOST.
	 */
	private void cancelConnected()
	{
		if(connectedThread != null)
		{
			connectedThread.lostNotified = true;
			connectedThread.close();
			connectedThread = null;
		}

		if(keepAliveThread != null)
		{
			keepAliveThread.stopRunning();
			keepAliveThread = null;
		}
	}

	/**
	 * Clears leftovers, starts the reader and then the keep-alive, and only then posts
	 * SUCCESSFUL_CONNECTED. The object carried is the device address, not its name.
	 */
	private void connected(BluetoothSocket socket, BluetoothDevice device)
	{
		cancelConnecting();
		cancelConnected();

		connectedThread = new ConnectedThread(socket);
		connectedThread.start();

		keepAliveThread = new KeepAliveThread(connectedThread);
		keepAliveThread.start();

		notifyConnected(device.getAddress());
	}

	/**
	 * Also reached from write when there is no link, so every send while disconnected posts
	 * CONNECTION_LOST.
	 */
	private void onConnectionLost()
	{
		if(keepAliveThread != null)
			keepAliveThread.stopRunning();

		state = STATE_NONE;
		postEvent(CONNECTION_LOST.ordinal());
	}

	private void onConnectionFailed()
	{
		state = STATE_NONE;
		postEvent(FAILED_TO_CONNECT.ordinal());
	}

	/**
	 * Tears down without posting any event, since cancelConnected suppresses the loss report.
	 */
	@Override
	public void disconnect()
	{
		state = STATE_NONE;

		cancelConnecting();
		cancelConnected();
	}

	@Override
	public void release()
	{
		// A running search, a connection attempt and a link are all stopped here. Clearing the
		// instance makes the next getInstance() build a new object.
		if(state == STATE_DISCOVERING)
		{
			bluetoothAdapter.cancelDiscovery();
			try {context.unregisterReceiver(discoveryReceiver);}
			catch(Exception ignored){}
		}

		disconnect();

		handler = null;
		instance = null;
	}

	/**
	 * Every send method builds a frame with the inherited CommandBuilder method and hands it to
	 * write below.
	 */
	@Override
	public void sendJoystick(JoystickType type)
	{
		write(buildJoystickSelect(type));
	}

	@Override
	public void sendJoystickAxes(JoystickType type, int x, int y)
	{
		write(buildJoystickCommand(type, x, y));
	}

	@Override
	public void sendButtonDown(int buttons)
	{
		write(buildButtonDown(buttons));
	}

	@Override
	public void sendDirection(int direction)
	{
		write(buildDirection(direction));
	}

	private void write(byte[] out)
	{
		// A null connectedThread (never connected, or already torn down) surfaces as
		// NullPointerException, a link closed after a failure as RejectedExecutionException;
		// both are treated as a lost connection.
		try {connectedThread.write(out);}
		catch(NullPointerException | RejectedExecutionException e)
		{
			onConnectionLost();
		}
	}

	@Override
	public void sendButtonUp(int buttons)
	{
		write(buildButtonUp(buttons));
	}

	@Override
	public void sendRequest(int request)
	{
		write(buildRequest(request));
	}

	@Override
	public void sendDirectionReleased()
	{
		write(buildDirectionReleased());
	}

	@Override
	public void sendRemotePlayState()
	{
		write(buildRemotePlayState());
	}

	/**
	 * Redirects later events without touching the connection.
	 */
	@Override
	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	@Override
	public ConnectionState getState()
	{
		return state;
	}
}
