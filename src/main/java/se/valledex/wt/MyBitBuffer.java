/*
 * Packs integers of any width up to 64 bits into a fixed byte array, most significant bit first,
 * and advances a bit offset across byte boundaries. Writes OR bits into place, so they rely on
 * zeroed bytes from construction or reset. align skips to the next byte, and getUsedBytes counts
 * partly filled bytes.
 */
package se.valledex.wt;

import java.util.Arrays;

/* A helper class for writing bit fields into a byte buffer. */
class MyBitBuffer {
    private final byte[] buf;
    private int offset;

    public MyBitBuffer(int size) {
        buf = new byte[size];
        offset = 0;
    }

    public byte[] getBuffer() {
        return buf;
    }

    public int getUsedBytes() {
        return (offset + 7) >> 3;
    }

    public void align() {
        offset = (offset + 7) & (~7);
    }

    public void reset() {
        Arrays.fill(buf,(byte)0);
        offset = 0;
    }

    public void sput(long d, int bits) {
        // Offset binary: adds half the range, so sput(-3, 4) stores 5 as 0101.
        uput(d + (1L << (bits - 1)), bits);
    }

    public void uput(long v, int bits) {
        if (bits < 64) {
            v = v & ((1L << bits) - 1);
        }
        int b = 8 - (offset & 7);// free bits left in current byte to write to
        while (bits > b) {
            int ba = offset >> 3;
            buf[ba] = (byte) (buf[ba] | (((v >>> (bits - b)) & 0xFF)));
            offset += b;
            bits -= b;
            b = 8;
        }
        int ba = offset >> 3;
        buf[ba] = (byte) (buf[ba] | (((v & ((1 << bits) - 1)) << (b - bits))));
        offset += bits;
    }
}
