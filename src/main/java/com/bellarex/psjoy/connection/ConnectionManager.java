/*
 * Finds servers on the local network by UDP broadcast, connects to one through a length-prefixed
 * TCP handshake whose messages pass through AesCipher, then runs the session: a heartbeat
 * connection, a control connection for commands and play-state updates, a UDP socket for pointer
 * and joystick input, and UDP receivers for video and audio. One shared instance owns every worker
 * thread and reports outcomes only as HandlerMsg ordinals posted to the current Handler. The usual
 * order is startSearch, then connect; startStream and startAudio do nothing until a handshake has
 * set STATE_CONNECTED. Worker threads write state, remoteAddress and fecRate, and the senders and
 * receivers read remoteAddress on each use.
 */
package com.bellarex.psjoy.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Process;

import com.bellarex.psjoy.connection.packet.Packet;
import com.bellarex.psjoy.connection.packet.SequencedFrame;
import com.bellarex.psjoy.connection.packet.reassembly.PacketReassembler;
import com.bellarex.psjoy.net.reorder.PacketReorderer;
import com.bellarex.psjoy.crypto.AesCipher;
import com.bellarex.psjoy.callback.PlayerListener;
import com.bellarex.psjoy.video.decode.VideoDecoder;
import com.bellarex.psjoy.decoder.VP8Decoder;
import com.bellarex.psjoy.enumeration.ConnectionState;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.HandlerMsg;
import com.bellarex.psjoy.enumeration.JoystickType;
import com.bellarex.psjoy.preference.PreferenceManager;
import com.bellarex.psjoy.state.ServerInfo;
import com.bellarex.psjoy.surface.ImageFrame;
import com.bellarex.psjoy.util.AppUtils;
import com.bellarex.psjoy.util.ByteUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The build methods inherited from CommandBuilder turn each input command into bytes; the
 * Connection methods below pass button, direction and play-state commands to the TCP control
 * channel and pointer and joystick commands to the UDP socket.
 */
public class ConnectionManager extends CommandBuilder implements Connection {

    /**
     * The single shared instance, created by getInstance and cleared by release. It keeps only the
     * application context taken in getInstance, so holding it statically does not pin an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static ConnectionManager instance;
    /**
     * Target of every notification; postMessage and sendMessage drop a message quietly when this
     * is null, for example after release.
     */
    private  Handler handler;
    private  Context context;
    /**
     * Each worker reference below is replaced only after the matching stop method has shut the old
     * thread down, so at most one thread of each kind is tracked.
     */
    private  ConnectingThread connectingThread;
    private  ConnectedThread connectedThread;
    private RemoteStreamThread streamThread;
    private AudioStreamThread audioThread;

    //protocol signifiers
    private final int discoveryCode = 90;
    /**
     * Size of the discovery receive buffer and of the video receive buffer, and the upper bound an
     * audio payload is checked against.
     */
    private final int maxPacketSize = 65000;
    /**
     * Video datagrams whose sequence is not below this value are dropped before reassembly or
     * reordering.
     */
    private final int sequenceLimit = 8294420;
    /**
     * Returned by getVersionCode when the package lookup fails; it then appears in the handshake
     * VERSION field.
     */
    private final int defaultVersionCode = 19;

    //private data
    private String remoteAddress = "";
    /**
     * Forward error correction rate handed to PacketReassembler. The handshake replaces it with
     * the server's value, which must lie between 0.05 and 0.5, and onConnectionLost and
     * onFailedToConnect put it back to 0.15.
     */
    private double fecRate = 0.15;

    //connection state
    private ConnectionState state = ConnectionState.STATE_NONE;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private ConnectionManager(){

    }

    /**
     * Sets STATE_NONE first and then stops every worker. No message is posted here and
     * remoteAddress is kept; any message that follows comes from the stopped threads' own error
     * handling.
     */
    @Override
    public void disconnect(){
        state = ConnectionState.STATE_NONE;
        stopConnectingThread();
        stopConnectedThread();
        stopStreamThread();
        stopAudioThread();
    }

    /**
     * Closes the attempt's channels without interrupting it; the pending connect or read then
     * throws inside ConnectingThread, which ends through its own failure handling.
     */
    private void stopConnectingThread(){
        if (connectingThread != null) {
            connectingThread.closeSockets();
            connectingThread = null;
        }
    }

    /**
     * shutdown closes the session's channels and interrupts its threads; clearing the field
     * afterwards makes sendTcpData and sendUdpData take their no-session path.
     */
    private void stopConnectedThread(){
        if (connectedThread != null) {
            connectedThread.shutdown();
            connectedThread = null;
        }
    }

    /**
     * Closing the stream channels here also frees the video port before startStream binds a new
     * thread to it.
     */
    private void stopStreamThread(){
        if (streamThread != null) {
            streamThread.shutdown();
            streamThread = null;
        }
    }

    /**
     * stopRunning only flags and interrupts; the audio thread closes its own channel and
     * AudioTrack when its run method ends.
     */
    private void stopAudioThread(){
        if (audioThread != null) {
            audioThread.stopRunning();
            audioThread = null;
        }
    }

    /**
     * Reached from ConnectedThread.handleDisconnect and from a command sent with no session.
     * Unlike onOtherDeviceConnected and onHandshakeFailed, this also clears remoteAddress and
     * restores the default fecRate.
     */
    private void onConnectionLost(){
        state = ConnectionState.STATE_NONE;
        remoteAddress = "";
        fecRate = 0.15;
        postMessage(HandlerMsg.CONNECTION_LOST.ordinal());
    }

    private void onFailedToConnect(){
        state = ConnectionState.STATE_NONE;
        remoteAddress = "";
        fecRate = 0.15;
        postMessage(HandlerMsg.FAILED_TO_CONNECT.ordinal());
    }

    /**
     * Only state is reset; remoteAddress and fecRate keep the values of any earlier session.
     */
    private void onOtherDeviceConnected(){
        state = ConnectionState.STATE_NONE;
        postMessage(HandlerMsg.OTHER_DEVICE_ALREADY_CONNECTED.ordinal());
    }

    private void onHandshakeFailed(){
        state = ConnectionState.STATE_NONE;
        postMessage(HandlerMsg.HANDSHAKE_FAILED.ordinal());
    }

    /**
     * The stream, restart, audio and first-frame notifications below leave state as it is, so a
     * media failure does not end the control session.
     */
    private void onStreamStartFailed(){
        postMessage(HandlerMsg.COULD_NOT_START_STREAM.ordinal());
    }

    private void onRemoteStreamRestart(){
        postMessage(HandlerMsg.RESTART_REMOTE_STREAM.ordinal());
    }

    private void onAudioStartFailed(){
        postMessage(HandlerMsg.COULD_NOT_START_AUDIO.ordinal());
    }

    private void onFirstFrameDecoded(){
        postMessage(HandlerMsg.FIRST_FRAME_DECODED.ordinal());
    }

    /**
     * Creates the instance on first use and, on every call, replaces its Handler and context, so
     * the most recent caller receives all later messages. The application context is stored
     * instead of the one passed in.
     */
    public static ConnectionManager getInstance(Handler handler, Context context){
        if (instance == null) {
            instance = new ConnectionManager();
        }

        instance.handler = handler;
        instance.context = context.getApplicationContext();

        return instance;
    }

    @Override
    public void setHandler(Handler handler){
        this.handler = handler;
    }

    /**
     * Like postMessage but with a payload in msg.obj. Any exception from obtaining or sending the
     * message is swallowed, so a message to a Handler that can no longer deliver is lost without
     * notice.
     */
    private void sendMessage(int msg, Object obj){
        try{
            if (handler != null)
                handler.obtainMessage(msg, obj).sendToTarget();
        }catch (Exception ignored) { }
    }

    private void onBadDecoder(String error){
        sendMessage(HandlerMsg.BAD_DECODER.ordinal(), error);
    }

    /**
     * Stores the address that the stream, audio and UDP senders resolve later, then posts it as
     * the message payload.
     */
    private void onConnected(String remoteAddress, double fecRate){
        state = ConnectionState.STATE_CONNECTED;
        this.remoteAddress = remoteAddress;
        this.fecRate = fecRate;
        sendMessage(HandlerMsg.SUCCESSFUL_CONNECTED.ordinal(), remoteAddress);
    }

