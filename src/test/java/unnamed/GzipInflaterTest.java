/*
 * Checks GzipInflater.inflate against java.util.zip on three inputs: streams GZIPOutputStream
 * writes, a hand-built dynamic block that GZIPInputStream also accepts, and two threads inflating
 * at once. The hand-built case lays out deflate fields with Bits, then wraps them in a minimal
 * gzip header and the CRC-32 and length trailer.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class GzipInflaterTest {
    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out);
        gz.write(data);
        gz.close();
        return out.toByteArray();
    }

    private static byte[] text() {
        byte[] text = new byte[5000];
        // i * 7 % 15 visits all 15 characters in scrambled order because 7 and 15 share no factor,
        // so the text repeats every 15 bytes and gives back references.
        for (int i = 0; i < text.length; i++) text[i] = (byte) "map tiles 0123 "
                .charAt(i * 7 % 15);
        return text;
    }

    @Test
    public void inflatesWhatJavaUtilZipWrites() throws Exception {
        // repetitive text takes the compressed block forms, random bytes the stored form
        byte[] text = text();
        byte[] noise = new byte[3000];
        new Random(1).nextBytes(noise);
        assertArrayEquals(text, GzipInflater.inflate(gzip(text)));
        assertArrayEquals(noise, GzipInflater.inflate(gzip(noise)));
        // Empty input must come back as an empty array, not null.
        assertArrayEquals(new byte[0], GzipInflater.inflate(gzip(new byte[0])));
    }

    /** Deflate's bit order: fields go in from their lowest bit, Huffman codes from their highest. */
    private static final class Bits {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int acc, count;

        Bits put(int value, int n) {
            for (int i = 0; i < n; i++) bit(value >> i & 1);
            return this;
        }

        Bits code(int code, int n) {
            for (int i = n - 1; i >= 0; i--) bit(code >> i & 1);
            return this;
        }

        void bit(int b) {
            // Each byte fills from its lowest bit, and it is written after every eighth bit, so a
            // partial last byte stays in acc until it is padded.
            acc |= b << count;
            if (++count == 8) {
                bytes.write(acc);
                acc = 0;
                count = 0;
            }
        }
    }

    @Test
    public void aCodeLengthRepeatMayRunOnFromTheLiteralsIntoTheDistances() throws Exception {
        // one final dynamic block: 258 literal/length codes, 4 distance codes, 16 code length codes
        Bits b = new Bits().put(1, 1).put(2, 2).put(1, 5).put(3, 5).put(12, 4);
        // code length codes: 2 is "0", 16 is "10", 18 is "11"
        for (int sym : new int[] {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2}) {
            // Code lengths go in deflate's fixed permutation order: symbol 2 gets length 1,
            // symbols 16 and 18 length 2, and all others 0.
            b.put(sym == 2 ? 1 : sym == 16 || sym == 18 ? 2 : 0, 3);
        }
        // Symbol 18 repeats a zero 11 + n times: 11 + 86 = 97 zeros for symbols 0 to 96, then two
        // length-2 entries for 97 and 98.
        b.code(3, 2).put(97 - 11, 7).code(0, 1).code(0, 1); // 'a' and 'b' take 2 bits
        // 138 + 19 zeros cover symbols 99 to 255, so the length-2 entry that follows lands on 256.
        b.code(3, 2).put(138 - 11, 7).code(3, 2).put(19 - 11, 7).code(0, 1); // and so does 256
        // Symbol 16 repeats the previous length 3 + 2 = 5 times: one for 257, the last
        // literal/length code, and four that run on into the distance codes, the case under test.
        b.code(2, 2).put(5 - 3, 2); // 2 again for 257 (length 3) and the four distance codes
        // 'a' 00, 'b' 01, length 3 11 at distance 2 01, end 10
        b.code(0, 2).code(1, 2).code(3, 2).code(1, 2).code(2, 2).put(0, 8 - b.count);
        byte[] data = "ababa".getBytes();
        CRC32 crc = new CRC32();
        crc.update(data);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // A ten-byte gzip header: magic 1f 8b, method 8 (deflate), no flags, zero time, extra
        // flags 0 and OS byte 0xff.
        gz.write(new byte[] {0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 0xff});
        gz.write(b.bytes.toByteArray());
        // The trailer holds the CRC-32 and then the length, each in four little-endian bytes.
        for (long v : new long[] {crc.getValue(), data.length}) {
            for (int i = 0; i < 4; i++) gz.write((int) (v >> 8 * i));
        }
        byte[] stream = gz.toByteArray();
        GZIPInputStream check = new GZIPInputStream(new ByteArrayInputStream(stream));
        byte[] out = new byte[data.length];
        new java.io.DataInputStream(check).readFully(out);
        assertArrayEquals("java.util.zip reads it", data, out);
        assertArrayEquals(data, GzipInflater.inflate(stream));
    }

    @Test
    public void twoThreadsInflateAtOnce() throws Exception {
        final byte[] text = text();
        final byte[] stream = gzip(text);
        final Throwable[] failure = new Throwable[1];
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            // Any failure is stored in failure[0] because an assertion error thrown in another
            // thread would not fail the test by itself.
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 300; i++) assertArrayEquals(text, GzipInflater.inflate(stream));
                } catch (Throwable e) {
                    failure[0] = e;
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) thread.join();
        assertNull(failure[0]);
    }
}
