/*
 * Decompresses a complete gzip member held in a byte array and returns the inflated bytes. inflate
 * checks and skips the gzip header, sizes the output from the end of the input, then decodes
 * stored, fixed-Huffman and dynamic-Huffman deflate blocks until one carries the final flag.
 * readBits and decodeSymbol share the static byte position and partial-byte state, so every read
 * advances one common cursor. buildHuffman turns code lengths into an array-encoded tree that
 * decodeSymbol walks, and readCodeLengths unpacks the run-length coded lengths of a dynamic block.
 */
package unnamed;

import java.io.IOException;

public final class GzipInflater {
    /**
     * Extra bits for length symbols 257 onward, indexed by symbol minus 257.
     */
    private static final int[] lengthExtraBits;
    /**
     * Base match length per length symbol, to which its extra bits are added; e.g. symbol 266
     * (index 9) gives 13 plus one extra bit, so 13 or 14.
     */
    private static final int[] lengthBase;
    /**
     * Distance extra bits and bases are indexed by distance symbol; e.g. symbol 6 has base 9 and
     * two extra bits, covering distances 9 to 12.
     */
    private static final int[] distExtraBits;
    private static final int[] distBase;
    /**
     * Order in which a dynamic block lists the three-bit lengths of the 19 code-length symbols.
     */
    private static final int[] codeLengthOrder;
    /**
     * inPos is the next byte to load; bitBuf holds the last loaded byte and bitCount how many of
     * its low bits are already used, with 0 meaning the next read loads a fresh byte.
     */
    private static int inPos;
    private static int bitBuf;
    private static int bitCount;

