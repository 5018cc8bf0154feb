// Stand-in: the stand-in server's forward error correction encoder; see README.
package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in server's forward error correction encoder (plain Java, no Android): the parity chunks
 * the app's coding.Decoder rebuilds lost chunks from, and the stream datagrams of a type 1 or 2
 * frame. Systematic Reed-Solomon over GF(2^8), polynomial 0x11D, generator 2: parity chunk j of a
 * group of k data chunks is row k+j of V * inverse(top k rows of V), V[r][c] = r^c, times the data
 * chunks.
 */
public class FecEncoder {

    /** The length of the stream header. */
    public static final int HEADER_LENGTH = 19;

    private static final int[] LOG = new int[256];
    private static final int[] EXP = new int[510];

    static {
        int value = 1;
        for (int power = 0; power < 255; power++) {
            EXP[power] = value;
            EXP[power + 255] = value;
            LOG[value] = power;
            value <<= 1;
            if (value >= 256) {
                value ^= 0x11D;
            }
        }
    }

    private static int mul(int a, int b) {
        return (a == 0 || b == 0) ? 0 : EXP[LOG[a] + LOG[b]];
    }

    private static int pow(int a, int n) {
        if (n == 0) {
            return 1;
        }
        return a == 0 ? 0 : EXP[(LOG[a] * n) % 255];
    }

    /**
     * The number of parity chunks for a group of dataCount data chunks at the FEC rate the server
     * sent in its handshake: exactly what the app's decoder allows, Math.ceil(dataCount * rate).
     */
    public static int parityCount(int dataCount, double rate) {
        return (int) Math.ceil(dataCount * rate);
    }

    /**
     * @param data        the group's data chunks, in index order; a chunk shorter than chunkSize
     *                    counts as padded with zeros
     * @param parityCount the number of parity chunks wanted
     * @param chunkSize   the group's chunk size
     * @return parityCount chunks of chunkSize bytes, for chunk indexes data.length and up
     */
    public static byte[][] parity(byte[][] data, int parityCount, int chunkSize) {
        int k = data.length;
        int[][] rows = parityRows(k, parityCount);
        byte[][] parity = new byte[parityCount][chunkSize];
        for (int j = 0; j < parityCount; j++) {
            for (int c = 0; c < k; c++) {
                int coefficient = rows[j][c];
                byte[] chunk = data[c];
                for (int i = 0; i < chunk.length && i < chunkSize; i++) {
                    parity[j][i] ^= (byte) mul(coefficient, chunk[i] & 0xFF);
                }
            }
        }
        return parity;
    }

    /**
     * Splits a frame into groups of at most maxDataChunks data chunks of chunkSize bytes, adds
     * parityCount(k, rate) parity chunks to each group, and returns the datagrams in send order
     * (each group's data chunks, then its parity chunks): the 19-byte little-endian header, then
     * the chunk. The last data chunk is sent short.
     *
     * @param type          1 (VP8) or 2 (H.264)
     * @param sequence      the frame's sequence number
     * @param payload       the frame
     * @param chunkSize     bytes per chunk (at most 32767)
     * @param maxDataChunks data chunks per group, 1..21
     * @param rate          the FEC rate of the handshake
     */
    public static List<byte[]> datagrams(byte type, int sequence, byte[] payload, int chunkSize, int maxDataChunks, double rate) {
        int dataChunks = Math.max(1, (payload.length + chunkSize - 1) / chunkSize);
        int groups = (dataChunks + maxDataChunks - 1) / maxDataChunks;
        List<byte[]> out = new ArrayList<>();
        for (int g = 0; g < groups; g++) {
            int first = g * maxDataChunks;
            int k = Math.min(maxDataChunks, dataChunks - first);
            int m = parityCount(k, rate);
            byte[][] data = new byte[k][];
            for (int c = 0; c < k; c++) {
                int from = Math.min(payload.length, (first + c) * chunkSize);
                int to = Math.min(payload.length, from + chunkSize);
                data[c] = new byte[to - from];
                System.arraycopy(payload, from, data[c], 0, to - from);
            }
            byte[][] parity = parity(data, m, chunkSize);
            for (int index = 0; index < k + m; index++) {
                byte[] chunk = index < k ? data[index] : parity[index - k];
                ByteBuffer datagram = ByteBuffer.allocate(HEADER_LENGTH + chunk.length).order(ByteOrder.LITTLE_ENDIAN);
                datagram.put(type).putInt(sequence).putShort((short) 0).putShort((short) index).putShort((short) chunkSize)
                        .put((byte) groups).put((byte) g).put((byte) m).putInt(payload.length).put((byte) (k + m))
                        .put(chunk);
                out.add(datagram.array());
            }
        }
        return out;
    }

    /** Rows k..k+parityCount-1 of V * inverse(top k x k of V). */
    private static int[][] parityRows(int k, int parityCount) {
        int[][] top = new int[k][k];
        for (int r = 0; r < k; r++) {
            for (int c = 0; c < k; c++) {
                top[r][c] = pow(r, c);
            }
        }
        int[][] inverse = invert(top);
        int[][] rows = new int[parityCount][k];
        for (int j = 0; j < parityCount; j++) {
            for (int c = 0; c < k; c++) {
                int value = 0;
                for (int i = 0; i < k; i++) {
                    value ^= mul(pow(k + j, i), inverse[i][c]);
                }
                rows[j][c] = value;
            }
        }
        return rows;
    }

    private static int[][] invert(int[][] square) {
        int size = square.length;
        int[][] work = new int[size][2 * size];
        for (int r = 0; r < size; r++) {
            System.arraycopy(square[r], 0, work[r], 0, size);
            work[r][size + r] = 1;
        }
        for (int col = 0; col < size; col++) {
            int pivot = col;
            while (work[pivot][col] == 0) {
                pivot++;
            }
            int[] swap = work[pivot];
            work[pivot] = work[col];
            work[col] = swap;
            int inv = EXP[255 - LOG[work[col][col]]];
            for (int c = 0; c < 2 * size; c++) {
                work[col][c] = mul(work[col][c], inv);
            }
            for (int r = 0; r < size; r++) {
                if (r != col && work[r][col] != 0) {
                    int factor = work[r][col];
                    for (int c = 0; c < 2 * size; c++) {
                        work[r][c] ^= mul(factor, work[col][c]);
                    }
                }
            }
        }
        int[][] inverse = new int[size][size];
        for (int r = 0; r < size; r++) {
            System.arraycopy(work[r], size, inverse[r], 0, size);
        }
        return inverse;
    }
}
