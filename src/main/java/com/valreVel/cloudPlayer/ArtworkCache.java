/*
 * Process-wide artwork bitmap cache with two size slots, each with its own LruCache keyed by
 * normalized file uri and a stack of soft-referenced bitmaps reused through inBitmap.
 * requestArtwork queues a decode on a background HandlerThread and posts the result to the
 * requester's thread. decodeArtwork checks memory, decodes a local file or http stream, then
 * inserts the result. Every CachedBitmapDrawable counts uses (setLoaded) and displays
 * (setDisplayed). Insertion marks it displayed, and LRU removal posts MSG_ON_UNDISPLAYED to the
 * main thread. When both counts reach zero the bitmap goes back to its pool. getInstance must run
 * before peekInstance.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;
import android.util.LruCache;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.DTSlidingQueueView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import unnamed.IoUtils;
import unnamed.MediaItem2;
import androidx.core.content.res.ResourcesCompat;

public class ArtworkCache implements Handler.Callback
{
	/**
	 * Load messages go to the worker handler; undisplay and evict messages go to the main handler.
	 * Both handlers dispatch to handleMessage.
	 */
	private static final int MSG_LOAD_ARTWORK = 1;
	private static final int MSG_ON_UNDISPLAYED = 2;
	private static final int MSG_EVICT = 3;

	/**
	 * Size ids double as indexes into artworkSizes, memoryCaches and bitmapPools, so only 0 and 1
	 * are valid.
	 */
	public static final int SIZE_SMALL = 0;
	public static final int SIZE_MEDIUM = SIZE_SMALL + 1;

	public static ArtworkCache instance;

	public Context context = null;
	public Handler workerHandler = null;
	public Handler mainHandler = null;

	public int[] artworkSizes = null;
	/**
	 * inSampleSize applied only to medium decodes, computed once in the constructor.
	 */
	public int sampleSize = -1;
	public List<BitmapLruCache> memoryCaches = null;
	public List<Stack<SoftReference<Bitmap>>> bitmapPools = null;

	public Drawable defaultAlbumArt = null;
	public Drawable defaultAlbumArt2x = null;
	public Drawable defaultArtistArt = null;
	public Drawable defaultArtistArt2x = null;
	public Drawable defaultPodcastArt = null;
	public Drawable checkIcon = null;


	public class CachedBitmapDrawable extends BitmapDrawable implements DTSlidingQueueView.CoverImage
	{
		public String uri = null;
		/**
		 * Pool slot that receives this bitmap when it is recycled; it equals the size slot used to
		 * decode it.
		 */
		public int poolIndex = -1;

		/**
		 * Counts are changed only while holding this drawable's lock. Going below zero throws.
		 */
		public volatile int useCount = 0;
		public volatile int displayCount = 0;
		public volatile boolean recycled = false;

		public CachedBitmapDrawable(Resources res, Bitmap bitmap, String uri, int poolIndex)
		{
			super(res, bitmap);
			this.uri = uri;
			this.poolIndex = poolIndex;
		}

		@Override
		public void setLoaded(boolean loaded)
		{
			synchronized (this)
			{
				if(loaded)
				{
					useCount++;
				}
				else
				{
					if(useCount == 0)
						throw new IllegalStateException("refCount already at 0");

					useCount--;
					recycleIfUnused();
				}
			}
		}

		public final void recycleIfUnused()
		{
			// Lock order is drawable, then bitmapPools, then the single pool. The recycled flag
			// stops a bitmap from being pushed into the pool twice.
			synchronized (this)
			{
				if(recycled)
				{
					return;
				}

				if(displayCount > 0 || useCount > 0)
				{
					return;
				}

				Stack<SoftReference<Bitmap>> bitmapPool;
				synchronized (bitmapPools)
				{
					bitmapPool = bitmapPools.get(poolIndex);
				}
				synchronized (bitmapPool)
				{
					bitmapPool.push(new SoftReference<>(getBitmap()));
				}

				recycled = true;
			}
		}

		public String getUri()
		{
			return uri;
		}

		public void setDisplayed(boolean displayed)
		{
			synchronized (this)
			{
				if(displayed)
				{
					displayCount++;
				}
				else
				{
					if(displayCount == 0)
						throw new IllegalStateException("refCount already at 0");

					displayCount--;
					recycleIfUnused();
				}
			}
		}
	}

	public class BitmapLruCache extends LruCache<String, CachedBitmapDrawable>
	{
		public BitmapLruCache(int maxSize)
		{
			super(maxSize);
		}

		@Override
		public void entryRemoved(boolean evicted, String key, CachedBitmapDrawable oldValue, CachedBitmapDrawable newValue)
		{
			// Fires on eviction, explicit removal, or replacement by put. It releases on the main
			// thread the display count taken when the drawable was inserted.
			mainHandler.sendMessage(mainHandler.obtainMessage(MSG_ON_UNDISPLAYED, oldValue));
		}

		@Override
		public int sizeOf(String key, CachedBitmapDrawable value)
		{
			// Entry size in bytes, so the cache limit is a byte budget.
			return value.getBitmap().getByteCount();
		}
	}

	public interface ArtworkCallback
	{
		void onArtworkLoaded(CachedBitmapDrawable cached);
	}

	public interface Cancelable
	{
		void cancel();
	}

	public static class ArtworkRequest implements Cancelable
	{
		public String uri = null;
		public int size = -1;
		public ArtworkCallback callback = null;
		public Handler handler = null;
		public boolean cancelled = false;

		public ArtworkRequest(String uri, int size, ArtworkCallback callback)
		{
			this.uri = uri;
			this.size = size;
			this.callback = callback;
			// Handler() binds to the calling thread's Looper. The callback runs on the thread that
			// called requestArtwork, which must have a Looper.
			this.handler = new Handler();
		}

		@Override
		public void cancel()
		{
			// Only checked before decoding starts; a request already decoding still delivers its
			// callback.
			cancelled = true;
		}
	}

	public ArtworkCache(Context context)
	{
		this.context = context;

		HandlerThread thread = new HandlerThread(ArtworkCache.class.getSimpleName());
		thread.start();

		this.workerHandler = new Handler(thread.getLooper(), this);
		this.mainHandler = new Handler(Looper.getMainLooper(), this);

		this.artworkSizes = new int[2];
			this.memoryCaches = new ArrayList<>();

		this.bitmapPools = new ArrayList<>();

		for(int i = 0; i < artworkSizes.length; i++)
		{
			bitmapPools.add(new Stack<SoftReference<Bitmap>>());
		}

		// Each of the two caches gets one eighth of the maximum heap.
		int memoryCacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
		this.memoryCaches.add(new BitmapLruCache(memoryCacheSize));
		this.memoryCaches.add(new BitmapLruCache(memoryCacheSize));

		artworkSizes[SIZE_SMALL] = ArtworkUtils.ArtworkService2.getArtworkMediumSize(context);
		artworkSizes[SIZE_MEDIUM] = ArtworkUtils.ArtworkService2.getArtworkLargeSize(context);

		this.sampleSize = 1;

		// increase the sample size until three large bitmaps fit in the memory cache
		int s = artworkSizes[SIZE_MEDIUM];
		// Example: medium size 1000 and a cache of 8388608 bytes give 1000*1000*12 = 12000000,
		// which is too large. So sampleSize becomes 2 and s becomes 500, and 3000000 fits.
		while(s * s * 4 * 3 > memoryCacheSize)
		{
			this.sampleSize *= 2;
			s /= this.sampleSize;
		}
	}

	public static ArtworkCache peekInstance()
	{
		synchronized (ArtworkCache.class)
		{
			// Throws until getInstance has created the singleton.
			if(instance == null)
				throw new UnsupportedOperationException("no context");

			return instance;
		}
	}

	public static ArtworkCache getInstance(Context context)
	{
		synchronized (ArtworkCache.class)
		{
			// Created once with the first context passed; later contexts are ignored.
			if(instance == null)
				instance = new ArtworkCache(context);

			return instance;
		}
	}

	public boolean hasArtwork(MediaItem2 item)
	{
		return getArtworkUri(item) != null;
	}

	public final String getArtworkUri(MediaItem2 item)
	{
		MediaMetadataCompat metadata = item.metadata;
		// Prefers the art uri and falls back to the album art uri; it returns null when both are
		// absent.
		String uri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
		if(uri == null)
			uri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
		return uri;
	}

	public CachedBitmapDrawable getCachedArtwork(MediaItem2 item, int preferredSize)
	{
		String uri = getArtworkUri(item);
		if(uri == null)
			return null;

		return getCached(uri, preferredSize);
	}

	public CachedBitmapDrawable getCached(String uri, int preferredSize)
	{
		BitmapLruCache memoryCache;
		synchronized (memoryCaches)
		{
			memoryCache = memoryCaches.get(preferredSize);
		}

		synchronized(memoryCache)
		{
			// A hit increments the use count, which the caller must balance with setLoaded(false).
			CachedBitmapDrawable cached = memoryCache.get(toFileUri(uri));
			if(cached != null)
				cached.setLoaded(true);
			return cached;
		}
	}

	public Drawable getCheckIcon()
	{
		// Before Lollipop one shared drawable is reused; from Lollipop on a new animated drawable
		// is returned each call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			if (checkIcon == null)
				checkIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_check_white, null);
			return checkIcon;
		}
		else
			return context.getResources().getDrawable(R.drawable.avd_check, null);
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case MSG_LOAD_ARTWORK:
			{
				final ArtworkRequest request = (ArtworkRequest)msg.obj;

				// A cancelled request skips both decoding and its callback.
				if(request.cancelled)
				{
					break;
				}

				final ArtworkCache.CachedBitmapDrawable artwork = decodeArtwork(request.uri, request.size);

				// The result, possibly null, is delivered on the requester's handler.
				request.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						request.callback.onArtworkLoaded(artwork);
					}
				});
				break;
			}
			case MSG_ON_UNDISPLAYED:
			{
				CachedBitmapDrawable bitmap = (CachedBitmapDrawable)msg.obj;

				// Balances the setDisplayed(true) made in decodeArtwork once the LRU entry is
				// gone.
				bitmap.setDisplayed(false);
				break;
			}
			case MSG_EVICT:
			{
				String uri = (String)msg.obj;

				// Removes the uri from both size caches; each removal triggers entryRemoved.
				for(int memoryCacheIndex : new int[] { SIZE_SMALL, SIZE_MEDIUM })
				{
					BitmapLruCache memoryCache;
					synchronized (memoryCaches)
					{
						memoryCache = memoryCaches.get(memoryCacheIndex);
					}
					synchronized(memoryCache)
					{
						memoryCache.remove(toFileUri(uri));
					}
				}

				break;
			}
			default:
			{
				return false;
			}
		}
		return true;
	}

	public Drawable getDefaultAlbumArt()
	{
		if(defaultAlbumArt == null)
			defaultAlbumArt = ResourcesCompat.getDrawable(context.getResources(), R.drawable.default_album_artwork, null);

		return defaultAlbumArt;
	}

	public Drawable getDefaultAlbumArt2x()
	{
		if(defaultAlbumArt2x == null)
			defaultAlbumArt2x = ResourcesCompat.getDrawable(context.getResources(), R.drawable.default_album_artwork_2x, null);

		return defaultAlbumArt2x;
	}

	public Drawable getDefaultArtistArt()
	{
		if(defaultArtistArt == null)
			defaultArtistArt = ResourcesCompat.getDrawable(context.getResources(), R.drawable.default_artist_artwork, null);

		return defaultArtistArt;
	}

	public Drawable getDefaultArtistArt2x()
	{
		if(defaultArtistArt2x == null)
			defaultArtistArt2x = ResourcesCompat.getDrawable(context.getResources(), R.drawable.default_artist_artwork_2x, null);

		return defaultArtistArt2x;
	}

	public Drawable getDefaultPodcastArt()
	{
		if(defaultPodcastArt == null)
			defaultPodcastArt = ResourcesCompat.getDrawable(context.getResources(), R.drawable.default_podcast_artwork, null);

		return defaultPodcastArt;
	}

	public CachedBitmapDrawable loadArtwork(MediaItem2 mediaItem, int preferredSize)
	{
		String uri = getArtworkUri(mediaItem);
		if(uri == null)
			return null;

		return decodeArtwork(uri, preferredSize);
	}

	public CachedBitmapDrawable decodeArtwork(String uri, int size)
	{
		CachedBitmapDrawable memoryCached = getCached(uri, size);
		// A memory hit returns with its use count already incremented by getCached.
		if(memoryCached != null)
			return memoryCached;

		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inSampleSize = size == SIZE_MEDIUM ? sampleSize : 1;
		options.inMutable = true;

		Stack<SoftReference<Bitmap>> bitmapPool;
		synchronized (bitmapPools)
		{
			bitmapPool = bitmapPools.get(size);
		}
		synchronized (bitmapPool)
		{
			// A cleared soft reference yields null, and the decoder then allocates a new bitmap.
			if (!bitmapPool.empty())
				options.inBitmap = bitmapPool.pop().get();
		}
		InputStream inputStream = null;
		String filePath = null;
		if(uri.startsWith(NGMediaStore.fileUri))
			filePath = uri.substring(NGMediaStore.fileUri.length());
		else if(uri.startsWith("file://"))
			filePath = uri.substring(7);
		else if(!uri.startsWith("http"))
		{
			throw new IllegalArgumentException("unsupported uri: " + uri);
		}

		Bitmap bitmap = null;
		try
		{
			if(filePath != null)
			{
				// local artwork files carry the artwork size as a suffix
				filePath = String.format(Locale.US, "%s-%d", filePath, artworkSizes[size]);

				bitmap = BitmapFactory.decodeFile(filePath, options);
			}
			else
			{
				URL url = new URL(uri);
				inputStream = url.openStream();

				bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			}
		}
		catch(Exception | Error e)
		{
			// Catching Error too means an OutOfMemoryError during decoding is logged and turns
			// into a null result.
			Log.e(ArtworkCache.class.getSimpleName(), "error decoding artwork", e);
		}
		finally
		{
			IoUtils.closeQuietly(inputStream);
		}
		if(bitmap == null)
		{
			Log.d(ArtworkCache.class.getSimpleName(), "error decoding artwork: " + filePath);
			return null;
		}

		CachedBitmapDrawable cached = new CachedBitmapDrawable(context.getResources(), bitmap, uri, size);

		// The display count belongs to the memory cache and is released through entryRemoved. The
		// use count is handed to the caller.
		cached.setDisplayed(true);
		cached.setLoaded(true);

		BitmapLruCache memoryCache;
		synchronized(memoryCaches)
		{
			memoryCache = memoryCaches.get(size);
		}

		synchronized(memoryCache)
		{
			// Putting an existing key replaces the entry, and the replaced drawable goes through
			// entryRemoved.
			memoryCache.put(toFileUri(uri), cached);
			return cached;
		}
	}

	public Cancelable requestArtwork(String uri, int folderSize, ArtworkCache.ArtworkCallback callback)
	{
		// folderSize is a size slot index. The returned request can be cancelled before its decode
		// begins.
		ArtworkRequest request = new ArtworkRequest(uri, folderSize, callback);

		workerHandler.sendMessage(workerHandler.obtainMessage(MSG_LOAD_ARTWORK, request));
		return request;
	}

	public boolean isCached(MediaItem2 mediaItem, int size)
	{
		String uri = getArtworkUri(mediaItem);
		if(uri == null)
			return false;

		return isCachedUri(uri, size);
	}

	public final boolean isCachedUri(String uri, int size)
	{
		BitmapLruCache memoryCache;
		synchronized (memoryCaches)
		{
			memoryCache = memoryCaches.get(size);
		}

		synchronized(memoryCache)
		{
			// LruCache.get refreshes the entry's recency but does not touch the use count.
			return memoryCache.get(toFileUri(uri)) != null;
		}
	}

	public void evict(String uri)
	{
		// Eviction itself runs later on the main thread in handleMessage.
		mainHandler.sendMessage(mainHandler.obtainMessage(MSG_EVICT, uri));
	}

	public static String toFileUri(String uri)
	{
		if(uri.startsWith(NGMediaStore.fileUri))
		{
			uri = "file://" + uri.substring(NGMediaStore.fileUri.length());
		}
		return uri;
	}
}
