/*
 * Fills the exp and log tables once, when the class loads, by walking the powers of 2, then fills
 * the full product table from them; multiply, inverse and power look their results up through exp
 * and log. The static block's order matters, since the product table is filled by multiply, which
 * reads the tables filled just before it.
 */
package com.bellarex.psjoy.crypto;

/**
 * Arithmetic tables of the Galois field GF(2^8) built on the polynomial x^8+x^4+x^3+x^2+1 (0x11D)
 * with generator 2, the field of the stream's forward error correction. All tables are computed
 * when the class loads.
 */
public class CryptoTables {

    /**
     * The field polynomial, with its x^8 term.
     */
    public static final int FIELD_POLYNOMIAL = 0x11D;

    /**
     * logTable[a] is the power of 2 that gives a, for a in 1..255 (logTable[0] is unused).
     */
    public static final int[] logTable = new int[256];

    /**
     * expTable[i] is 2 to the power i. It holds 510 entries, so the sum of two logs needs no
     * reduction.
     */
    public static final byte[] expTable = new byte[510];

    /**
     * multiplicationTable[a][b] is the product a * b in the field, for bytes read as 0..255.
     */
    public static final byte[][] multiplicationTable = new byte[256][256];

    static {
        int value = 1;
        for (int power = 0; power < 255; power++) {
            expTable[power] = (byte) value;
            expTable[power + 255] = (byte) value;
            logTable[value] = power;
            value <<= 1;
            // A shift past 8 bits is reduced by the polynomial: 2^7 = 128 shifts to 256, and 256
            // XOR 0x11D gives 0x1D, so 2^8 = 29.
            if (value >= 256) {
                value ^= FIELD_POLYNOMIAL;
            }
        }

        for (int a = 0; a < 256; a++) {
            for (int b = 0; b < 256; b++) {
                multiplicationTable[a][b] = multiply(a, b);
            }
        }
    }

    /**
     * @return the product a * b, for a and b in 0..255
     */
    public static byte multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        // Logs are at most 254, so the index is at most 508 and fits the 510 entries.
        return expTable[logTable[a] + logTable[b]];
    }

    /**
     * @return the inverse of a, for a in 1..255
     */
    public static byte inverse(int a) {
        if (a == 0) {
            throw new ArithmeticException("0 has no inverse");
        }
        // Since 2^255 = 1, 2^(255 - log a) is a's inverse; for a = 1 the index is 255, whose entry
        // repeats 2^0 = 1.
        return expTable[255 - logTable[a]];
    }

    /**
     * @return a to the power n, where 0 to the power 0 is 1
     */
    public static byte power(int a, int n) {
        if (n == 0) {
            return 1;
        }
        if (a == 0) {
            return 0;
        }
        // Exponents repeat every 255, so the product of log and n is taken mod 255; power(2, 8)
        // reads expTable[8], which is 29.
        return expTable[(logTable[a] * n) % 255];
    }
}
