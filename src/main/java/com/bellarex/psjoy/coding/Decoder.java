/*
 * Recovers the missing data chunks of one error-correction group. create sizes the code from a
 * data count and a rate, and the constructor builds the whole encoding matrix once. decode takes
 * the matrix rows of the first dataCount chunks that arrived, inverts that square, and uses the
 * inverse rows of the missing data positions to recompute those chunks from the received ones. The
 * result is written straight into the caller's arrays through the block transform. An instance
 * keeps only its matrix and transform, so one decoder serves every group of the same shape.
 */
package com.bellarex.psjoy.coding;

import com.bellarex.psjoy.crypto.CryptoTables;
import com.bellarex.psjoy.crypto2.BlockTransform;
import com.bellarex.psjoy.crypto2.TableBlockTransform;

/**
 * Rebuilds lost data chunks of a forward error correction group: a systematic Reed-Solomon code
 * over GF(2^8) (see {@link CryptoTables}). A group holds dataCount data chunks followed by its parity
 * chunks; row r of the code's matrix is row r of the Vandermonde matrix (r^c) times the inverse of
 * its top square, so the data chunks are sent as they are and any dataCount chunks of the group
 * give back the data.
 */
public class Decoder {

    private final int dataCount;
    /**
     * Row i tells how chunk i is formed from the data chunks; decode indexes it by chunk position.
     */
    private final byte[][] matrix;
    private final BlockTransform transform = new TableBlockTransform();

    private Decoder(int dataCount, int parityCount) {
        this.dataCount = dataCount;
        this.matrix = buildMatrix(dataCount, dataCount + parityCount);
    }

    /**
     * @param dataCount the number of data chunks in a group
     * @param factor    the FEC rate the server gave in its handshake; a group of dataCount data
     *                  chunks carries at most ceil(dataCount * factor) parity chunks
     * @return a decoder for groups of dataCount data chunks
     */
    public static Decoder create(int dataCount, double factor) {
        // Example: 10 data chunks at factor 0.5 give ceil(5.0) = 5 parity chunks, so 15 rows;
        // factor 0.25 gives ceil(2.5) = 3.
        return new Decoder(dataCount, (int) Math.ceil(dataCount * factor));
    }

    /**
     * Rebuilds the missing data chunks in place, from the first dataCount chunks present. Missing
     * parity chunks are left as they are.
     *
     * @param chunks  the group's chunks, data first, each at least offset + size bytes
     * @param present which chunks were received
     * @param offset  the first byte to rebuild
     * @param size    the number of bytes to rebuild
     * @throws IllegalArgumentException if fewer than dataCount chunks are present, or the group
     *                                  has more chunks than this code
     */
    public void decode(byte[][] chunks, boolean[] present, int offset, int size) {
        // A shorter group is accepted, and only the rows for its positions are used; present must
        // have at least chunks.length entries.
        if (chunks.length > this.matrix.length) {
            throw new IllegalArgumentException("more chunks than the code has: " + chunks.length);
        }

        int presentCount = 0;
        for (int i = 0; i < chunks.length; i++) {
            if (present[i]) {
                presentCount++;
            }
        }
        if (presentCount < this.dataCount) {
            throw new IllegalArgumentException("too few chunks to decode: " + presentCount);
        }

        int missingCount = 0;
        // Only data positions count as missing, since a lost parity chunk needs no rebuilding.
        for (int i = 0; i < this.dataCount; i++) {
            if (!present[i]) {
                missingCount++;
            }
        }
        // Returns without work when all the data arrived, even if some parity chunks were lost.
        if (missingCount == 0) {
            return;
        }

        // the rows of the chunks we have, and the inverse that maps them back to the data
        byte[][] rows = new byte[this.dataCount][];
        byte[][] inputs = new byte[this.dataCount][];
        int row = 0;
        // Takes the first dataCount present chunks in position order, and any further present
        // chunks are ignored. Example: with dataCount 3 and chunk 1 lost, it takes chunks 0, 2 and
        // 3.
        for (int i = 0; i < chunks.length && row < this.dataCount; i++) {
            if (present[i]) {
                rows[row] = this.matrix[i];
                inputs[row] = chunks[i];
                row++;
            }
        }
        byte[][] inverse = invert(rows);

        byte[][] missingRows = new byte[missingCount][];
        byte[][] outputs = new byte[missingCount][];
        int missing = 0;
        for (int i = 0; i < this.dataCount; i++) {
            if (!present[i]) {
                // Row i of the inverse expresses data chunk i through the chosen inputs; in the
                // example above, inverse row 1 rebuilds chunk 1 from chunks 0, 2 and 3.
                missingRows[missing] = inverse[i];
                outputs[missing] = chunks[i];
                missing++;
            }
        }

        // The outputs are the caller's own arrays for the missing positions, so the rebuilt bytes
        // land directly in chunks.
        this.transform.transform(missingRows, inputs, this.dataCount, outputs, missingCount, offset, size);
    }

