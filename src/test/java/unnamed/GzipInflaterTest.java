package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.util.Random;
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

    @Test
    public void inflatesWhatJavaUtilZipWrites() throws Exception {
        // repetitive text takes the compressed block forms, random bytes the stored form
        byte[] text = new byte[5000];
        for (int i = 0; i < text.length; i++) text[i] = (byte) "map tiles 0123 "
                .charAt(i * 7 % 15);
        byte[] noise = new byte[3000];
        new Random(1).nextBytes(noise);
        assertArrayEquals(text, GzipInflater.inflate(gzip(text)));
        assertArrayEquals(noise, GzipInflater.inflate(gzip(noise)));
        assertArrayEquals(new byte[0], GzipInflater.inflate(gzip(new byte[0])));
    }
}
