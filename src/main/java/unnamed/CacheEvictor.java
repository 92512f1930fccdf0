package unnamed;

import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;

import java.util.TreeSet;

/**
 * Evicts the least recently used spans of the streaming cache once it holds more than maxBytes. The
 * limit follows the streaming-cache setting while the cache is open (setMaxBytes); it is applied at
 * the next write or touch.
 */
public class CacheEvictor implements com.google.android.exoplayer2.upstream.cache.CacheEvictor {
    private final TreeSet<CacheSpan> spans = new TreeSet<>((a, b) -> a.lastTouchTimestamp != b.lastTouchTimestamp
            ? Long.compare(a.lastTouchTimestamp, b.lastTouchTimestamp) : a.compareTo(b));
    private volatile long maxBytes;
    private long currentSize;

    public CacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    public long getMaxBytes() {
        return maxBytes;
    }

    public void setMaxBytes(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public boolean requiresCacheSpanTouches() {
        return true;
    }

    @Override
    public void onCacheInitialized() {
    }

    @Override
    public void onStartFile(Cache cache, String key, long position, long length) {
        evict(cache, length);
    }

    @Override
    public void onSpanAdded(Cache cache, CacheSpan span) {
        spans.add(span);
        currentSize += span.length;
        evict(cache, 0);
    }

    @Override
    public void onSpanRemoved(Cache cache, CacheSpan span) {
        spans.remove(span);
        currentSize -= span.length;
    }

    @Override
    public void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan) {
        onSpanRemoved(cache, oldSpan);
        onSpanAdded(cache, newSpan);
    }

    private void evict(Cache cache, long requiredSpace) {
        while (currentSize + requiredSpace > maxBytes && !spans.isEmpty())
            cache.removeSpan(spans.first());
    }
}
