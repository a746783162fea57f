/*
 * Decodes a Huffman-coded byte stream, one output byte per read call. Raw bytes from the wrapped
 * stream are buffered, and a 32-bit window is taken at the current bit position. Code lengths are
 * tried from 3 upward, with a binary search of each length's sorted code list for the window's
 * leading bits. A match's index picks the output byte from the parallel byte table at the same
 * length, and the bit position moves past the code. Both tables must stay index-aligned per
 * length, and each int row must stay ascending for the search to work.
 */
package com.dorvovik.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Huffman InputStream in order to decompress loaded data
 */
public class HuffmanInputStream extends InputStream {

    /**
     * Static decode table
     */
    public static final int[][] SORTED_HUFFMAN_2D_TABLE_1 = {
        {}, {}, {},
        {10, 11},
        {16, 19, 28},
        {35, 36, 48, 50, 51, 53, 55, 60, 61, 63},
        {75, 104, 116, 119},
        {136, 149, 197, 211, 216, 217, 234, 235, 237, 248, 251},
        {274, 276, 278, 279, 297, 393, 398, 420, 437, 438, 439, 473, 499,
         501},
        {554, 592, 784, 795, 843, 872, 996},
        {1100, 1102, 1111, 1570, 1584, 1585, 1587, 1597, 1599, 1685, 1888, 1889, 1994, 2001},
        {2202, 2203, 2206, 2207, 2220, 2372, 2374, 3142, 3143, 3172, 3173, 3176, 3177, 3178,
         3192, 3193, 3196, 3197, 3369, 3492, 3494, 3495, 3781, 3783, 3990, 3991, 4005, 4006,
         4007},
        {4443, 4746, 4747, 4751, 6359, 6987, 7564, 7565, 8000, 8001, 8002, 8003, 8008, 8009},
        {8885, 9500, 12717, 13472, 13473, 13973, 15121, 15122},
        {17768, 17769, 19003, 25432, 27944, 27945, 30240},
        {38004, 50866, 50867, 53899, 60482, 60492, 60493, 60494},
        {107792, 120990, 120991},
        {152020, 152021, 152022, 152023},
        {431178, 483871},        
        {862344, 862345, 862346, 862347, 862348, 862349, 862350, 862351,
         862352, 862353, 862354, 862355, 862358, 862359, 862360, 862361,
         862362, 862363, 862364, 862365, 862366, 862367, 862368, 862369,
         862370, 862371, 862372, 862373, 862374, 862375, 862376, 862377,
         862378, 862379, 862380, 862381, 862382, 862383, 862400, 862401,
         862402, 862403, 862404, 862405, 862406, 862407, 862408, 862409,
         862410, 862411, 862412, 862413, 862414, 862415, 862416, 862417,
         862418, 862419, 862420, 862421, 862422, 862423, 862424, 862425,
         862426, 862427, 862428, 862429, 862430, 862431, 862432, 862433,
         862434, 862435, 862436, 862437, 862438, 862439, 862440, 862441,
         862442, 862443, 862444, 862445, 862446, 862447, 862448, 862449,
         862450, 862451, 862452, 862453, 862454, 862455, 862456, 862457,
         862458, 862459, 862460, 862461, 862462, 862463, 967728, 967729,
         967730, 967731, 967732, 967733, 967734, 967735, 967736, 967737,
         967738, 967739, 967740, 967741}
    };

    /**
     * Decoding Table for byte values
     */
    public static final byte[][] SORTED_HUFFMAN_2D_TABLE_1_BYTES = {
        {},
        {},
        {},
        {0, 32},
        {97, 116, 101},
        {108, 117, 100, 109, 104, 114, 115, 105, 111, 110},
        {49, 102, 99, 46},
        {50, 51, -3, 107, 95, 1, 121, 98, 119, 112, 103},
        {55, 10, 84, 56, 48, 57, 6, 54, 2, 53, 118, 52, 25, 44},
        {83, 8, 73, 7, 45, 24, 120},
        {70, 5, 87, 75, 9, 3, 66, 67, 68, 77, 65, 63, 72, 4},
        {38, 47, 29, 16, 33, 12, 17, 20, 76, 21, -28, 74, 79, 82, 71, 78, 13, 69, 113, 19, 122,
         27, 58, 41, 89, 106, 26, 80, 40},
        {90, 37, 31, 22, 14, 30, 39, 23, 18, 86, 11, 28, 34, 15},
        {42, 59, -10, 43, 35, 88, 36, 85},
        {91, 92, 62, 81, 64, 61, 60},
        {124, -93, 127, 93, 125, 94, 123, 96},
        {-15, -84, 126},
        {-23, -19, -59, -65},
        {-4, -27},
        {-82, -87, -72, -71, -89, -90, -91, -92, -2, -1, -6, -5, -112, -12, -124, -125, -111,
         -98, -118, -120, -20, -17, -53, -54, -63, -64, -97, -99, -102, -101, -68, -67, -36, -35,
         -80, -79, -96, -94, -103, -31, -25, -26, -83, -81, -34, -33, -100, -22, -11, -9, -8, -7,
         -24, -21, -66, -88, -78, -77, -70, -95, -116, -117, -61, -62, -113, -114, -74, -73, -85,
         -86, -115, -51, -38, -37, -127, -41, -44, -43, -47, -42, -45, -48, -57, -58, -119, -60,
         -110, -109, -106, -105, -49, -50, -55, -56, -104, -32, -29, -30, -14, -13, -18, -16,
         -126, -128, -76, -75, -122, -123, -69, -121, -40, -39, -52, -46, -108, -107}
    };

