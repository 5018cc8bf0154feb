package com.bellarex.psjoy.crypto2;

import com.bellarex.psjoy.crypto.CryptoTables;

/**
 * For output row b and each i in [offset, offset+len), outputs[b][i] is the XOR over input rows r of
 * table[indexes[b][r]][inputs[r][i]].
 */
public class TableBlockTransform extends AbstractBlockTransform {
    @Override
    public void transform(final byte[][] indexes, final byte[][] inputs, final int rows, final byte[][] outputs, final int batch, final int offset, final int len) {
        final byte[][] multiplicationTable = CryptoTables.multiplicationTable;

        // first input row initializes the outputs, later rows are XORed in
        final byte[] firstRow = inputs[0];
        for(int batchIdx = 0; batchIdx < batch; batchIdx++) {
            final byte[] output = outputs[batchIdx];
            // Masking with 0xFF maps the signed byte to 0..255, so byte -1 picks table row 255.
            final int index = indexes[batchIdx][0] & 0xFF;
            final byte[] products = multiplicationTable[index];

            // Runs i from offset+len-1 down to offset; len 0 leaves outputs unchanged.
            for(int i = len + offset; --i >= offset; ) {
                output[i] = products[firstRow[i] & 0xFF];
            }
        }

        for(int rowIdx = 1; rowIdx < rows; rowIdx++) {
            final byte[] input = inputs[rowIdx];

            for(int batchIdx = 0; batchIdx < batch; batchIdx++) {
                final byte[] output = outputs[batchIdx];
                final int index = indexes[batchIdx][rowIdx] & 0xFF;
                final byte[] products = multiplicationTable[index];

                for(int i = len + offset; --i >= offset; ) {
                    output[i] = (byte) (products[input[i] & 0xFF] ^ output[i]);
                }
            }
        }
    }
}
