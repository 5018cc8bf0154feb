// Stand-in of the desktop server (which cannot be had), for runs and tests of the app; see README.
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stands in for the desktop server the app connects to, which cannot be had. Written from the app's
 * own code (connection/ConnectionManager, BluetoothConnection, CommandBuilder, crypto/AesCipher and
 * the port defaults of preference/PreferenceManager), it does the server's work for real:
 * <ul>
 * <li>answers the search broadcast ("90" on the broadcast port) by sending to the app's connection port;</li>
 * <li>takes the AES handshake on the connection port (4-byte big-endian length, then Base64 text) and
 * answers STATUS:S (STATUS:U below --newest-version, STATUS:A while another app holds the session),
 * then STATUS:S on the control port, reads the session string back and answers each PING with PONG;</li>
 * <li>decodes every 13-byte command from the control channel, the UDP port (the control port number)
 * and a Bluetooth byte stream ({@link #serve}) and prints it by the name of its action;</li>
 * <li>keeps a remote play state (1..11 as RemoteControlActivity numbers them), sends it on the app's
 * start and moves it on each request, as a 4-byte int on the control channel or the Bluetooth stream;</li>
 * <li>after the app's hole punch on the streaming port sends frames (image files named on the command
 * line, or a picture it draws) as type 3 frames and as type 1 and 2 frames split into chunks with
 * parity ({@link FecEncoder}); type 1 frames go behind a VP8 key-frame header and type 2 behind an
 * H.264 start code and SPS byte, so the app's decoders take them in (the picture is not VP8/H.264
 * coded); after the audio hole punch it sends a 440 Hz tone as sequenced 48 kHz 16-bit stereo PCM.</li>
 * </ul>
 * Run: {@code java -cp target/test-classes standin.StandInServer [options] [image files]}; options
 * --broadcast-port, --connection-port, --control-port, --streaming-port, --audio-port, --bind ADDRESS,
 * --newest-version N, --fec RATE, --drop-chunks N (per group of each type 1/2 frame), --types 3,1,2,
 * --remote-play ok|not-found|cannot-start|not-ready|cannot-capture (how the desktop's remote play answers).
 */
public class StandInServer {
    private static final String[] STATES = {"none", "introduction", "initializing", "start", "not found",
            "could not start", "capture", "capturing", "releasing", "could not capture", "not ready to capture",
            "captured"};

    private int broadcastPort = 39698, connectionPort = 39696, controlPort = 39697;
    private int streamingPort = 39705, audioPort = 39710, newestVersion, dropChunks;
    private double fec = 0.15;
    private String bind = "0.0.0.0", types = "3,1,2", remotePlay = "ok";
    private final List<byte[]> images = new ArrayList<>();

    /** Every line printed, in order, for a caller in the same JVM (see {@link #waitFor}). */
    public final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private final Set<Thread> threads = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;
    private volatile String sessionId;
    private volatile Socket heartbeat, control;
    private volatile SocketAddress streamTo, audioTo;
    private int playState = 1;

    public StandInServer(String... args) throws IOException {
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) {
                images.add(Files.readAllBytes(Path.of(args[i])));
                continue;
            }
            String value = args[++i];
            switch (args[i - 1]) {
                case "--broadcast-port": broadcastPort = Integer.parseInt(value); break;
                case "--connection-port": connectionPort = Integer.parseInt(value); break;
                case "--control-port": controlPort = Integer.parseInt(value); break;
                case "--streaming-port": streamingPort = Integer.parseInt(value); break;
                case "--audio-port": audioPort = Integer.parseInt(value); break;
                case "--newest-version": newestVersion = Integer.parseInt(value); break;
                case "--drop-chunks": dropChunks = Integer.parseInt(value); break;
                case "--fec": fec = Double.parseDouble(value); break;
                case "--bind": bind = value; break;
                case "--types": types = value; break;
                case "--remote-play": remotePlay = value; break;
                default: throw new IllegalArgumentException("unknown option " + args[i - 1]);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        new StandInServer(args).start();
        Thread.currentThread().join();
    }

    /** Binds every port and starts serving; returns at once. */
    public StandInServer start() throws IOException {
        InetAddress local = InetAddress.getByName(bind);
        // The search socket takes broadcasts, so it is bound to every address.
        DatagramSocket search = keep(new DatagramSocket(null));
        search.setReuseAddress(true);
        search.bind(new InetSocketAddress(broadcastPort));
        ServerSocket hello = keep(new ServerSocket());
        hello.setReuseAddress(true);
        hello.bind(new InetSocketAddress(local, connectionPort));
        ServerSocket controls = keep(new ServerSocket());
        controls.setReuseAddress(true);
        controls.bind(new InetSocketAddress(local, controlPort));
        DatagramSocket udp = keep(new DatagramSocket(new InetSocketAddress(local, controlPort)));
        DatagramSocket stream = keep(new DatagramSocket(new InetSocketAddress(local, streamingPort)));
        DatagramSocket audio = keep(new DatagramSocket(new InetSocketAddress(local, audioPort)));

        thread("search", () -> {
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            while (running) {
                search.receive(p);
                if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).equals("90")) continue;
                search.send(new DatagramPacket(p.getData(), p.getLength(), p.getAddress(), connectionPort));
                print("search from " + p.getAddress().getHostAddress());
            }
        });
        thread("handshake", () -> {
            while (running) {
                Socket s = keep(hello.accept());
                thread("heartbeat", () -> {
                    try {
                        handshake(s);
                    } finally {
                        close(s);
                    }
                });
            }
        });
        thread("control", () -> {
            while (running) {
                Socket s = keep(controls.accept());
                thread("commands", () -> {
                    try {
                        control(s);
                    } finally {
                        close(s);
                    }
                });
            }
        });
        thread("udp", () -> {
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            while (running) {
                udp.receive(p);
                if (p.getLength() == 13) command(p.getData(), null);
            }
        });
        thread("punch", () -> punches(stream, "HOLEPUNCH:STREAM", true));
        thread("audio punch", () -> punches(audio, "HOLEPUNCH:AUDIO", false));
        thread("frames", () -> frames(stream));
        thread("tone", () -> tone(audio));
        print("stand-in server on " + bind + ": broadcast " + broadcastPort + ", connection " + connectionPort
                + ", control " + controlPort + ", streaming " + streamingPort + ", audio " + audioPort);
        return this;
    }

    /** Closes every socket and waits for the threads, so the ports are free again. */
    public void stop() throws InterruptedException {
        running = false;
        for (Closeable c : open) close(c);
        for (Thread t : threads) t.join(2000);
    }

    /** Takes printed lines until {@code line} comes; false if it does not come within the time. */
    public boolean waitFor(String line, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (String s; (s = printed.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
            if (s.equals(line)) return true;
        return false;
    }

    /** Decodes a Bluetooth byte stream on its own thread, sending the play states back on {@code out}. */
    public Thread serve(InputStream in, OutputStream out) {
        return thread("bluetooth", () -> {
            print("bluetooth connected");
            try {
                decode(in, out);
            } finally {
                print("bluetooth closed");
            }
        });
    }

    private void handshake(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String who = s.getInetAddress().getHostAddress(), id = UUID.randomUUID().toString();
        Map<String, String> fields = new HashMap<>();
        for (String part : decrypt(readFramed(in)).split(";")) {
            String[] kv = part.split(":", 2);
            if (kv.length == 2) fields.put(kv[0], kv[1]);
        }
        int version = Integer.parseInt(fields.getOrDefault("VERSION", "0"));
        synchronized (this) {
            if (sessionId != null) {
                print("handshake from " + who + " version " + version + ": STATUS:A");
                writeFramed(out, "STATUS:A");
                return;
            }
            sessionId = id;
            heartbeat = s;
        }
        String status = version < newestVersion ? "STATUS:U" : "STATUS:S";
        print("handshake from " + who + " version " + version + ": " + status);
        try {
            writeFramed(out, status + ";" + id + ";FEC:" + fec);
            byte[] ping = new byte[4];
            while (true) {
                in.readFully(ping);
                if (new String(ping, StandardCharsets.UTF_8).equals("PING")) out.write("PONG".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            endSession(id);
        }
    }

    private void control(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        String who = s.getInetAddress().getHostAddress();
        writeFramed(s.getOutputStream(), "STATUS:S");
        String id = decrypt(readFramed(in));
        synchronized (this) {
            if (!id.equals(sessionId)) {
                print("control from " + who + ": no such session");
                return;
            }
            control = s;
        }
        print("connected " + who);
        try {
            decode(in, s.getOutputStream());
        } finally {
            endSession(id);
        }
    }

    private synchronized void endSession(String id) {
        if (!id.equals(sessionId)) return;
        sessionId = null;
        streamTo = audioTo = null;
        close(heartbeat);
        if (control != null) close(control);
        control = null;
        print("disconnected");
    }

    /** Reads 13-byte commands (a letter and three 4-byte ints) until the stream ends. */
    private void decode(InputStream in, OutputStream out) throws Exception {
        DataInputStream data = new DataInputStream(in);
        byte[] bytes = new byte[13];
        try {
            while (true) {
                data.readFully(bytes);
                command(bytes, out);
            }
        } catch (EOFException ignored) {
        }
    }

    /** Prints a command by the name of its action (the command table of CommandBuilder). */
    private void command(byte[] bytes, OutputStream out) throws Exception {
        ByteBuffer fields = ByteBuffer.wrap(bytes, 1, 8);
        int first = fields.getInt(), second = fields.getInt();
        switch (bytes[0]) {
            case 0: return; // Bluetooth keep-alive
            case 'b': print("button down " + first); break;
            case 'f': print("button up " + first); break;
            case 'p': print("direction " + first); break;
            case 'o': print("direction released"); break;
            case 'y': print("touch press"); break;
            case 'w': print("touch release"); break;
            case 'x': print("touch move " + first + " " + second); break;
            case 'l': print("left stick " + first + " " + second); break;
            case 'r': print("right stick " + first + " " + second); break;
            case 'g': print("left stick centered"); break;
            case 'h': print("right stick centered"); break;
            case 'a':
                print("remote play start");
                if (out != null) play(-1, out);
                break;
            case 'c':
                print("request " + first);
                if (out != null) play(first, out);
                break;
            default: print("unknown command " + (bytes[0] & 0xff) + " " + first + " " + second);
        }
    }

    /**
     * Moves the remote play state on a request and sends each state it passes: skip introduction (4)
     * from introduction goes to start; start (1) from start, not found or could not start goes through
     * initializing to capture; capture (2) from capture, could not capture or not ready goes through
     * capturing to captured; release (3) from captured goes through releasing to capture; exit (0) goes
     * to start. --remote-play makes start or capture end in the failure it names. Any other request,
     * and the app's start (-1), sends the state as it is.
     */
    private synchronized void play(int request, OutputStream out) throws Exception {
        // No remote play is started or captured here: --remote-play alone picks the outcome, and
        // the second state follows after a fixed 300 ms sleep.
        int state = playState, then = 0;
        if (request == 4 && state == 1) state = 3;
        else if (request == 1 && state >= 3 && state <= 5) {
            state = 2;
            then = remotePlay.equals("not-found") ? 4 : remotePlay.equals("cannot-start") ? 5 : 6;
        } else if (request == 2 && (state == 6 || state == 9 || state == 10)) {
            state = remotePlay.equals("not-ready") ? 10 : 7;
            then = state == 10 ? 0 : remotePlay.equals("cannot-capture") ? 9 : 11;
        } else if (request == 3 && state == 11) {
            state = 8;
            then = 6;
        } else if (request == 0) state = 3;
        sendState(state, out);
        if (then != 0) {
            Thread.sleep(300);
            sendState(then, out);
        }
    }

    private void sendState(int state, OutputStream out) throws IOException {
        playState = state;
        out.write(ByteBuffer.allocate(4).putInt(state).array());
        out.flush();
        print("remote play state " + state + " " + STATES[state]);
    }

    /** Takes hole punches: each one names where to send, and gets an answer from this address. */
    private void punches(DatagramSocket socket, String punch, boolean frames) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[64], 64);
        while (running) {
            socket.receive(p);
            if (sessionId == null || !new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).equals(punch))
                continue;
            socket.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
            if (frames) streamTo = p.getSocketAddress();
            else audioTo = p.getSocketAddress();
            print((frames ? "streaming to " : "audio to ") + p.getAddress().getHostAddress() + ":" + p.getPort());
        }
    }

    /** Five frames a second, each sent as every type in --types. */
    private void frames(DatagramSocket socket) throws Exception {
        int videoSequence = 0, imageSequence = 0;
        for (int n = 0; running; n++) {
            Thread.sleep(200);
            SocketAddress to = streamTo;
            if (to == null) continue;
            byte[] picture = picture(n);
            for (String type : types.split(",")) {
                if (type.equals("3")) {
                    // type 3: the image in pieces, packet index in chunkIndex, piece count in packetCount
                    int pieces = (picture.length + 1399) / 1400;
                    for (int i = 0; i < pieces; i++) {
                        int from = i * 1400, size = Math.min(1400, picture.length - from);
                        send(socket, to, header(3, imageSequence, pieces, i, 0, 0, 0, 0, picture.length, 0)
                                .put(picture, from, size));
                    }
                    imageSequence++;
                } else sendChunks(socket, to, Integer.parseInt(type), videoSequence++, wrap(type, picture));
            }
        }
    }

    /**
     * Types 1 and 2: chunks of 1200 bytes in groups of up to 21 with their parity ({@link FecEncoder});
     * --drop-chunks leaves out that many chunks of each group, at places moving with the sequence.
     */
    private void sendChunks(DatagramSocket socket, SocketAddress to, int type, int sequence, byte[] payload)
            throws IOException {
        for (byte[] datagram : FecEncoder.datagrams((byte) type, sequence, payload, 1200, 21, fec)) {
            int index = ByteBuffer.wrap(datagram, 7, 2).order(ByteOrder.LITTLE_ENDIAN).getShort(), chunkCount = datagram[18];
            if ((index - sequence % chunkCount + chunkCount) % chunkCount >= dropChunks)
                socket.send(new DatagramPacket(datagram, datagram.length, to));
        }
    }

    /** Type 1 behind a VP8 key-frame tag and start code, type 2 behind an H.264 start code and SPS byte. */
    private static byte[] wrap(String type, byte[] picture) throws IOException {
        BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(picture));
        int w = image == null ? 0 : image.getWidth(), h = image == null ? 0 : image.getHeight();
        // Only a VP8 or H.264 head goes before the image file's own bytes; unlike a real video
        // encoder, nothing after that head is VP8 or H.264 coded.
        int tag = (Math.min(picture.length, 0x7FFFF) << 5) | 0x10;
        byte[] head = type.equals("1")
                ? new byte[]{(byte) tag, (byte) (tag >> 8), (byte) (tag >> 16), (byte) 0x9d, 1, 0x2a,
                (byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8)}
                : new byte[]{0, 0, 0, 1, 0x67};
        return ByteBuffer.allocate(head.length + picture.length).put(head).put(picture).array();
    }

    /** The 19-byte little-endian header ConnectionManager reads, with room for the data. */
    private static ByteBuffer header(int type, int sequence, int packetCount, int chunkIndex, int chunkSize,
                                     int groupCount, int groupIndex, int parityCount, int totalLength, int chunkCount) {
        return ByteBuffer.allocate(FecEncoder.HEADER_LENGTH + 1400).order(ByteOrder.LITTLE_ENDIAN).put((byte) type).putInt(sequence)
                .putShort((short) packetCount).putShort((short) chunkIndex).putShort((short) chunkSize)
                .put((byte) groupCount).put((byte) groupIndex).put((byte) parityCount).putInt(totalLength)
                .put((byte) chunkCount);
    }

    private static void send(DatagramSocket socket, SocketAddress to, ByteBuffer packet) throws IOException {
        socket.send(new DatagramPacket(packet.array(), packet.position(), to));
    }

    private byte[] picture(int n) throws IOException {
        // Sends the given files, or draws a JPEG with a frame counter, in place of any captured
        // picture.
        if (!images.isEmpty()) return images.get(n % images.size());
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(30, 60, 120));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString("Stand-in server", 20, 75);
        g.drawString("frame " + n, 20, 125);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** 20 ms of a 440 Hz tone per datagram: a little-endian sequence, then 16-bit stereo PCM. */
    private void tone(DatagramSocket socket) throws Exception {
        long next = System.nanoTime(), sample = 0;
        for (int sequence = 0; running; ) {
            next += 20_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            SocketAddress to = audioTo;
            if (to == null) {
                sequence = 0;
                continue;
            }
            ByteBuffer datagram = ByteBuffer.allocate(4 + 960 * 4).order(ByteOrder.LITTLE_ENDIAN).putInt(sequence++);
            for (int i = 0; i < 960; i++, sample++) {
                // A fixed 440 Hz sine wave at amplitude 8000, the same sample on both channels, in
                // place of any captured sound.
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 48000));
                datagram.putShort(value).putShort(value);
            }
            socket.send(new DatagramPacket(datagram.array(), datagram.capacity(), to));
        }
    }

    private static String readFramed(DataInputStream in) throws IOException {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return new String(body, StandardCharsets.UTF_8);
    }

    private static void writeFramed(OutputStream out, String text) throws Exception {
        byte[] body = encrypt(text).getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array());
        out.flush();
    }

    /** AES/CBC/PKCS5 with AesCipher's key, which is also its IV, as Base64 text in lines of 76. */
    private static Cipher cipher(int mode) throws Exception {
        byte[] key = new byte[16], given = "YOUR_SECRET_KEY".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(given, 0, key, 0, Math.min(given.length, key.length));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return cipher;
    }

    private static String encrypt(String text) throws Exception {
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(sealed) + "\n";
    }

    private static String decrypt(String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    private <T extends Closeable> T keep(T c) {
        open.add(c);
        return c;
    }

    private void close(Closeable c) {
        open.remove(c);
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private interface Work {
        void run() throws Exception;
    }

    private Thread thread(String name, Work work) {
        Thread t = new Thread(() -> {
            try {
                work.run();
            } catch (IOException ended) {
                // a closed connection or a stopped server
            } catch (Exception e) {
                if (running) print(name + " ended: " + e);
            }
            threads.remove(Thread.currentThread());
        }, "standin " + name);
        threads.add(t);
        t.setDaemon(true);
        t.start();
        return t;
    }
}
