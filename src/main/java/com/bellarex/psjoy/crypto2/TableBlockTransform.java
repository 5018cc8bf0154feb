package com.bellarex.psjoy.crypto2;

import com.bellarex.psjoy.crypto.CryptoTables;

/**
 * For output row b and each i in [offset, offset+range), out[b][i] is the XOR over input rows r of
 * table[indexes[b][r]][inputs[r][i]].
 */
public class TableBlockTransform extends AbstractBlockTransform {
    @Override
    public void transform(final byte[][] ca_indexes, final byte[][] ca_block, final int rows, final byte[][] ca_obroot, final int batch, final int offset, final int range) {
        final byte[][] t_aes_shared_tables = CryptoTables.multiplicationTable;

        // first input row initializes the outputs, later rows are XORed in
        final byte[] ba_lastRow = ca_block[0];
        for(int batchIdx = 0; batchIdx < batch; batchIdx++) {
            final byte[] ba_obroot = ca_obroot[batchIdx];
            // Masking with 0xFF maps the signed byte to 0..255, so byte -1 picks table row 255.
            final int index = ca_indexes[batchIdx][0] & 0xFF;
            final byte[] ba_cryptoTable = t_aes_shared_tables[index];

            // Runs i from offset+range-1 down to offset; range 0 leaves outputs unchanged.
            for(int i = range + offset; --i >= offset; ) {
                final int l_currentByte = ba_lastRow[i] & 0xFF;
                ba_obroot[i] = ba_cryptoTable[l_currentByte];
            }
        }

        for(int rowIdx = 1; rowIdx < rows; rowIdx++) {
            final byte[] ba_row = ca_block[rowIdx];

            for(int batchIdx = 0; batchIdx < batch; batchIdx++) {
                final byte[] ba_obroot = ca_obroot[batchIdx];
                final int index = ca_indexes[batchIdx][rowIdx] & 0xFF;
                final byte[] ba_cryptoTable = t_aes_shared_tables[index];

                for(int i = range + offset; --i >= offset; ) {
                    final int l_currentByte = ba_row[i] & 0xFF;
                    ba_obroot[i] = (byte) ((ba_cryptoTable[l_currentByte]) ^ ba_obroot[i]);
                }
            }
        }
    }
}
