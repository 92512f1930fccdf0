/*
 * Writes a small tagged WAV file and checks that DTMediaMetadataRetriever, given that file's Uri,
 * reads back its title tag; VideosActivityTest also calls writeWav to make its audio file.
 */
package com.valreVel.media;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DTMediaMetadataRetrieverTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a WAV of 0.5 s of 16-bit mono silence at 8 kHz, tagged in a RIFF INFO list. */
    /** more: further INFO tags as id, text pairs (IGNR genre, IMUS composer). */
    public static File writeWav(File file, String title, String artist, String album, String... more) throws Exception {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes(StandardCharsets.US_ASCII));
        // Title, artist and album always come first as INAM, IART and IPRD; more must hold an even
        // number of strings, since an odd count makes more[i + 1] throw.
        List<String[]> tags = new ArrayList<>(Arrays.asList(new String[][]{{"INAM", title}, {"IART", artist}, {"IPRD", album}}));
        for (int i = 0; i < more.length; i += 2) tags.add(new String[]{more[i], more[i + 1]});
        for (String[] tag : tags) {
            // Each value is stored in UTF-8 with a trailing NUL, and the little-endian size counts
            // those bytes: "Blue Song" gives 10, "The Painters" gives 13.
            byte[] text = (tag[1] + "\0").getBytes(StandardCharsets.UTF_8);
            info.write(tag[0].getBytes(StandardCharsets.US_ASCII));
            info.write(le(text.length));
            info.write(text);
            // RIFF chunks start on even offsets, so an odd-sized value such as the 13-byte one
            // gets a pad byte that its size field does not count.
            if (text.length % 2 == 1) info.write(0);
        }
        byte[] list = info.toByteArray();
        // 8000 samples per second times 2 bytes times 0.5 s gives 8000 zero bytes.
        byte[] pcm = new byte[8000];
        // 12 bytes for RIFF, size and WAVE, 24 for the fmt chunk with its 16-byte body, then an
        // 8-byte header before each of the data and LIST bodies.
        ByteBuffer wav = ByteBuffer.allocate(12 + 24 + 8 + pcm.length + 8 + list.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size leaves out the first 8 bytes, the RIFF id and this size field.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(wav.capacity() - 8).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        // PCM format 1, one channel, 8000 Hz, 16000 bytes per second (rate times the 2-byte
        // block), 16 bits per sample.
        wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        wav.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(list.length).put(list);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }

    private static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /** A file address reaches the tag reader as the file's path, and the reader's tags come back. */
    @Test
    public void readsTheTagsOfAFileAddress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File wav = writeWav(folder.newFile("song.wav"), "Blue Song", "The Painters", "Colours");
        DTMediaMetadataRetriever retriever = new DTMediaMetadataRetriever();
        try {
            // A file Uri is passed rather than a path; release runs in finally even when the
            // extraction or assertion fails.
            retriever.setDataSource(context, Uri.fromFile(wav), null);
            assertEquals("Blue Song", retriever.extractMetadata("title"));
        } finally {
            retriever.release();
        }
    }
}