    static {
        int[] iArr = new int[31];
        iArr[8] = 1;
        iArr[9] = 1;
        iArr[10] = 1;
        iArr[11] = 1;
        iArr[12] = 2;
        iArr[13] = 2;
        iArr[14] = 2;
        iArr[15] = 2;
        iArr[16] = 3;
        iArr[17] = 3;
        iArr[18] = 3;
        iArr[19] = 3;
        iArr[20] = 4;
        iArr[21] = 4;
        iArr[22] = 4;
        iArr[23] = 4;
        iArr[24] = 5;
        iArr[25] = 5;
        iArr[26] = 5;
        iArr[27] = 5;
        iArr[29] = 99;
        iArr[30] = 99;
        lengthExtraBits = iArr;
        int[] iArr2 = new int[31];
        iArr2[0] = 3;
        iArr2[1] = 4;
        iArr2[2] = 5;
        iArr2[3] = 6;
        iArr2[4] = 7;
        iArr2[5] = 8;
        iArr2[6] = 9;
        iArr2[7] = 10;
        iArr2[8] = 11;
        iArr2[9] = 13;
        iArr2[10] = 15;
        iArr2[11] = 17;
        iArr2[12] = 19;
        iArr2[13] = 23;
        iArr2[14] = 27;
        iArr2[15] = 31;
        iArr2[16] = 35;
        iArr2[17] = 43;
        iArr2[18] = 51;
        iArr2[19] = 59;
        iArr2[20] = 67;
        iArr2[21] = 83;
        iArr2[22] = 99;
        iArr2[23] = 115;
        iArr2[24] = 131;
        iArr2[25] = 163;
        iArr2[26] = 195;
        iArr2[27] = 227;
        iArr2[28] = 258;
        lengthBase = iArr2;
        int[] iArr3 = new int[30];
        iArr3[4] = 1;
        iArr3[5] = 1;
        iArr3[6] = 2;
        iArr3[7] = 2;
        iArr3[8] = 3;
        iArr3[9] = 3;
        iArr3[10] = 4;
        iArr3[11] = 4;
        iArr3[12] = 5;
        iArr3[13] = 5;
        iArr3[14] = 6;
        iArr3[15] = 6;
        iArr3[16] = 7;
        iArr3[17] = 7;
        iArr3[18] = 8;
        iArr3[19] = 8;
        iArr3[20] = 9;
        iArr3[21] = 9;
        iArr3[22] = 10;
        iArr3[23] = 10;
        iArr3[24] = 11;
        iArr3[25] = 11;
        iArr3[26] = 12;
        iArr3[27] = 12;
        iArr3[28] = 13;
        iArr3[29] = 13;
        distExtraBits = iArr3;
        distBase = new int[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
        int[] iArr4 = new int[19];
        iArr4[0] = 16;
        iArr4[1] = 17;
        iArr4[2] = 18;
        iArr4[4] = 8;
        iArr4[5] = 7;
        iArr4[6] = 9;
        iArr4[7] = 6;
        iArr4[8] = 10;
        iArr4[9] = 5;
        iArr4[10] = 11;
        iArr4[11] = 4;
        iArr4[12] = 12;
        iArr4[13] = 3;
        iArr4[14] = 13;
        iArr4[15] = 2;
        iArr4[16] = 14;
        iArr4[17] = 1;
        iArr4[18] = 15;
        codeLengthOrder = iArr4;
    }

    public static synchronized byte[] inflate(byte[] data) throws IOException {
        // The bit reader state is static, so calls are taken one at a time.
        bitCount = 0;
        bitBuf = 0;
        inPos = 0;
        // Two bytes read little-endian must be 0x1f, 0x8b, followed by compression method 8
        // (deflate).
        if (readBits(data, 16) != 35615 || readBits(data, 8) != 8) {
            throw new IOException("Invalid GZIP format");
        }
        // Flag bits: 4 marks an extra field with a two-byte length, 8 a zero-terminated file name,
        // 16 a zero-terminated comment and 2 a two-byte header CRC, skipped in that order.
        int flags = readBits(data, 8);
        // Skips the four-byte modification time and the two one-byte fields after it.
        inPos += 6;
        if ((flags & 4) != 0) {
            int extraLen = readBits(data, 16);
            inPos += extraLen;
        }
        if ((flags & 8) != 0) {
            // Steps past every byte up to and including the terminating zero.
            do {
                int at = inPos;
                inPos = at + 1;
            } while (data[inPos - 1] != 0);
        }
        if ((flags & 16) != 0) {
            do {
                int at = inPos;
                inPos = at + 1;
            } while (data[inPos - 1] != 0);
        }
        if ((flags & 2) != 0) {
            inPos += 2;
        }
        int dataStart = inPos;
        // the uncompressed size is stored in the last four bytes
        inPos = data.length - 4;
        // Two little-endian 16-bit halves combine into the size, which fixes the output length
        // before any block is decoded.
        byte[] result = new byte[readBits(data, 16) | (readBits(data, 16) << 16)];
        int outPos = 0;
        inPos = dataStart;
        int bfinal;
        do {
            // Each block starts with a one-bit final flag and a two-bit type: 0 stored, 1 fixed
            // Huffman, 2 dynamic Huffman.
            bfinal = readBits(data, 1);
            int btype = readBits(data, 2);
            if (btype == 0) {
                // Dropping the leftover bits of the current byte aligns to a byte boundary, so the
                // next read starts on the stored length.
                bitCount = 0;
                int storedLen = readBits(data, 16);
                // The one's complement copy of the length is read only to step past it.
                readBits(data, 16);
                // After two whole 16-bit reads bitCount is back to 0, so inPos points exactly at
                // the first raw byte.
                System.arraycopy(data, inPos, result, outPos, storedLen);
                inPos += storedLen;
                outPos += storedLen;
            } else {
                int[] litTree;
                int[] distTree;
                if (btype == 2) {
                    // Counts are stored minus their minimums: 257 to 288 literal/length codes, 1
                    // to 32 distance codes and 4 to 19 code-length codes.
                    int hlit = 257 + readBits(data, 5);
                    int hdist = 1 + readBits(data, 5);
                    int hclen = 4 + readBits(data, 4);
                    byte[] codeLengths = new byte[19];
                    // Code-length symbols not listed keep length 0 and get no code.
                    for (int i = 0; i < hclen; i++) {
                        codeLengths[codeLengthOrder[i]] = (byte) readBits(data, 3);
                    }
                    int[] codeTree = buildHuffman(codeLengths, 18);
                    // The literal/length and distance code lengths are one sequence, and a repeat
                    // may run across the boundary between them.
                    byte[] lengths = readCodeLengths(data, codeTree, hlit + hdist);
                    byte[] litLens = new byte[hlit];
                    byte[] distLens = new byte[hdist];
                    System.arraycopy(lengths, 0, litLens, 0, hlit);
                    System.arraycopy(lengths, hlit, distLens, 0, hdist);
                    // maxSymbol is the last index, so every listed length is placed in its tree.
                    litTree = buildHuffman(litLens, hlit - 1);
                    distTree = buildHuffman(distLens, hdist - 1);
                } else {
                    // Fixed code lengths of the deflate format: 8 bits for 0-143, 9 for 144-255, 7
                    // for 256-279, 8 for 280-287, and 5 bits for all 32 distance symbols.
                    byte[] litLens = new byte[288];
                    for (int i = 0; i < 144; i++) {
                        litLens[i] = 8;
                    }
                    for (int i = 144; i < 256; i++) {
                        litLens[i] = 9;
                    }
                    for (int i = 256; i < 280; i++) {
                        litLens[i] = 7;
                    }
                    for (int i = 280; i < 288; i++) {
                        litLens[i] = 8;
                    }
                    litTree = buildHuffman(litLens, 287);
                    byte[] distLens = new byte[32];
                    for (int i = 0; i < distLens.length; i++) {
                        distLens[i] = 5;
                    }
                    distTree = buildHuffman(distLens, 31);
                }
                while (true) {
                    int sym = decodeSymbol(data, litTree);
                    // Symbol 256 ends the block; values below it are literal bytes and values
                    // above it start a match.
                    if (sym == 256) {
                        break;
                    }
                    if (sym > 256) {
                        int sym2 = sym - 257;
                        int len = lengthBase[sym2];
                        int extra = lengthExtraBits[sym2];
                        if (extra > 0) {
                            len += readBits(data, extra);
                        }
                        int distSym = decodeSymbol(data, distTree);
                        int dist = distBase[distSym];
                        int extraD = distExtraBits[distSym];
                        if (extraD > 0) {
                            dist += readBits(data, extraD);
                        }
                        // A single overlapping System.arraycopy copies as if through a temporary
                        // buffer and would not repeat the pattern, so the copy runs in
                        // non-overlapping chunks from a fixed src, each twice as long. With output
                        // "a", dist 1, len 5: copy 1 ("aa", len 4, dist 2), copy 2 ("aaaa", len 2,
                        // dist 4), then the last copy of 2 ends with five new bytes.
                        int src = outPos - dist;
                        while (dist < len) {
                            System.arraycopy(result, src, result, outPos, dist);
                            outPos += dist;
                            len -= dist;
                            dist <<= 1;
                        }
                        System.arraycopy(result, src, result, outPos, len);
                        outPos += len;
                    } else {
                        int at = outPos;
                        outPos++;
                        result[at] = (byte) sym;
                    }
                }
            }
        } while (bfinal == 0);
        return result;
    }

    /**
     * Reads count bits least-significant first across byte boundaries. With bitCount 5 and count
     * 6, the three unused bits come from bitBuf >> 5, one more byte is shifted in at bit 3,
     * bitCount becomes 3 and the low six bits are returned.
     */
    private static int readBits(byte[] data, int count) {
        int val;
        if (bitCount != 0) {
            val = bitBuf >> bitCount;
        } else {
            int at = inPos;
            inPos = at + 1;
            bitBuf = data[at] & 255;
            val = bitBuf;
        }
        for (int shift = 8 - bitCount; shift < count; shift += 8) {
            int at = inPos;
            inPos = at + 1;
            bitBuf = data[at] & 255;
            val |= bitBuf << shift;
        }
        // Masking with 7 leaves 0 when a read ends exactly on a byte boundary, which makes the
        // next read load a new byte.
        bitCount = (bitCount + count) & 7;
        return val & ((1 << count) - 1);
    }

    // Leaves carry the sign bit; inner nodes hold the 0-branch in the high half and the 1-branch in the low half.
    private static int decodeSymbol(byte[] data, int[] tree) {
        // Starts at the root in slot 0 and follows one input bit per step, taking bits low-order
        // first from the current byte; Huffman codes are packed from their most significant bit,
        // the order in which buildHuffman inserts them.
        int node = tree[0];
        while (true) {
            int val = node;
            if (val < 0) {
                return val & 65535;
            }
            if (bitCount == 0) {
                int at = inPos;
                inPos = at + 1;
                bitBuf = data[at] & 255;
            }
            node = (bitBuf & (1 << bitCount)) == 0 ? tree[val >> 16] : tree[val & 65535];
            bitCount = (bitCount + 1) & 7;
        }
    }

    /**
     * Symbols 0-15 are lengths themselves, 16 repeats the previous length 3-6 times, 17 writes
     * 3-10 zeros and 18 writes 11-138 zeros; e.g. 16 with extra bits 1 repeats the previous length
     * four times.
     */
    private static byte[] readCodeLengths(byte[] data, int[] tree, int count) {
        byte[] lengths = new byte[count];
        int num = 0;
        int prev = 0;
        while (num < count) {
            int sym = decodeSymbol(data, tree);
            int len = sym;
            if (sym >= 16) {
                int rep = 0;
                if (len == 16) {
                    rep = 3 + readBits(data, 2);
                    len = prev;
                } else if (len == 17) {
                    rep = 3 + readBits(data, 3);
                    len = 0;
                } else {
                    rep = 11 + readBits(data, 7);
                    len = 0;
                }
                while (true) {
                    int left = rep;
                    rep--;
                    if (left <= 0) {
                        break;
                    }
                    int at = num;
                    num++;
                    lengths[at] = (byte) len;
                }
            } else {
                int at = num;
                num++;
                lengths[at] = (byte) len;
            }
            // prev becomes the value just written, so a 16 after a 17 or 18 run repeats zero.
            prev = len;
        }
        return lengths;
    }

    /**
     * Builds the canonical Huffman tree for symbols 0 through maxSymbol from their code lengths.
     */
    private static int[] buildHuffman(byte[] lengths, int maxSymbol) {
        int[] blCount = new int[17];
        for (int i = 0; i < lengths.length; i++) {
            blCount[lengths[i]] = blCount[lengths[i]] + 1;
        }
        // Zero-length symbols get no code, so their count must not push back the first codes of
        // the other lengths.
        blCount[0] = 0;
        int code = 0;
        int[] nextCode = new int[17];
        // Codes of each length follow those of the previous length, doubled: lengths {2,1,3,3}
        // give counts 1,1,2, so symbol 1 gets 0, symbol 0 gets 10, symbols 2 and 3 get 110 and
        // 111.
        for (int bits = 1; bits <= 16; bits++) {
            code = (code + blCount[bits - 1]) << 1;
            nextCode[bits] = code;
        }
        int[] tree = new int[16 + (maxSymbol << 1)];
        // Slot 0 is the root and never a child, so a child index of 0 in either half means that
        // branch does not exist yet.
        int nodeCount = 1;
        for (int sym = 0; sym <= maxSymbol; sym++) {
            int len = lengths[sym];
            if (len != 0) {
                int c = nextCode[len];
                nextCode[len] = c + 1;
                int node = 0;
                // Walks the code from its most significant bit, creating inner nodes where
                // missing.
                for (int bit = len - 1; bit >= 0; bit--) {
                    if ((c & (1 << bit)) == 0) {
                        int next = tree[node] >> 16;
                        if (next == 0) {
                            tree[node] = tree[node] | (nodeCount << 16);
                            next = nodeCount;
                            nodeCount++;
                        }
                        node = next;
                    } else {
                        int next2 = tree[node] & 65535;
                        if (next2 == 0) {
                            tree[node] = tree[node] | nodeCount;
                            next2 = nodeCount;
                            nodeCount++;
                        }
                        node = next2;
                    }
                }
                tree[node] = Integer.MIN_VALUE | sym;
            }
        }
        return tree;
    }
}
