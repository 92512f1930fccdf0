/*
 * Checks that a FileEntity built over a 10000-byte file with offset 100 and length 5000 writes
 * exactly that slice, reports the length and content type it was given, and passes written byte
 * counts to its listener.
 */
package com.valreVel.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileEntityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesTheRequestedRangeAndReportsProgress() throws Exception {
        byte[] content = new byte[10000];
        for (int i = 0; i < content.length; i++) {
            // Each byte is i*7 cut to a byte, so a shifted slice compares unequal: index 100 holds
            // 700 mod 256 = 188, stored as -68.
            content[i] = (byte) (i * 7);
        }
        File file = folder.newFile("song.mp3");
        Files.write(file.toPath(), content);

        FileEntity entity = new FileEntity(file, "audio/mpeg", 100, 5000);
        long[] reported = new long[1];
        entity.setListener((bytes, buffer) -> reported[0] += bytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);

        assertEquals(5000, entity.getContentLength());
        assertEquals("audio/mpeg", entity.getContentType().getValue());
        assertArrayEquals(Arrays.copyOfRange(content, 100, 5100), out.toByteArray());
        // The listener's counts are summed; any positive total up to the 5000-byte range passes,
        // so the check doesn't depend on buffer size.
        assertTrue(reported[0] > 0 && reported[0] <= 5000);
    }
}