    /**
     * Runs on the ConnectingThread once the handshake succeeds. Stopping the four kinds of worker
     * first means no session, stream or audio thread of an earlier connection stays bound to the
     * ports. Synchronized, like startStream and startAudio, so these methods do not run at the
     * same time.
     */
    private synchronized void startConnectedSession(SocketChannel heartbeatChannel, SocketChannel controlChannel, int controlPort, ServerInfo appDevice, boolean upgraded, double fecRate){
        stopConnectingThread();
        stopConnectedThread();
        stopStreamThread();
        stopAudioThread();

        connectedThread = new ConnectedThread(heartbeatChannel, controlChannel, controlPort);
        connectedThread.start();

        // Both branches set STATE_CONNECTED and store the address and rate; only the posted
        // message differs, SUCCESSFUL_CONNECTED_BUT_UPGRADE when the server answered with
        // STATUS:U.
        if (upgraded) this.onConnectedWithUpgrade(appDevice.getAddress(), fecRate);
        else this.onConnected(appDevice.getAddress(), fecRate);
    }

    /**
     * Starts a connection attempt on a new ConnectingThread. The handshake goes to the connection
     * port, the same port the discovery listener binds, and the control connection to the control
     * port. STATE_CONNECTING is set only after the thread has started; while connected, the call
     * just posts ALREADY_CONNECTED.
     */
    @Override
    public void connect(ServerInfo appDevice){
        if (isWifiEnabled()) {
            if (state == ConnectionState.STATE_CONNECTED)
                postMessage(HandlerMsg.ALREADY_CONNECTED.ordinal());
            else {
                // A second connect during an attempt closes the earlier attempt's channels, so
                // that attempt fails and only the newest handshake goes on.
                if (state == ConnectionState.STATE_CONNECTING) stopConnectingThread();

                // Drops any session thread still referenced before the new attempt, since this
                // branch is only reached when state is not STATE_CONNECTED.
                stopConnectedThread();

                connectingThread = new ConnectingThread(appDevice, getConnectionPort(), getControlPort(), getVersionCode());
                connectingThread.start();

                state = ConnectionState.STATE_CONNECTING;
            }
        } else postMessage(HandlerMsg.WIFI_NOT_ACTIVATED.ordinal());
    }

    /**
     * connectedThread is null when no session exists; the resulting NullPointerException is turned
     * into onConnectionLost, so a command sent without a session posts CONNECTION_LOST. The write
     * itself happens later on the session's executor.
     */
    private void sendTcpData(byte[] command){
        try {
            connectedThread.sendControlData(command);
        }catch (NullPointerException err){
            onConnectionLost();
        }
    }

    /**
     * Same no-session handling as sendTcpData, for the datagram commands.
     */
    private void sendUdpData(byte[] command){
        try {
            connectedThread.sendUdpData(command);
        }catch (NullPointerException err){
            onConnectionLost();
        }
    }

    /**
     * Identical to onConnected apart from the message posted.
     */
    private void onConnectedWithUpgrade(String remoteAddress, double fecRate){
        state = ConnectionState.STATE_CONNECTED;
        this.remoteAddress = remoteAddress;
        this.fecRate = fecRate;
        sendMessage(HandlerMsg.SUCCESSFUL_CONNECTED_BUT_UPGRADE.ordinal(), remoteAddress);
    }

    private void postMessage(int msg){
        try{
            if (handler != null)
                handler.obtainMessage(msg).sendToTarget();
        }catch (Exception ignored) { }
    }

    /**
     * playState is boxed to an Integer and travels in msg.obj.
     */
    private void onRemotePlayStateChanged(int playState){
        sendMessage(HandlerMsg.REMOTE_PLAY_STATE_CHANGED.ordinal(), playState);
    }

    /**
     * Linear scan comparing address strings, so each server address appears once in a search
     * result however many replies it sent.
     */
    private boolean isNewDevice(List<ServerInfo> oldDevices, String address){
        for (ServerInfo device : oldDevices) if (device.getAddress().equals(address)) return false;
        return true;
    }

    private void onDecoderStartFailed(String error){
        sendMessage(HandlerMsg.COULD_NOT_START_DECODER.ordinal(), error);
    }