    /**
     * @return the totalCount x dataCount matrix whose top square is the identity
     */
    private static byte[][] buildMatrix(int dataCount, int totalCount) {
        byte[][] vandermonde = new byte[totalCount][dataCount];
        for (int r = 0; r < totalCount; r++) {
            for (int c = 0; c < dataCount; c++) {
                vandermonde[r][c] = CryptoTables.power(r, c);
            }
        }

        byte[][] top = new byte[dataCount][];
        System.arraycopy(vandermonde, 0, top, 0, dataCount);
        // Multiplying every row by the inverse of the top square turns the top dataCount rows into
        // the identity, which is what lets the data chunks go out unchanged.
        return multiply(vandermonde, invert(top));
    }

    private static byte[][] multiply(byte[][] left, byte[][] right) {
        // Matrix product over GF(2^8): addition is XOR and each product comes from the
        // multiplication table; right.length must equal the length of each left row.
        byte[][] result = new byte[left.length][right[0].length];
        for (int r = 0; r < left.length; r++) {
            for (int c = 0; c < right[0].length; c++) {
                byte value = 0;
                for (int i = 0; i < right.length; i++) {
                    value ^= CryptoTables.multiplicationTable[left[r][i] & 0xFF][right[i][c] & 0xFF];
                }
                result[r][c] = value;
            }
        }
        return result;
    }

    /**
     * Gauss-Jordan elimination over GF(2^8); the square matrix given is left unchanged.
     */
    private static byte[][] invert(byte[][] square) {
        int size = square.length;
        // The work matrix is the square with an identity appended on its right; row operations
        // turn the left half into the identity and leave the inverse in the right half.
        byte[][] work = new byte[size][2 * size];
        for (int r = 0; r < size; r++) {
            System.arraycopy(square[r], 0, work[r], 0, size);
            work[r][size + r] = 1;
        }

        for (int col = 0; col < size; col++) {
            int pivot = col;
            // Finds the first row at or below col that has a nonzero entry in this column; if
            // there is none, no pivot exists and the matrix has no inverse.
            while (pivot < size && work[pivot][col] == 0) {
                pivot++;
            }
            if (pivot == size) {
                throw new IllegalArgumentException("matrix is singular");
            }
            byte[] swap = work[pivot];
            work[pivot] = work[col];
            work[col] = swap;

            // Multiplying the row by the pivot's inverse makes the pivot 1, and the table row for
            // that inverse gives each byte's product directly.
            byte[] scale = CryptoTables.multiplicationTable[CryptoTables.inverse(work[col][col] & 0xFF) & 0xFF];
            for (int c = 0; c < 2 * size; c++) {
                work[col][c] = scale[work[col][c] & 0xFF];
            }

            for (int r = 0; r < size; r++) {
                // Adding, by XOR, factor times the pivot row clears column col in every other row.
                if (r != col && work[r][col] != 0) {
                    byte[] factor = CryptoTables.multiplicationTable[work[r][col] & 0xFF];
                    for (int c = 0; c < 2 * size; c++) {
                        work[r][c] ^= factor[work[col][c] & 0xFF];
                    }
                }
            }
        }

        byte[][] inverse = new byte[size][size];
        for (int r = 0; r < size; r++) {
            // Only the right half is copied out, so the caller's square is never touched.
            System.arraycopy(work[r], size, inverse[r], 0, size);
        }
        return inverse;
    }
}