    /** The underlying input stream */
    private InputStream inputStream;

    /**
     * Raw encoded bytes; compacted and refilled in place by read, so its length (BUFFER_SIZE) caps
     * each refill.
     */
    private byte[] currentData;
    /**
     * Number of valid bytes at the front of currentData; bytes past it are stale or zero padding.
     */
    private int dataByteCount;
    /**
     * Bit offset of the next code, counted from the start of currentData, most significant bit
     * first.
     */
    private int bitPos;

    /**
     * Creates a decoder reading from the given InputStream
     */
    public HuffmanInputStream(InputStream is) {
        inputStream = is;

        currentData = new byte[BUFFER_SIZE];
        dataByteCount = 0;
        bitPos = 0;
    }
    public static final int BUFFER_SIZE = 128;

    /** Reads and decodes the next Huffman encoded byte */
    @Override
    public int read() throws IOException {
        int byte_pos = (bitPos >> 3);
        int shift = (bitPos & 7);
        // Refill once fewer than five bytes remain from byte_pos, so the four-byte window below
        // never passes valid data unless the stream has ended.
        if ((byte_pos + 4) >= dataByteCount) {
            int orig_byte_count = dataByteCount;
            // Keeps only the unread bytes and moves them to the front. For example, bitPos 1013
            // gives byte_pos 126 and shift 5; with 128 bytes, bytes 126 and 127 become 0 and 1,
            // and bitPos becomes 5.
            dataByteCount -= byte_pos;
            for (int i = 0; i < dataByteCount; ++i) {
                currentData[i] = currentData[orig_byte_count - dataByteCount + i];
            }
            bitPos = shift;

            int r = 0;
            // Reads until four bytes are buffered or the stream reports end with a negative count;
            // a zero-byte read just repeats the loop.
            while (dataByteCount < 4 && r >= 0) {
                r = inputStream.read(currentData, dataByteCount, currentData.length - dataByteCount);
                if (r > 0) {
                    dataByteCount += r;
                }
            }
            // Nothing unread and the stream is exhausted, so this is end of stream.
            if (dataByteCount == 0) {
                return -1;
            }
            // At end of stream the 4-byte window is completed with zero bytes.
            for (int i = dataByteCount; i < 4; ++i) {
                currentData[i] = 0;
            }

            byte_pos = 0;
        }

        int current_bits = ((currentData[byte_pos] & 0xff) << 24) | ((currentData[byte_pos + 1] & 0xff) << 16) | ((currentData[byte_pos + 2] & 0xff) << 8) | (currentData[byte_pos + 3] & 0xff);
        // Drops the bits already consumed from the top of the first byte, then makes room for a
        // marker bit at bit 31.
        current_bits = (current_bits << shift) >> 1;
        // The marker 1 bit lets codes with leading zeros differ from shorter codes when compared
        // as plain ints.
        current_bits |= 0x80000000;

        // no code is shorter than 3 bits
        int level = 3;


        while (true) {
            // the next `level` code bits, prefixed by a marker 1 bit
            final int current_position = current_bits >>> (31 - level);
            final int[] leaf_nodes = SORTED_HUFFMAN_2D_TABLE_1[level];
            int low = 0;
            int high = leaf_nodes.length - 1;
            // Standard binary search over the ascending codes of this length.
            while (low <= high) {
                int mid = (low + high) >>> 1;
                int cmp = leaf_nodes[mid] - current_position;

                if (cmp < 0) {
                    low = mid + 1;
                } else if (cmp > 0) {
                    high = mid - 1;
                } else {
                    // A code reaching past the valid data is only end-of-stream padding.
                    if (bitPos + level > (dataByteCount << 3)) {
                        return -1;
                    }
                    bitPos += level;
                    // Masked so the result is in 0..255, keeping -1 free for end of stream.
                    return SORTED_HUFFMAN_2D_TABLE_1_BYTES[level][mid] & 255;
                }
            }
            // No code of this length matched, so one more bit is tried. A pattern that matches no
            // code by the last row indexes past the table and throws
            // ArrayIndexOutOfBoundsException.
            ++level;
        }
    }
}