    /**
     * Binds the discovery listener on the given port and starts a thread that gathers replies. On
     * a bind failure it posts SEARCHING_ERROR, resets state and returns without a listener;
     * startSearch still sends the broadcast afterwards.
     */
    private void startDiscovery(final int port){
        // bound here, before the broadcast goes out, so that no early answer is missed
        final DatagramSocket socket;
        try {
            // Created unbound so that SO_REUSEADDR can be set before bind; the option has no
            // effect once a socket is bound.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
        } catch (IOException err) {
            ConnectionManager.this.postMessage(HandlerMsg.SEARCHING_ERROR.ordinal());
            state = ConnectionState.STATE_NONE;
            return;
        }
        // The listener thread owns the socket from here; the try-with-resources below closes it on
        // every exit.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ServerInfo> oldDevices = new ArrayList<>();

                // One buffer and packet are reused for every reply; the payload is never read, so
                // any datagram reaching this port counts as a reply and only its source address is
                // kept.
                byte[] buf = new byte[maxPacketSize];
                final DatagramPacket packet = new DatagramPacket(buf, buf.length);
                boolean found = false;

                // collect answering servers until the socket times out
                try(DatagramSocket listener = socket) {
                    // Each receive waits up to 10 seconds, so every reply starts a new window and
                    // results are reported only after 10 seconds with no reply. The timeout
                    // arrives as SocketTimeoutException, a subclass of InterruptedIOException, and
                    // is the loop's normal exit.
                    listener.setSoTimeout(10000);

                    while (true) {
                        listener.receive(packet);
                        String addr = packet.getAddress().toString();
                        String remoteAddress = addr.substring(1);
                        if (isNewDevice(oldDevices, remoteAddress)) {
                            // Each new server gets a random identifier and the fixed name
                            // "Server"; its address is what connect later uses.
                            oldDevices.add(new ServerInfo(UUID.randomUUID().toString(), "Server", remoteAddress, ConnectionType.WiFi));
                            found = true;
                        }
                    }
                } catch (InterruptedIOException err) {
                    // A timeout with at least one reply sends the collected list as the
                    // SERVER_FOUND payload, otherwise SERVER_NOT_FOUND; both return state to
                    // STATE_NONE.
                    if (found){
                        ConnectionManager.this.sendMessage(HandlerMsg.SERVER_FOUND.ordinal(), oldDevices);
                        state = ConnectionState.STATE_NONE;
                    }else {
                        ConnectionManager.this.postMessage(HandlerMsg.SERVER_NOT_FOUND.ordinal());
                        state = ConnectionState.STATE_NONE;
                    }
                } catch (IOException err) {
                    // Any other receive failure ends the search with SEARCHING_ERROR.
                    ConnectionManager.this.postMessage(HandlerMsg.SEARCHING_ERROR.ordinal());
                    state = ConnectionState.STATE_NONE;
                }
            }
        }).start();
    }

    /**
     * Sets STATE_DISCOVERING, binds the listener through startDiscovery and then sends the query
     * from a second thread. Results arrive later as messages from the listener thread; a
     * NullPointerException raised while setting up is reported as SEARCHING_ERROR.
     */
    @Override
    public void startSearch(){
        if (isWifiEnabled()) {
            if (state == ConnectionState.STATE_CONNECTED)
                postMessage(HandlerMsg.ALREADY_CONNECTED.ordinal());
            else {
                try{
                    state = ConnectionState.STATE_DISCOVERING;
                    startDiscovery(getConnectionPort());

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean success = false;

                            // An ephemeral-port socket used only for sending; it is never read, so
                            // replies are seen only by the listener bound to the connection port.
                            try(final DatagramSocket broadcastSocket = new DatagramSocket()) {
                                broadcastSocket.setBroadcast(true);
                                // The query is the decimal text of discoveryCode, encoded with the
                                // platform default charset.
                                final byte[] sendData = Integer.toString(discoveryCode).getBytes();

                                try{
                                    // First the limited broadcast address; a failure here is
                                    // ignored so the per-interface broadcasts below are still
                                    // tried.
                                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName("255.255.255.255"), getBroadcastPort());
                                    broadcastSocket.send(sendPacket);
                                }catch (java.io.IOException ignored) { }

                                // Then a directed broadcast on every interface that is up and not
                                // loopback. getBroadcast returns null for addresses without a
                                // broadcast address, such as IPv6 ones, and those are skipped.
                                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                                while (interfaces.hasMoreElements()) {
                                    NetworkInterface networkInterface = interfaces.nextElement();
                                    if (networkInterface.isLoopback() || !networkInterface.isUp()) continue;

                                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                                        InetAddress broadcast = interfaceAddress.getBroadcast();
                                        if (broadcast != null) {
                                            try {
                                                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcast, getBroadcastPort());
                                                broadcastSocket.send(sendPacket);
                                            } catch (java.io.IOException ignored) { }
                                        }
                                    }
                                }

                                // Reached once the socket opened and the interfaces were listed,
                                // even if every send failed; only a SocketException from those
                                // steps posts SEARCHING_ERROR.
                                success = true;
                            }catch (java.net.SocketException ignored) { }

                            if (!success){
                                ConnectionManager.this.postMessage(HandlerMsg.SEARCHING_ERROR.ordinal());
                                state = ConnectionState.STATE_NONE;
                            }
                        }
                    }).start();
                }catch (NullPointerException e){ postMessage(HandlerMsg.SEARCHING_ERROR.ordinal()); }
            }
        } else postMessage(HandlerMsg.WIFI_NOT_ACTIVATED.ordinal());
    }

    /**
     * Every port getter reads the preference model again on each call, so a changed setting
     * applies from the next connect, stream or audio start.
     */
    private int getConnectionPort(){
        PreferenceManager prefManager = PreferenceManager.getInstance(context);
        return prefManager.connectModel.getConnectionPort();
    }

    private int getControlPort(){
        PreferenceManager prefManager = PreferenceManager.getInstance(context);
        return prefManager.connectModel.getControlPort();
    }

    private int getStreamingPort(){
        PreferenceManager prefManager = PreferenceManager.getInstance(context);
        return prefManager.connectModel.getStreamingPort();
    }

    private int getAudioPort(){
        PreferenceManager prefManager = PreferenceManager.getInstance(context);
        return prefManager.connectModel.getAudioPort();
    }

    private int getBroadcastPort(){
        PreferenceManager prefManager = PreferenceManager.getInstance(context);
        return prefManager.connectModel.getBroadcastPort();
    }

    /**
     * The app's own version code for the handshake VERSION field, or defaultVersionCode if the
     * package cannot be found.
     */
    private int getVersionCode(){
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) { }
        return defaultVersionCode;
    }

    private boolean isWifiEnabled(){
        return AppUtils.isWifiEnabled(context);
    }

    /**
     * Returns null unless connected. Otherwise replaces any running stream thread with one bound
     * to the streaming port and returns its output queue, which the caller reads image frames from
     * while the thread fills it. Both decoders are handed to the new thread, which sets itself as
     * their callback.
     */
    public synchronized BlockingQueue<ImageFrame> startStream(VP8Decoder vp8Decoder, VideoDecoder h264Decoder){
        BlockingQueue<ImageFrame> vBuffer = null;

        if (state.equals(ConnectionState.STATE_CONNECTED)){
            stopStreamThread();

            // Capacity 2 with fair ordering; the producer never waits on it, so a slow consumer
            // makes frames drop rather than pile up.
            vBuffer = new ArrayBlockingQueue<>(2, true);
            streamThread = new RemoteStreamThread(vBuffer, vp8Decoder, h264Decoder, getStreamingPort(), fecRate);
            streamThread.start();
        }

        return vBuffer;
    }

    /**
     * Like startStream, a no-op unless connected; any previous audio thread is stopped before the
     * new one is created.
     */
    public synchronized void startAudio(){
        if (state.equals(ConnectionState.STATE_CONNECTED)){
            stopAudioThread();

            audioThread = new AudioStreamThread(getAudioPort());
            audioThread.start();
        }
    }

    /**
     * Ends the stream thread together with its processing thread.
     */
    public synchronized void stopStream(){
        stopStreamThread();
    }

    /**
     * Marks the audio thread paused and discards what the AudioTrack has queued; packets that
     * arrive while paused are read and dropped.
     */
    public synchronized void pauseAudio() {
        if (audioThread != null) {
            audioThread.pausePlayback();
        }
    }

    /**
     * Restarts playback; resumePlayback empties the track before new packets are written.
     */
    public synchronized void resumeAudio() {
        if (audioThread != null) {
            audioThread.resumePlayback();
        }
    }

    public synchronized void stopAudio(){
        stopAudioThread();
    }

    /**
     * While paused, the receive loop leaves datagrams in the socket instead of reading them, and
     * the channel stays open.
     */
    public synchronized void pauseStream() {
        if (streamThread != null) {
            streamThread.pauseReceiving();
        }
    }

    public synchronized void resumeStream() {
        if (streamThread != null) {
            streamThread.resumeReceiving();
        }
    }

    /**
     * Disconnects, stopping any stream and audio thread left from a lost connection, then clears
     * the singleton so the next getInstance builds a new one.
     */
    @Override
    public void release(){
        disconnect();
        // Any message a stopping thread posts after this point is dropped, since postMessage and
        // sendMessage skip a null handler.
        handler = null;
        instance = null;
    }

    @Override
    public ConnectionState getState(){
        return state;
    }

    /**
     * Each command from here on is built by CommandBuilder and sent on the TCP control channel,
     * except sendTouchPadMove and the joystick methods, which use UDP.
     */
    @Override
    public void sendDirection(int value) {
        sendTcpData(buildDirection(value));
    }

    @Override
    public void sendRequest(int value) {
        sendTcpData(buildRequest(value));
    }

    @Override
    public void sendDirectionReleased() {
        sendTcpData(buildDirectionReleased());
    }

    @Override
    public void sendRemotePlayState() {
        sendTcpData(buildRemotePlayState());
    }

    @Override
    public void sendButtonUp(int key) {
        sendTcpData(buildButtonUp(key));
    }

    @Override
    public void sendButtonDown(int key){
        sendTcpData(buildButtonDown(key));
    }

    public void sendPress() {
        sendTcpData(buildPress());
    }

    public void sendRelease() {
        sendTcpData(buildRelease());
    }

    /**
     * Touchpad movement and joystick input go by UDP to remoteAddress at the control port number,
     * through the same executor as the TCP commands.
     */
    public void sendTouchPadMove(int rx, int ry){
        sendUdpData(buildTouchPadMove(rx, ry));
    }

    @Override
    public void sendJoystick(JoystickType joystick){
        sendUdpData(buildJoystickSelect(joystick));
    }

    @Override
    public void sendJoystickAxes(JoystickType joystick, int x, int y){
        sendUdpData(buildJoystickCommand(joystick, x, y));
    }

    /**
     * Plays the server's audio: after a hole punch it receives datagrams made of a 4-byte
     * little-endian sequence number followed by 16-bit PCM stereo samples at 48 kHz, puts them
     * back in order with a one-packet holdback, and writes them to an AudioTrack.
     */
    private class AudioStreamThread extends Thread{
        private AudioTrack audioTrack;
        private DatagramChannel audioChannel;
        private final int port;
        /**
         * Size of the receive buffer, set by initAudioTrack; it may be larger than the buffer size
         * given to the AudioTrack.
         */
        private int bufferSize;

        private final int sampleRate = 48000;
        /**
         * Lower bound for bufferSize. With bufferSize at this minimum of 9600 bytes, a datagram
         * carries at most 9596 bytes of audio after the sequence number, and longer ones are cut
         * off by the socket.
         */
        private final int minBufferSize = 9600;
        private volatile boolean running = true, paused = false;
        /**
         * -1 in both means nothing has been played yet. nextSequence is the packet that can be
         * written at once, and lastSequence the last one written. Both survive a rebind in run, so
         * a server that restarts its numbering is recognised through the 120-packet rule instead.
         */
        private volatile int lastSequence = -1, nextSequence = -1;
        /**
         * At most one early packet waits here for the gap before it to fill.
         */
        private PendingAudioPacket pendingPacket;

        /**
         * An early packet's payload and sequence number, held until it can be written in order.
         */
        private class PendingAudioPacket{
            private byte[] data;
            private int sequence;

            private PendingAudioPacket(byte[] data, int sequence){
                this.data = data;
                this.sequence = sequence;
            }
        }

        /**
         * Builds a 16-bit PCM streaming track for the given channel mask and buffer size. Low
         * latency is requested through FLAG_LOW_LATENCY before Android O, and through
         * PERFORMANCE_MODE_LOW_LATENCY on O and later, where AudioTrack.Builder is used.
         */
        private AudioTrack createAudioTrack(int channelMask, int bufferSize, boolean optimal){
            AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME);

            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelMask)
                    .build();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && optimal)
                attributesBuilder.setFlags(AudioAttributes.FLAG_LOW_LATENCY);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                AudioTrack.Builder builder  = new AudioTrack.Builder()
                        .setAudioFormat(audioFormat)
                        .setAudioAttributes(attributesBuilder.build())
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setBufferSizeInBytes(bufferSize);

                if (optimal) builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);

                return builder.build();
            } else
                return new AudioTrack(attributesBuilder.build(), audioFormat, bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        }

        /**
         * Releases the channel and then the track once run ends; any exception during cleanup is
         * ignored.
         */
        private void closeResources(){
            try {
                if (audioChannel != null)
                    audioChannel.close();

                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                }
            } catch (Exception ignored) { }
        }

        /**
         * paused is set before the flush so the receive loop stops writing as early as possible;
         * the flush then drops what was already queued.
         */
        private void pausePlayback(){
            if (audioTrack != null){
                try {
                    paused = true;
                    audioTrack.flush();
                    audioTrack.pause();
                }catch (Exception ignored) { }
            }
        }

        /**
         * play comes before flush and paused is cleared last, so the track is emptied before the
         * receive loop writes to it again.
         */
        private void resumePlayback(){
            if (audioTrack != null){
                try{
                    audioTrack.play();
                    audioTrack.flush();
                    paused = false;
                }catch (Exception ignored) { }
            }
        }

        /**
         * If the thread is blocked in a receive, the interrupt closes the channel and run() ends
         * through the exception that follows, with no failure reported. Otherwise running is seen
         * at the next loop test.
         */
        private void stopRunning(){
            running = false;
            try{
                interrupt();
            }catch (SecurityException ignored) { }
        }

        /**
         * Tries four configurations in order and keeps the first that builds and plays: low
         * latency with 1920 bytes, low latency with the rounded platform minimum, then the same
         * two without low latency. The low-latency tries run only when the device's native output
         * rate is 48 kHz.
         */
        private void initAudioTrack(){
            for (int times = 0; times < 4; times++) {

                boolean isLowLatencyOptimal;
                switch (times) {
                    case 0:
                    case 1:
                        isLowLatencyOptimal = true;
                        break;
                    case 2:
                    case 3:
                        isLowLatencyOptimal = false;
                        break;
                    default:
                        throw new IllegalStateException();
                }

                int minAudioBufferSize = 1920;

                switch (times) {
                    case 0:
                    case 2:
                        break;
                    case 1:
                    case 3:
                        // Example: a platform minimum of 3844 bytes gives (3844 + 959) / 960 * 960
                        // = 4800; values under 1920 are first raised to 1920. 960 bytes are 240
                        // stereo 16-bit frames, 5 ms at 48 kHz.
                        int rawMinSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                        // round up to a multiple of 960 bytes
                        minAudioBufferSize = (Math.max(rawMinSize, 1920) + 959) / 960 * 960;
                        break;
                    default:
                        throw new IllegalStateException();
                }

                if (AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC) == sampleRate || !isLowLatencyOptimal) {
                    try {
                        // The receive buffer takes at least 9600 bytes even when the track gets a
                        // smaller buffer; with 1920 for the track, bufferSize is 9600.
                        bufferSize = Math.max(minAudioBufferSize, minBufferSize);

                        audioTrack = createAudioTrack(AudioFormat.CHANNEL_OUT_STEREO, minAudioBufferSize, isLowLatencyOptimal);
                        // play throws IllegalStateException on a track that did not initialise,
                        // which sends this attempt to the cleanup below and on to the next
                        // configuration.
                        audioTrack.play();
                        break;
                    } catch (Exception ignored) {
                        try {
                            if (audioTrack != null) {
                                audioTrack.release();
                                audioTrack = null;
                            }
                        } catch (Exception ignored2) { }
                    }
                }
            }

            // Last resort after all four attempts failed. If it fails too, audioTrack stays null
            // and run() reports that audio could not start.
            if (audioTrack == null){
                int rawMinSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                // getMinBufferSize returns a negative error code on failure, and taking the
                // maximum with minBufferSize keeps the size positive.
                bufferSize = Math.max(rawMinSize, minBufferSize);
                try {
                    // Uses the older stream-type constructor on the music stream, without audio
                    // attributes or low latency.
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                    audioTrack.play();
                } catch (Exception ignored) {
                    if (audioTrack != null) audioTrack.release();
                    audioTrack = null;
                }
            }
        }

        /**
         * A daemon thread, so it does not keep the process alive.
         */
        private AudioStreamThread(int port){
            setDaemon(true);
            setName("AudioStreamThread");

            this.port = port;
        }

        @Override
        public void run() {
            try{
                try{
                    // Urgent audio priority for the thread that feeds the track; a refused
                    // priority change is ignored.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                } catch (SecurityException ignored) { }

                initAudioTrack();

                if (audioTrack != null) {
                    // Each pass binds the audio port, punches a hole, receives until 5 seconds
                    // pass without a datagram, then closes the channel and starts over, until
                    // stopRunning clears running.
                    while (running) {
                        audioChannel = DatagramChannel.open();
                        // Bound to the same port number the hole punch is sent to on the server.
                        audioChannel.socket().bind(new InetSocketAddress(port));
                        audioChannel.configureBlocking(true);
                        // Applies to receives made through socket(): each hole-punch wait and each
                        // packet wait below.
                        audioChannel.socket().setSoTimeout(5000);

                        // 64 KiB receive buffer; the channel option needs Android N, so older
                        // versions set it through the socket.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            audioChannel.setOption(StandardSocketOptions.SO_RCVBUF, 65536);
                        else {
                            DatagramSocket socket = audioChannel.socket();
                            if (socket != null)
                                socket.setReceiveBufferSize(65536);
                        }

                        InetAddress remoteAddr = null;
                        boolean connected = false;

                        // punch a hole until the server answers from its own address
                        while (running)
                            try{
                                // remoteAddress is resolved on every attempt, so it reflects the
                                // current session.
                                remoteAddr = InetAddress.getByName(remoteAddress);

                                String message = "HOLEPUNCH:AUDIO";

                                byte[] msg = message.getBytes(Charset.forName("UTF-8"));
                                DatagramPacket datagramPacket = new DatagramPacket(msg, msg.length, InetAddress.getByName(remoteAddress), port);

                                audioChannel.socket().send(datagramPacket);

                                byte[] buf = new byte[1];
                                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                                // One-byte buffer: the answer's content is ignored and truncated,
                                // only its sender is compared. A datagram from any other address,
                                // or a timeout, sends the punch again.
                                audioChannel.socket().receive(dp);

                                if (dp.getAddress() == null) continue;
                                if (dp.getAddress().equals(remoteAddr)){
                                    connected = true;
                                    break;
                                }
                            } catch (SocketTimeoutException ignored) { }

                        if (connected){
                            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
                            buffer.order(ByteOrder.LITTLE_ENDIAN);

                            while (running) {
                                try {
                                    // received through the socket, which keeps the 5 s timeout
                                    // (the channel's own receive has none)
                                    buffer.clear();
                                    DatagramPacket received = new DatagramPacket(buffer.array(), buffer.capacity());
                                    audioChannel.socket().receive(received);
                                    // The socket fills the backing array without moving the
                                    // buffer's position, which stays 0 after clear(); setting the
                                    // limit to the received length lets getInt and get read
                                    // exactly this datagram.
                                    buffer.limit(received.getLength());

                                    // Payload size after the sequence number; datagrams of 4 bytes
                                    // or fewer are skipped, and so is everything received while
                                    // paused.
                                    int size = buffer.limit() - 4;
                                    if (size > 0 && size <= maxPacketSize && !paused) {
                                        int sequence = buffer.getInt();
                                        // drop packets older than the expected one unless the sequence restarted
                                        if ((nextSequence == -1 || sequence >= nextSequence || lastSequence - sequence >= 120)) {
                                            // Example of the restart case: after sequence 500 was
                                            // written, a packet numbered 0 is accepted because 500
                                            // - 0 >= 120, while a late 450 is dropped because 500
                                            // - 450 is only 50.
                                            byte[] bytes = new byte[size];
                                            // A packet that is not the next one is held when
                                            // nothing else is held. The first packet of a session
                                            // is always held this way, since nextSequence is -1,
                                            // and is written when the second arrives.
                                            buffer.get(bytes, 0, bytes.length);

                                            // In-order packet: written at once, and a held packet
                                            // that now follows directly is written right after it.
                                            // Example: with nextSequence 2 and packet 3 held,
                                            // packet 2 writes 2 and then 3, leaving nextSequence
                                            // at 4.
                                            if (sequence == nextSequence) {
                                                audioTrack.write(bytes, 0, size);
                                                lastSequence = sequence;
                                                nextSequence = lastSequence + 1;

                                                if (pendingPacket != null && nextSequence == pendingPacket.sequence) {
                                                    audioTrack.write(pendingPacket.data, 0, pendingPacket.data.length);
                                                    lastSequence = pendingPacket.sequence;
                                                    nextSequence = lastSequence + 1;
                                                    pendingPacket = null;
                                                }
                                            } else if (pendingPacket == null)
                                                pendingPacket = new PendingAudioPacket(bytes, sequence);

                                            else if (sequence < pendingPacket.sequence) {
                                                // A packet older than the held one but not behind
                                                // nextSequence is written at once, passing over any
                                                // still-missing numbers, and the held packet follows
                                                // if it is next. Example: with nextSequence 2 and 5
                                                // held, packet 4 writes 4 and then 5.
                                                audioTrack.write(bytes, 0, size);
                                                lastSequence = sequence;
                                                nextSequence = lastSequence + 1;

                                                if (nextSequence == pendingPacket.sequence) {
                                                    audioTrack.write(pendingPacket.data, 0, pendingPacket.data.length);
                                                    lastSequence = pendingPacket.sequence;
                                                    nextSequence = lastSequence + 1;
                                                    pendingPacket = null;
                                                }
                                            } else {
                                                // A packet at or beyond the held one releases the
                                                // held packet first; this packet is then written
                                                // only if it directly follows and is otherwise
                                                // dropped. Example: with 3 held and nextSequence 2,
                                                // packet 4 writes 3 and 4, while packet 5 writes 3
                                                // and is discarded.
                                                audioTrack.write(pendingPacket.data, 0, pendingPacket.data.length);
                                                lastSequence = pendingPacket.sequence;
                                                nextSequence = lastSequence + 1;
                                                pendingPacket = null;

                                                if (nextSequence == sequence) {
                                                    audioTrack.write(bytes, 0, size);
                                                    lastSequence = sequence;
                                                    nextSequence = lastSequence + 1;
                                                }
                                            }
                                        }
                                    }
                                } catch (SocketTimeoutException ignored) {
                                    // Five seconds without audio end this pass; the outer loop
                                    // rebinds and punches again.
                                    break;
                                }
                            }
                        }

                        if (audioChannel != null) audioChannel.close();
                    }
                } else ConnectionManager.this.onAudioStartFailed();
            } catch (ClosedByInterruptException ignored) { }
            catch (IOException|NullPointerException e){
                // A ClosedByInterruptException from stopRunning's interrupt ends run silently.
                // Other I/O failures and a NullPointerException report COULD_NOT_START_AUDIO only
                // while the thread is still meant to run.
                if (running) ConnectionManager.this.onAudioStartFailed();
            }

            // Reached after every exit from the try, so the channel and track are released when
            // the thread ends.
            closeResources();
        }
    }

    /**
     * Receives video datagrams through a selector, parses the 19-byte header and hands each packet
     * to a PacketReassembler or a PacketReorderer, both of which feed packetQueue. A second
     * thread, started in the constructor, takes complete frames from packetQueue and sends them to
     * a decoder or, for image frames, to frameQueue. As PlayerListener it relays decoder events to
     * the Handler.
     */
    private class RemoteStreamThread extends Thread implements PlayerListener{
        private BlockingQueue<ImageFrame> frameQueue;
        /**
         * Bounded at 120 frames between the receive side and the processing thread.
         */
        private BlockingQueue<SequencedFrame> packetQueue;
        private VP8Decoder vp8Decoder;
        private VideoDecoder h264Decoder;
        private final int port;
        private final double fecRate;

        private Selector selector;
        private DatagramChannel channel;
        private Thread processingThread;
        private PacketReassembler reassembler;
        private PacketReorderer reorderer;
        private volatile boolean running = true;
        /**
         * Type of the frame dispatched last, written only by the processing thread after each
         * dispatch, so dispatchPacket compares the new type with the previous one.
         */
        private volatile byte lastType = 0;
        private volatile boolean receivePaused = false;
        private volatile boolean firstFrameQueued = false;

        private RemoteStreamThread(BlockingQueue<ImageFrame> frameQueue, VP8Decoder vp8Decoder, VideoDecoder h264Decoder, int port, double fecRate){
            setDaemon(true);
            setName("RemoteStreamThread");

            this.frameQueue = frameQueue;
            this.packetQueue = new ArrayBlockingQueue<>(120, true);
            this.vp8Decoder = vp8Decoder;
            this.h264Decoder = h264Decoder;
            this.port = port;
            this.fecRate = fecRate;

            this.vp8Decoder.setCallback(this);
            this.h264Decoder.setCallback(this);

            // The processing thread starts in the constructor, before start() is called, and
            // blocks on packetQueue until frames arrive.
            processingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // -9 is a higher priority than the default 0 on Android's nice scale; a
                        // refusal is ignored.
                        Process.setThreadPriority(-9);
                    } catch (SecurityException ignored) { }

                    try{
                        while (running) {
                            // take blocks until a frame is ready; the interrupt from shutdown ends
                            // the wait and the catch-all ends the thread.
                            SequencedFrame frame = packetQueue.take();
                            dispatchPacket(frame.getType(), frame.getPayload());
                            // Recorded after dispatching, so an unknown type, which dispatchPacket
                            // ignores, still replaces lastType and hides the previous decoder from
                            // the next switch.
                            lastType = frame.getType();
                        }
                    }catch (Exception ignored) { }
                }
            });
            processingThread.setDaemon(true);
            processingThread.setName("VideoProcessingThread");

            processingThread.start();
        }

        // types 1 and 2 go to the two decoders, type 3 carries a single image frame
        private void dispatchPacket(byte type, byte [] data){
            // Switching type shuts the decoder of the previous type first, e.g. a type 2 frame
            // after type 1 releases vp8Decoder before h264Decoder decodes. Moving from type 3 to a
            // decoder type posts RESTART_REMOTE_STREAM; any other type does nothing.
            switch (type){
                case 1:
                    if (lastType == 2) h264Decoder.stop();
                    if (lastType == 3) onRemoteStreamRestart();

                    vp8Decoder.decode(data);
                    break;
                case 2:
                    if (lastType == 1) vp8Decoder.release();
                    if (lastType == 3) onRemoteStreamRestart();

                    h264Decoder.decode(data);
                    break;
                case 3:
                    if (lastType == 2) h264Decoder.stop();
                    if (lastType == 1) vp8Decoder.release();

                    ImageFrame frame = new ImageFrame(data);
                    // frameQueue holds 2 frames. The offer is tried twice without waiting, and a
                    // frame rejected both times is dropped. firstFrameQueued is set by the first
                    // frame that gets in, so FIRST_FRAME_DECODED is posted once per thread from
                    // here.
                    if (!frameQueue.offer(frame)){
                        if (frameQueue.offer(frame)){
                            if (!firstFrameQueued){
                                firstFrameQueued = true;
                                ConnectionManager.this.onFirstFrameDecoded();
                            }
                        }
                    }else if (!firstFrameQueued){
                        firstFrameQueued = true;
                        ConnectionManager.this.onFirstFrameDecoded();
                    }
                    break;
            }
        }

        /**
         * Selector first, then channel, each in its own try so a failure closing one still closes
         * the other; both may already be closed.
         */
        private void closeChannels(){
            try {
                if (selector != null) selector.close();
            } catch (Exception ignored) { }

            try {
                if (channel != null) channel.close();
            } catch (Exception ignored) { }
        }

        /**
         * Called by stopStreamThread and again from the finally block in run, so it must tolerate
         * repeats. Closing the channels ends a blocked select or receive, and the interrupts end
         * the processing thread's wait.
         */
        private void shutdown(){
            running = false;
            closeChannels();

            try {
                processingThread.interrupt();
            } catch (SecurityException ignored) { }

            try {
                interrupt();
            } catch (SecurityException ignored) { }
        }

        private void pauseReceiving(){
            receivePaused = true;
        }

        private void resumeReceiving(){
            receivePaused = false;
        }

        /**
         * Decoder start posts FIRST_FRAME_DECODED, the same message the first queued image frame
         * posts, so the Handler may get it from either path.
         */
        @Override
        public void onStart() {
            ConnectionManager.this.onFirstFrameDecoded();
        }

        @Override
        public void onError(String errMsg) {
            // Decoder errors become BAD_DECODER and warnings COULD_NOT_START_DECODER, each with
            // the decoder's text as payload.
            ConnectionManager.this.onBadDecoder(errMsg);
        }

        @Override
        public void onWarning(String message) {
            ConnectionManager.this.onDecoderStartFailed(message);
        }

        @Override
        public void run() {
            try{
                try{
                    Process.setThreadPriority(-9);
                } catch (SecurityException ignored) { }

                // Created once per thread, so their state carries over when the loop below rebinds
                // the port.
                reassembler = new PacketReassembler(packetQueue, fecRate);
                reorderer = new PacketReorderer(packetQueue);
                InetAddress remoteAddr;

                // Each pass binds the streaming port, punches a hole, and receives until 5 seconds
                // pass without a datagram; it then closes the channels and starts again while
                // running.
                while (running) {
                    channel = DatagramChannel.open();
                    // Address reuse lets a new stream thread bind the port right after an old one
                    // closed it.
                    channel.socket().setReuseAddress(true);
                    channel.socket().bind(new InetSocketAddress(port));
                    channel.configureBlocking(true);
                    // Blocking mode with a 5 s timeout serves only the hole punch; after it the
                    // channel turns non-blocking and the selector's 5 s wait takes over.
                    channel.socket().setSoTimeout(5000);

                    boolean connected = false;
                    // punch a hole until the server answers from its own address
                    while (running)
                        try{
                            remoteAddr = InetAddress.getByName(remoteAddress);

                            String message = "HOLEPUNCH:STREAM";

                            byte[] msg = message.getBytes(Charset.forName("UTF-8"));
                            DatagramPacket datagramPacket = new DatagramPacket(msg, msg.length, InetAddress.getByName(remoteAddress), port);

                            channel.socket().send(datagramPacket);

                            byte[] buf = new byte[1];
                            DatagramPacket dp = new DatagramPacket(buf, buf.length);
                            channel.socket().receive(dp);

                            if (dp.getAddress() == null) continue;
                            if (dp.getAddress().equals(remoteAddr)){
                                connected = true;
                                break;
                            }
                        } catch (SocketTimeoutException ignored) { }

                    if (connected) {
                        // A channel must be non-blocking before it can register with a selector;
                        // the socket timeout is cleared since it plays no part in non-blocking
                        // receives.
                        channel.configureBlocking(false);
                        channel.socket().setSoTimeout(0);

                        selector = Selector.open();
                        channel.register(selector, SelectionKey.OP_READ);

                        // 512 KiB receive buffer, eight times the audio one, set through the
                        // channel option from Android N and through the socket before.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            channel.setOption(StandardSocketOptions.SO_RCVBUF, 512 * 1024);
                        else {
                            DatagramSocket socket = channel.socket();
                            if (socket != null)
                                socket.setReceiveBufferSize(512 * 1024);
                        }

                        // One receive buffer reused for every datagram; a datagram longer than
                        // maxPacketSize is truncated to fit.
                        ByteBuffer buffer = ByteBuffer.allocate(maxPacketSize);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);

                        while (running) {
                            // select returns 0 after 5 seconds without a readable datagram, and
                            // break then ends this pass so the channel is rebound and the hole
                            // punched again.
                            if (selector.select(5000) > 0){
                                Iterator<SelectionKey> i = selector.selectedKeys().iterator();

                                while (i.hasNext()) {
                                    SelectionKey key = i.next();
                                    // The selector does not remove keys from the selected set
                                    // itself, so each is removed here before it is handled.
                                    i.remove();

                                    if (key.isReadable() && key.channel() == channel) {

                                        if (!receivePaused) {
                                            buffer.clear();
                                            // In non-blocking mode receive may find nothing and
                                            // leave position at 0, which the header-length check
                                            // then skips.
                                            channel.receive(buffer);

                                            // every packet starts with a 19-byte header
                                            if (buffer.position() >= 19) {
                                                // flip sets the limit to the received length and
                                                // rewinds to read the header.
                                                buffer.flip();

                                                // Field widths: type 1, sequence 4, packetCount 2,
                                                // chunkIndex 2, chunkSize 2, groupCount 1,
                                                // groupIndex 1, parityCount 1, totalLength 4,
                                                // chunkCount 1. Total 19 bytes, little-endian.
                                                byte type = buffer.get();
                                                int sequence = buffer.getInt();
                                                short packetCount = buffer.getShort();
                                                short chunkIndex = buffer.getShort();
                                                short chunkSize = buffer.getShort();
                                                byte groupCount = buffer.get();
                                                byte groupIndex = buffer.get();
                                                byte parityCount = buffer.get();
                                                int totalLength = buffer.getInt();
                                                byte chunkCount = buffer.get();

                                                if (sequence < sequenceLimit) {
                                                    // Types 1 and 2 go to the reassembler together with
                                                    // groupCount. All other types go to the reorderer
                                                    // together with packetCount.
                                                    if (type == 1 || type == 2) {
                                                        // The payload is everything after the header, e.g. a
                                                        // 1219-byte datagram gives 1200 bytes of packetData.
                                                        int dataSize = buffer.limit() - 19;
                                                        byte[] packetData = new byte[dataSize];
                                                        buffer.get(packetData, 0, packetData.length);
                                                        Packet p = new Packet(packetData, sequence, chunkIndex, chunkSize, groupIndex, parityCount, chunkCount, totalLength);
                                                        reassembler.acceptPacket(type, groupCount, p);
                                                    } else {
                                                        int dataSize = buffer.limit() - 19;
                                                        byte[] packetData = new byte[dataSize];
                                                        buffer.get(packetData, 0, packetData.length);
                                                        Packet p = new Packet(packetData, sequence, chunkIndex, chunkSize, groupIndex, parityCount, chunkCount, totalLength);
                                                        reorderer.addPacket(type, packetCount, p);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else break;
                        }
                    }

                    closeChannels();
                }
            }catch (IOException e){
                // closing the channels in shutdown() ends a receive this way too
                if (running) ConnectionManager.this.onStreamStartFailed();
            } catch (Exception e){
                // Any other exception reports COULD_NOT_START_STREAM whether or not the thread was
                // still running.
                ConnectionManager.this.onStreamStartFailed();
            } finally {
                // Runs on every exit, closing the channels and interrupting the processing thread.
                shutdown();
            }
        }
    }

    /**
     * Keeps an established session alive. run sends PING on the heartbeat channel about once a
     * second and expects PONG within 10 seconds; a listener thread reads 4-byte play-state values
     * from the control channel; a single-thread executor performs outgoing control writes and UDP
     * sends in submission order. Whichever of these fails first calls shutdown and then
     * handleDisconnect, which posts CONNECTION_LOST once.
     */
    private class ConnectedThread extends Thread {
        private final SocketChannel heartbeatChannel;
        private final SocketChannel controlChannel;
        private DatagramSocket udpSocket;
        private final int udpPort;
        private volatile boolean running = true;
        /**
         * One worker thread keeps commands in submission order and keeps socket writes off the
         * caller's thread.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * Together with lock, makes onConnectionLost run at most once although the heartbeat,
         * listener and executor threads can all fail.
         */
        private volatile boolean disconnected = false;
        private final Object lock = new Object();
        private final Thread listenerThread;

        /**
         * Once running is false, later calls do nothing. The executor is stopped first so no
         * queued command starts on a closing channel, then the channels and UDP socket are closed
         * so blocked reads fail, and both threads are interrupted.
         */
        private void shutdown(){
            if (running){
                running = false;

                try{
                    executor.shutdownNow();
                }catch (Exception ignored) { }

                try {
                    heartbeatChannel.close();
                } catch (IOException ignored) { }

                try {
                    controlChannel.close();
                } catch (IOException ignored) { }

                if (udpSocket != null) udpSocket.close();

                try {
                    listenerThread.interrupt();
                }catch (SecurityException ignored) { }

                try {
                    interrupt();
                }catch (SecurityException ignored) { }
            }
        }

        private ConnectedThread(SocketChannel heartbeatChannel, SocketChannel controlChannel, int udpPort) {
            setDaemon(true);
            setName("WiFiConnectedThread");

            this.heartbeatChannel = heartbeatChannel;
            this.controlChannel = controlChannel;
            this.udpPort = udpPort;

            try {
                // Unbound ephemeral-port socket; datagrams go to udpPort at remoteAddress.
                udpSocket = new DatagramSocket();
            } catch (SocketException ignored) { }

            listenerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 12 is below the default priority on Android's nice scale; a refusal is
                        // ignored.
                        Process.setThreadPriority(12);
                    } catch (SecurityException ignored) {
                    }

                    try {
                        // Reading through the socket's input stream instead of the channel makes
                        // the socket's SO_TIMEOUT apply; ConnectingThread sets it to 0, so this
                        // read waits without limit.
                        ReadableByteChannel in = Channels.newChannel(controlChannel.socket().getInputStream());

                        while (running) {
                            ByteBuffer header = ByteBuffer.allocate(4);

                            // Reads until 4 bytes are in header. A -1 at end of stream lowers
                            // count, e.g. from 0 to -1, which ends the loop with fewer than 4
                            // bytes read.
                            for (int count = 0; count > -1 && count < 4; count += in.read(header)) { }

                            header.flip();
                            byte[] headerBytes = new byte[header.limit()];
                            header.get(headerBytes);
                            int playState = ByteUtil.toInt(headerBytes);
                            // Every 4-byte value from the server is posted as
                            // REMOTE_PLAY_STATE_CHANGED with the decoded integer.
                            onRemotePlayStateChanged(playState);
                        }
                    } catch (Exception ignored) {
                        // Any read failure, including one caused by shutdown closing the channel,
                        // ends the listener; CONNECTION_LOST is posted here unless another thread
                        // already did.
                        if (running) shutdown();
                        if (!disconnected) handleDisconnect();
                    }
                }
            });
            listenerThread.setDaemon(true);
            listenerThread.setName("ControlSocketListeningThread");
            listenerThread.start();
        }

        /**
         * Queues the write on the executor and returns at once. After shutdown the executor
         * rejects the task and the command is dropped without notice.
         */
        private void sendControlData(final byte[] data) {
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ByteBuffer buffer = ByteBuffer.allocate(data.length);
                            buffer.clear();
                            buffer.put(data);
                            buffer.flip();

                            // A write may send only part of the buffer, so it repeats until
                            // nothing remains.
                            while (buffer.hasRemaining())
                                controlChannel.write(buffer);

                        } catch (IOException ignored) {
                            // A failed write ends the whole session, not just this command.
                            if (running) shutdown();
                            if (!disconnected) handleDisconnect();
                        }
                    }
                });
            } catch (RejectedExecutionException ignored) { }
        }

        /**
         * The flag is tested again inside the lock so that only the first of several failing
         * threads posts CONNECTION_LOST.
         */
        private void handleDisconnect() {
            synchronized (lock) {
                if (!disconnected) {
                    disconnected = true;
                    ConnectionManager.this.onConnectionLost();
                }
            }
        }

        /**
         * Resolves remoteAddress when the task runs, so it uses the address current at that
         * moment; a send failure ends the session like a failed control write.
         */
        private void sendUdpData(final byte[] data) {
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DatagramPacket packet = new DatagramPacket(
                                    data,
                                    data.length,
                                    InetAddress.getByName(remoteAddress),
                                    udpPort
                            );
                            udpSocket.send(packet);
                        } catch (IOException ignored) {
                            if (running) shutdown();
                            if (!disconnected) handleDisconnect();
                        }
                    }
                });
            } catch (RejectedExecutionException ignored) { }
        }

        @Override
        public void run() {
            try {
                try {
                    Process.setThreadPriority(12);
                } catch (SecurityException ignored) { }

                // 10 second read timeout on the heartbeat; it applies because replies are read
                // through the socket's input stream.
                heartbeatChannel.socket().setSoTimeout(10000);
                ReadableByteChannel in = Channels.newChannel(heartbeatChannel.socket().getInputStream());

                while (running) {
                    // AppUtils.sleep(1000) before each PING spaces heartbeats roughly one second
                    // plus the reply time apart.
                    AppUtils.sleep(1000);

                    String message = "PING";
                    byte[] sendBytes = message.getBytes(StandardCharsets.UTF_8);

                    ByteBuffer buffer = ByteBuffer.allocate(sendBytes.length);
                    buffer.clear();
                    buffer.put(sendBytes);
                    buffer.flip();

                    while (buffer.hasRemaining())
                        heartbeatChannel.write(buffer);

                    ByteBuffer header = ByteBuffer.allocate(4);

                    // Same 4-byte read loop as the listener; a short read leaves fewer bytes and
                    // fails the PONG comparison.
                    for (int count = 0; count > -1 && count < 4; count += in.read(header)) { }

                    header.flip();
                    byte[] headerBytes = new byte[header.limit()];
                    header.get(headerBytes);
                    String result = new String(headerBytes, "UTF-8");

                    // Anything other than exactly PONG ends the session, as does a read timeout
                    // through the catch below.
                    if (!result.equals("PONG")) {
                        if (running) shutdown();
                        if (!disconnected) handleDisconnect();
                        break;
                    }
                }
            } catch (Exception ignored) {
                if (running) shutdown();
                if (!disconnected) handleDisconnect();
            }
        }
    }

    /**
     * Performs the handshake for one connect call. It opens a TCP connection to the connection
     * port and sends the length-prefixed hello passed through AesCipher.encrypt; the reply gives a
     * status, a session id and an FEC rate. On an accepted status it connects to the control port,
     * expects STATUS:S there, and sends the session id back. Success hands both connections to
     * startConnectedSession; each failure closes the sockets and posts one message.
     */
    private class ConnectingThread extends Thread{
        private final ServerInfo device;
        private SocketChannel handshakeChannel;
        private SocketChannel controlChannel;
        private final int versionCode;
        private final int handshakePort;
        private final int controlPort;
        /**
         * Counts failed handshake exchanges; the exchange is tried at most twice, on IOException
         * or NumberFormatException.
         */
        private volatile int attempts;

        private void closeSockets(){
            try {
                if (handshakeChannel != null)
                    handshakeChannel.close();
            } catch (IOException ignored) { }

            try {
                if (controlChannel != null)
                    controlChannel.close();
            } catch (IOException ignored) { }
        }

        /**
         * Builds "APP:...;VERSION:...;TIMESTAMP:...;KEY:..." with the version padded to five
         * digits, e.g. 19 becomes "00019"; a code of five or more digits is used unpadded.
         * TIMESTAMP is Unix time in seconds.
         */
        private String buildHandshakeMessage(){
            StringBuilder paddedVersion = new StringBuilder();
            for (int i = 0; i < 5 - String.valueOf(versionCode).length(); ++i) paddedVersion.append("0");

            String versionField = "VERSION:" + paddedVersion.append(Integer.toString(versionCode)).toString() + ";";
            String timestampField = "TIMESTAMP:" + Long.toString(System.currentTimeMillis() / 1000L) + ";";
            String keyField = "KEY:" + "APP_KEY_PLACEHOLDER";

            return "APP:PSJOY;" + versionField + timestampField + keyField;
        }

        private ConnectingThread(ServerInfo appDevice, int handshakePort, int controlPort, int versionCode){
            setDaemon(true);
            setName("WiFiConnectingThread");

            device = appDevice;
            this.handshakePort = handshakePort;
            this.controlPort = controlPort;
            this.versionCode = versionCode;
            attempts = 0;
        }

        @Override
        public void run() {
            AppUtils.sleep(500);

            boolean success = false, upgraded = false;
            double fecRate = 0.15;

            try {
                // A failure resolving or connecting here is not retried; the outer catch posts
                // FAILED_TO_CONNECT.
                InetAddress addr = InetAddress.getByName(device.getAddress());

                handshakeChannel = SocketChannel.open();
                handshakeChannel.configureBlocking(true);
                handshakeChannel.socket().setTcpNoDelay(true);
                handshakeChannel.socket().setReuseAddress(true);
                // 3 s read timeout for the handshake reply, which is read through the input stream
                // so the timeout applies; the connect itself may take up to 10 s.
                handshakeChannel.socket().setSoTimeout(3000);
                handshakeChannel.socket().connect(new InetSocketAddress(addr, handshakePort), 10000);
                ReadableByteChannel in = Channels.newChannel(handshakeChannel.socket().getInputStream());

                // Opened now but connected only after the server accepts the handshake.
                controlChannel = SocketChannel.open();
                controlChannel.configureBlocking(true);
                controlChannel.socket().setTcpNoDelay(true);
                controlChannel.socket().setReuseAddress(true);
                controlChannel.socket().setSoTimeout(3000);

                while (!success && attempts < 2) {

                    try {
                        // AesCipher.encrypt returns a String, which is sent as its UTF-8 bytes.
                        byte[] sendBytes = AesCipher.encrypt(buildHandshakeMessage()).getBytes(StandardCharsets.UTF_8);

                        // length-prefixed message
                        ByteBuffer buffer = ByteBuffer.allocate(4);
                        buffer.clear();
                        // ByteUtil.toBytes must yield exactly 4 bytes here, as the buffer holds 4.
                        buffer.put(ByteUtil.toBytes(sendBytes.length));
                        buffer.flip();

                        while (buffer.hasRemaining())
                            handshakeChannel.write(buffer);

                        buffer = ByteBuffer.allocate(sendBytes.length);
                        buffer.clear();
                        buffer.put(sendBytes);
                        buffer.flip();

                        while (buffer.hasRemaining())
                            handshakeChannel.write(buffer);

                        ByteBuffer header = ByteBuffer.allocate(4);

                        int count = 0;
                        // Reads until 4 bytes arrived. A -1 at end of stream on the first read
                        // stops the loop with an incomplete header; a read timeout throws
                        // SocketTimeoutException, which counts as a failed attempt.
                        do {
                            count += in.read(header);
                        } while (count > 0 && count < 4);

                        header.flip();
                        byte[] headerBytes = new byte[header.limit()];
                        header.get(headerBytes);

                        int length = ByteUtil.toInt(headerBytes);

                        // Caps the reply at 10000 bytes before allocating. A negative length makes
                        // ByteBuffer.allocate throw IllegalArgumentException, which the outer
                        // catch reports as FAILED_TO_CONNECT.
                        if (length > 10000) {
                            closeSockets();
                            ConnectionManager.this.onHandshakeFailed();
                            return;
                        }

                        ByteBuffer body = ByteBuffer.allocate(length);

                        int read = 0;
                        do {
                            read += in.read(body);
                        } while (read > 0 && read < length);

                        // A body cut short by end of stream ends the attempt with HANDSHAKE_FAILED
                        // instead of a retry.
                        if (read != length) {
                            closeSockets();
                            ConnectionManager.this.onHandshakeFailed();
                            return;
                        }

                        body.flip();
                        byte[] response = new byte[body.limit()];
                        body.get(response);

                        String responseString = AesCipher.decrypt(new String(response, "UTF-8"));

                        // The reply must have three ';'-separated fields: status, session id, FEC
                        // rate. Example: "STATUS:S;<id>;FEC:0,2" passes, and the comma is turned
                        // into a point so the rate parses as 0.2.
                        String[] parts = responseString.split(";");

                        if (parts.length == 3) {
                            // STATUS:S and STATUS:U both continue; STATUS:U only marks the session
                            // as upgraded for the posted message.
                            if (parts[0].equals("STATUS:S") || parts[0].equals("STATUS:U")) {
                                upgraded = parts[0].equals("STATUS:U");
                                String[] fecParts = parts[2].split(":");

                                if (fecParts.length == 2 && fecParts[0].equals("FEC")) {
                                    // A malformed number throws NumberFormatException, which
                                    // counts as a failed attempt and repeats the whole exchange.
                                    fecRate = Double.parseDouble(fecParts[1].replace(",", "."));

                                    // Rates outside 0.05 to 0.5 end the attempt, e.g. FEC:0.6
                                    // posts HANDSHAKE_FAILED.
                                    if (fecRate < 0.05 || fecRate > 0.5) {
                                        closeSockets();
                                        ConnectionManager.this.onHandshakeFailed();
                                        return;
                                    }
                                } else {
                                    closeSockets();
                                    ConnectionManager.this.onHandshakeFailed();
                                    return;
                                }

                                // Only now does the control connection open; its first message is
                                // another length-prefixed status that has to decrypt to exactly
                                // STATUS:S.
                                controlChannel.socket().connect(new InetSocketAddress(addr, controlPort), 10000);
                                ReadableByteChannel controlIn = Channels.newChannel(controlChannel.socket().getInputStream());

                                ByteBuffer headerBuffer = ByteBuffer.allocate(4);

                                count = 0;
                                do {
                                    count += controlIn.read(headerBuffer);
                                } while (count > 0 && count < 4);

                                headerBuffer.flip();
                                byte[] messageByte = new byte[headerBuffer.limit()];
                                headerBuffer.get(messageByte);

                                int messageLength = ByteUtil.toInt(messageByte);

                                if (messageLength > 10000) {
                                    closeSockets();
                                    ConnectionManager.this.onHandshakeFailed();
                                    return;
                                }

                                ByteBuffer messageBuffer = ByteBuffer.allocate(messageLength);

                                int messageRead = 0;
                                do {
                                    messageRead += controlIn.read(messageBuffer);
                                } while (messageRead > 0 && messageRead < messageLength);

                                if (messageRead != messageLength) {
                                    closeSockets();
                                    ConnectionManager.this.onHandshakeFailed();
                                    return;
                                }

                                messageBuffer.flip();
                                byte[] controlResponse = new byte[messageBuffer.limit()];
                                messageBuffer.get(controlResponse);

                                String controlResponseString = AesCipher.decrypt(new String(controlResponse, "UTF-8"));

                                if (controlResponseString.equals("STATUS:S")) {
                                    // Sends the session id from the handshake reply back over the
                                    // control connection, passed through AesCipher.encrypt and
                                    // length-prefixed like the hello.
                                    byte[] sessionId = AesCipher.encrypt(parts[1]).getBytes(StandardCharsets.UTF_8);

                                    ByteBuffer sessionBuffer = ByteBuffer.allocate(4);
                                    sessionBuffer.clear();
                                    sessionBuffer.put(ByteUtil.toBytes(sessionId.length));
                                    sessionBuffer.flip();

                                    while (sessionBuffer.hasRemaining())
                                        controlChannel.write(sessionBuffer);

                                    sessionBuffer = ByteBuffer.allocate(sessionId.length);
                                    sessionBuffer.clear();
                                    sessionBuffer.put(sessionId);
                                    sessionBuffer.flip();

                                    while (sessionBuffer.hasRemaining())
                                        controlChannel.write(sessionBuffer);

                                    // Ends the retry loop; both channels stay open for the
                                    // session.
                                    success = true;
                                } else {
                                    closeSockets();
                                    ConnectionManager.this.onHandshakeFailed();
                                    return;
                                }
                            } else if (parts[0].equals("STATUS:A")) {
                                // STATUS:A as the status field is posted as
                                // OTHER_DEVICE_ALREADY_CONNECTED.
                                closeSockets();
                                ConnectionManager.this.onOtherDeviceConnected();
                                return;
                            } else {
                                closeSockets();
                                ConnectionManager.this.onHandshakeFailed();
                                return;
                            }
                        } else {
                            // A reply without exactly three fields fails, except a lone STATUS:A.
                            // Since split drops trailing empty strings, "STATUS:A;" also counts as
                            // one field.
                            closeSockets();
                            if (parts[0].equals("STATUS:A")) ConnectionManager.this.onOtherDeviceConnected();
                            else ConnectionManager.this.onHandshakeFailed();
                            return;
                        }
                    } catch (IOException | NumberFormatException ignored) {
                        // Only these two exceptions lead to a retry; other exceptions from the
                        // exchange reach the outer catch.
                        attempts++;
                    }
                }

                // Reached after two failed attempts.
                if (!success) {
                    closeSockets();
                    ConnectionManager.this.onHandshakeFailed();
                    return;
                }
            } catch (Exception ignored) {
                // Resolution, connection or any other unexpected failure ends here with
                // FAILED_TO_CONNECT.
                closeSockets();
                ConnectionManager.this.onFailedToConnect();
                return;
            }

            // Clearing connectingThread before startConnectedSession keeps its
            // stopConnectingThread call from closing the two channels being handed over.
            synchronized (this) {
                ConnectionManager.this.connectingThread = null;
            }

            try{
                // The handshake timeouts are lifted: the heartbeat sets its own 10 s timeout, and
                // the play-state listener waits on the control connection without limit.
                handshakeChannel.socket().setSoTimeout(0);
                controlChannel.socket().setSoTimeout(0);
            }catch (SocketException ignored) { }

            // The handshake connection becomes the heartbeat channel and the second connection
            // becomes the control channel. controlPort, which connect fills from the control port
            // preference, is also the destination port for the UDP pointer and joystick datagrams.
            startConnectedSession(handshakeChannel, controlChannel, controlPort, device, upgraded, fecRate);
        }
    }
}
