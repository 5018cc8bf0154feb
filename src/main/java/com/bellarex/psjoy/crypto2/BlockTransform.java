package com.bellarex.psjoy.crypto2;

/**
 * Represents a 1 dimensional array transformation
 *
 */
public interface BlockTransform {
    /**
     * @param indexes
     *            (Input) rows of indexes for the transform table
     * @param inputs
     *            (Input) array of rows to apply the transform
     * @param rows
     *            (Input) number of input rows
     * @param outputs
     *            (Output) array of rows for the results
     * @param batch
     *            (Input) number of output rows
     * @param offset
     *            (Input) offset to operate on
     * @param len
     *            (Input) number of array elements to transform
     */
    public void transform(byte[][] indexes, byte[][] inputs, int rows, byte[][] outputs, int batch, int offset, int len);
}
