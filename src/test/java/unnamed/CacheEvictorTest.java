/*
 * Checks that the CacheEvictor keeps an ExoPlayer SimpleCache under a byte limit by removing the
 * oldest entries first. It also checks that lowering the limit applies on the next write.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class CacheEvictorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes one 100-byte entry the way a cache writer does. It holds the lock span from
     * startReadWrite while the file is written and committed, then releases it.
     */
    private static void put(SimpleCache cache, String key) throws Exception {
        CacheSpan hole = cache.startReadWrite(key, 0, 100);
        File file = cache.startFile(key, 0, 100);
        Files.write(file.toPath(), new byte[100]);
        cache.commitFile(file, 100);
        cache.releaseHoleSpan(hole);
    }

    @Test
    public void keepsTheStreamingCacheUnderItsLimitDroppingTheOldestFirst() throws Exception {
        CacheEvictor evictor = new CacheEvictor(250);
        SimpleCache cache = new SimpleCache(folder.newFolder("media_cache"), evictor);
        put(cache, "a");
        put(cache, "b");
        put(cache, "c");
        // Three 100-byte entries make 300 bytes, over the 250 limit. Dropping the oldest, "a",
        // brings the cache to 200.
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), cache.getKeys());

        // a smaller setting takes effect with the next write
        evictor.setMaxBytes(150);
        // Adding "d" makes 300 bytes against the new limit of 150. "b" and then "c" are dropped
        // (300 → 200 → 100), leaving only "d" at 100 bytes.
        put(cache, "d");
        assertEquals(new HashSet<>(Arrays.asList("d")), cache.getKeys());
        assertEquals(100, cache.getCacheSpace());
        cache.release();
    }
}
