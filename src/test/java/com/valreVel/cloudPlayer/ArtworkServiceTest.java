/*
 * Checks that a track's embedded picture ends up as cached artwork. The test writes a WAV whose
 * ID3 tag holds a red PNG and inserts it into the library through the content resolver with a
 * flags value. It then binds ArtworkService, asks it for the pending media pass, and drains the
 * main looper and the service's own looper. Finally it reads the artwork back from ArtworkCache
 * and checks its size and colour. setUp and restoreTagOptions bracket each test because the
 * database, the cache and jaudiotagger's WAV options are process-wide singletons.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.valreVel.db.MediaDatabase;
import com.valreVel.media.DTMediaMetadataRetrieverTest;
import com.valreVel.providers.NGMediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.wav.WavOptions;
import org.jaudiotagger.audio.wav.WavSaveOptions;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;

import unnamed.MediaItem2;

/** The artwork pass of the library: a track's embedded picture becomes the cached artwork the player shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtworkServiceTest {
    /**
     * A fresh directory for each test, deleted by JUnit afterwards, so the generated WAV never
     * outlives the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * These hold the global jaudiotagger options as they were before the test, because
     * insertSongWithPicture overwrites them.
     */
    private WavOptions wavOptions;
    private WavSaveOptions wavSaveOptions;

    @Before
    public void setUp() {
        // Clearing both singletons makes the database and cache be built again for this test's
        // Robolectric application, not reused from an earlier test.
        MediaDatabase.setInstance(null);
        ArtworkCache.instance = null;
        app = RuntimeEnvironment.getApplication();
        wavOptions = TagOptionSingleton.getInstance().getWavOptions();
        wavSaveOptions = TagOptionSingleton.getInstance().getWavSaveOptions();
    }

    @After
    public void restoreTagOptions() {
        TagOptionSingleton.getInstance().setWavOptions(wavOptions);
        TagOptionSingleton.getInstance().setWavSaveOptions(wavSaveOptions);
    }

    /**
     * Encodes a 60×40 bitmap filled with one colour as PNG; quality 100 has no effect on the
     * lossless PNG format.
     */
    static byte[] png(int color) {
        Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * Red Song of The Painters' album Colours in the library, its WAV (in the folder) holding a red PNG in its
     * ID3 chunk, written with jaudiotagger; the ID3 tag is set to be the one read (the caller restores the options).
     */
    static long insertSongWithPicture(Application app, File folder, Long flags) throws Exception {
        File wav = DTMediaMetadataRetrieverTest.writeWav(new File(folder, "red.wav"), "Red Song", "The Painters", "Colours");
        // With ID3-only reading, the tag returned and committed below is the ID3 chunk; SAVE_BOTH
        // writes both the ID3 and the info chunk back.
        TagOptionSingleton.getInstance().setWavOptions(WavOptions.READ_ID3_ONLY);
        TagOptionSingleton.getInstance().setWavSaveOptions(WavSaveOptions.SAVE_BOTH);
        AudioFile audio = AudioFileIO.read(wav);
        Artwork artwork = ArtworkFactory.getNew();
        artwork.setBinaryData(png(Color.RED));
        artwork.setMimeType("image/png");
        // Picture type 3 is the ID3 front-cover type.
        artwork.setPictureType(3);
        audio.getTagOrCreateAndSetDefault().setField(artwork);
        // The file is rewritten here, before its length is read for Size, so the stored size
        // includes the added picture.
        audio.commit();
        ContentValues values = new ContentValues();
        values.put("Signature", "A|red song|the painters|colours|0");
        values.put("DateAdded", System.currentTimeMillis());
        values.put("Size", wav.length());
        values.put("Type", NGMediaStore.MediaType.Audio.getValue());
        values.put("Title", "Red Song");
        values.put("SortTitle", "Red Song");
        values.put("ArtistName", "The Painters");
        values.put("AlbumName", "Colours");
        values.put("AlbumArtistName", "The Painters");
        values.put("GenreName", "Pop");
        values.put("ComposerName", "The Painters");
        values.put("LocalPath", wav.getPath());
        values.put("Flags", flags);
        // The insert returns the new row's URI, whose last segment is the media id used to look
        // the track up later.
        return Long.parseLong(app.getContentResolver().insert(NGMediaStore.Media.CONTENT_URI, values).getLastPathSegment());
    }

    @Test
    public void embeddedPictureOfAnImportedTrackIsExtractedAndServedFromTheCache() throws Exception {
        long mediaId = insertSongWithPicture(app, folder.getRoot(), 1L); // artwork pending, as the import marks each new track

        // the system binds the service; the library asks it for the pending media pass
        ArtworkService service = Robolectric.buildService(ArtworkService.class).create().get();
        // Registering the bound service lets the bindService call made by fetchMediaArtwork reach
        // this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ArtworkService.class), service.onBind(new Intent(app, ArtworkService.class)));
        ArtworkService.Companion.fetchMediaArtwork(app);
        // The main looper runs first to deliver the binding and the request; then each looper
        // whose thread carries the service's tag is drained, which is where the extraction runs.
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().getName().equals(ArtworkService.Companion.getTAG()))
                shadowOf(looper).idle();

        MediaItem2 item = new NGMediaStore.Domain(app).getItem(mediaId);
        ArtworkCache cache = ArtworkCache.getInstance(app);
        assertTrue(cache.hasArtwork(item));
        ArtworkCache.CachedBitmapDrawable art = cache.loadArtwork(item, ArtworkCache.SIZE_SMALL);
        assertNotNull(art);
        // Although SIZE_SMALL is requested, the width is expected to equal the medium artwork
        // size.
        int size = ArtworkUtils.ArtworkService2.getArtworkMediumSize(app);
        assertEquals(size, art.getBitmap().getWidth());
        // The pixel at the bitmap's centre, for example (100, 100) when the size is 200, is
        // sampled.
        int pixel = art.getBitmap().getPixel(size / 2, size / 2);
        // Loose bounds on each channel leave room for scaling and re-encoding while still
        // requiring a red pixel.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
        assertTrue(cache.isCached(item, ArtworkCache.SIZE_SMALL));
    }
}
