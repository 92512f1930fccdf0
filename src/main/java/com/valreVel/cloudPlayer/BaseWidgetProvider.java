/*
 * Keeps one shared playback snapshot that callers update piecemeal through pushWidgetState, which
 * merges each change and then redraws every placed widget of the three provider classes through
 * updateWidget. updateWidget builds the RemoteViews for one widget: click intents aimed at
 * AudioPlayerService, repeat, shuffle and play/pause icons picked by the layout's background and
 * size, a title line, and artwork scaled to a size worked out from the widget's options and then
 * rounded. When the snapshot's playback state is STATE_NONE it falls back to populateViews, an
 * idle layout whose clicks open HomeActivity, and the snapshot is dropped afterwards. Default
 * artwork is drawn once per layout slot and cached in a static array under a lock. Subclasses
 * supply the layout id that onUpdate and onDisabled use; onUpdate draws the idle layout and asks
 * for a full update by local broadcast once the media session connects.
 */
package com.valreVel.cloudPlayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.valreVel.androidPlayerPro.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.lifecycle.Observer;
import androidx.core.content.res.ResourcesCompat;

/**
 * Base class for the player's app widgets.
 * The widgets show the current playback state and
 * send playback controls to the player service when clicked.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "BaseWidgetProvider";

    /**
     * Null until the first pushWidgetState, and set back to null after a push that carries
     * STATE_NONE; updateWidget reads its fields without a null check, so it must run only while
     * this is set.
     */
    public static PlaybackWidgetState currentState;
    // current playback info, shared by all the widgets; each update
    // only carries the parts that changed and is merged into this
    public static class PlaybackWidgetState {
        /**
         * A null field means an update does not carry that part; repeat mode and shuffle are boxed
         * so that they can be null as well.
         */
        public PlaybackStateCompat playbackState;
        public MediaMetadataCompat metadata;
        public Integer repeatMode;
        public Boolean shuffleOn;

        public PlaybackWidgetState() {
        }

        /**
         * The partial constructors leave every other field null, so merging the result changes
         * only the part they set.
         */
        public PlaybackWidgetState(MediaMetadataCompat metadata) {
            this(null, metadata, null, null);
        }

        public PlaybackWidgetState(PlaybackStateCompat playbackState, MediaMetadataCompat metadata,
                            Integer repeatMode, Boolean shuffleOn) {
            this.playbackState = playbackState;
            this.metadata = metadata;
            this.repeatMode = repeatMode;
            this.shuffleOn = shuffleOn;
        }

        public PlaybackWidgetState(PlaybackStateCompat playbackState, Integer repeatMode, Boolean shuffleOn) {
            this(playbackState, null, repeatMode, shuffleOn);
        }

        public PlaybackWidgetState(Boolean shuffleOn) {
            this(null, null, null, shuffleOn);
        }

        public PlaybackWidgetState(Integer repeatMode) {
            this(null, null, repeatMode, null);
        }

        /**
         * Copies only non-null fields, so merge can never clear a field; only replacing the whole
         * object does. Example: current {PLAYING, repeat ALL} merged with new
         * PlaybackWidgetState(true) gives {PLAYING, repeat ALL, shuffle on}. The argument itself
         * must not be null.
         */
        public void merge(PlaybackWidgetState state) {
            if (state.playbackState != null) {
                playbackState = state.playbackState;
            }
            if (state.metadata != null) {
                metadata = state.metadata;
            }
            if (state.repeatMode != null) {
                repeatMode = state.repeatMode;
            }
            if (state.shuffleOn != null) {
                shuffleOn = state.shuffleOn;
            }
        }
    }

    /**
     * Three cached default artwork bitmaps, indexed by getArtworkSlot: 0 for the small light
     * layout, 1 for the large one, 2 for the small dark one. The array and its slots are guarded
     * by artworkLock.
     */
    public static Bitmap[] artworkBitmaps = null;
    public static Object artworkLock = new Object();

    /**
     * Sets up the idle layout without sending it; the caller must pass rViews to updateAppWidget.
     * Every button and the artwork get the same PendingIntent, so any click opens HomeActivity.
     */
    public static void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                              int layoutId, RemoteViews rViews) {
        final int[] buttonIds = {
                R.id.button_repeat,
                R.id.button_prev,
                R.id.button_playpause,
                R.id.button_next,
                R.id.button_shuffle,
                R.id.artwork
        };

        Intent intent = new Intent(context, HomeActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

        for (int i=0; i<buttonIds.length; i++) {
            rViews.setOnClickPendingIntent(buttonIds[i], pi);
        }

        Bitmap bitmap = null;
        // A null size, from missing widget options, leaves the artwork view as the layout defines
        // it.
        Rect size = getArtworkSize(context, appWidgetManager, appWidgetId, layoutId);
        if (size != null) {
            bitmap = createDefaultArtwork(context, size, layoutId);
        }
        if (bitmap != null) {
            rViews.setImageViewBitmap(R.id.artwork, bitmap);
        }

        // Example: large_widget on Lollipop or later gives dark=1 and large=1, so the white 48dp
        // play icon; small_widget gives the black 36dp one.
        int darkBackground = hasDarkBackground(layoutId) ? 1 : 0;
        int largeWidget =
                (isLargeLayout(layoutId) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) ? 1 : 0;
        rViews.setImageViewResource(R.id.button_playpause,
                (darkBackground != 0
                        ? ((largeWidget != 0) ? R.drawable.ic_play_arrow_white_48dp : R.drawable.ic_play_arrow_white_36dp)
                        : ((largeWidget != 0) ? R.drawable.ic_play_arrow_black_48dp : R.drawable.ic_play_arrow_black_36dp)));
        // Clears any title left from earlier playback.
        rViews.setTextViewText(R.id.title, null);
    }

    /**
     * Paints src through a shader into a new bitmap of the same size, whose pixels start
     * transparent; src is left to the caller to free. For the large layout the rounded rectangle
     * stops cornerSize above the bottom, leaving that strip transparent. For small layouts a plain
     * rectangle is drawn over the right strip, so only the left corners stay round: with 200x200
     * and cornerSize 16, the columns from 184 to 200 have square corners.
     */
    public static Bitmap roundBitmapCorners(Bitmap src, int cornerSize, int layoutId) {
        boolean largeWidget = isLargeLayout(layoutId);

        int width = src.getWidth(),
                height = src.getHeight();
        Bitmap result =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setShader(shader);
        RectF rect = new RectF(0.0f, 0.0f, width, largeWidget ? height-cornerSize : height);
        canvas.drawRoundRect(rect, cornerSize, cornerSize, paint);
        if (!largeWidget) {
            rect = new RectF(width-cornerSize, 0, width, height);
            canvas.drawRect(rect, paint);
        }

        return result;
    }

    /**
     * Returns a Rect at 0,0 whose right and bottom are the artwork's width and height in pixels,
     * or null when options are missing or the result is not positive. The padding always comes
     * from the small widget background. Example: maxHeight 110dp at density 2 gives 220px; with
     * 16px of vertical padding a small layout gets a 204x204 square.
     */
    public static Rect getArtworkSize(Context context, AppWidgetManager appWidgetManager,
                               int appWidgetId, int layoutId) {
        Rect background_padding = new Rect();
        Resources r = context.getResources();
        NinePatchDrawable drawable = (NinePatchDrawable) r.getDrawable(R.drawable.small_widget_background);
        drawable.getPadding(background_padding);

        int totalXPadding = background_padding.left+background_padding.right,
                totalYPadding = background_padding.top+background_padding.bottom;

        // find max size in dp
        Bundle bundle = appWidgetManager.getAppWidgetOptions(appWidgetId);

        int minWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // A zero means the option was not reported, so no size can be worked out.
        if ((minWidth == 0) || (maxHeight == 0)) {
            Log.e(TAG, "getArtworkSize: minWidthDp="+minWidth+", maxHeightDp="+maxHeight);
            return null;
        }

        // convert to pixels
        float minWidthPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                minWidth,
                r.getDisplayMetrics());
        float maxHeightPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                maxHeight,
                r.getDisplayMetrics());

        // get width and height of artwork
        Rect size = new Rect();

        // The large artwork uses the widget's minimum width and is capped so it is never taller
        // than it is wide.
        if (isLargeLayout(layoutId)) {
            size.right = ((int) minWidthPixels)-totalXPadding;
            size.bottom = ((int) maxHeightPixels)-totalYPadding;
            if (size.bottom > size.right) {
                size.bottom = size.right;
            }
        } else { // square
            size.right = size.bottom = ((int) maxHeightPixels)-totalYPadding;
        }

        // sanity check against the display size
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        int minSize = Math.min(displaySize.x, displaySize.y);

        // A non-positive size becomes a square 90% of the display's shorter side. A width beyond
        // that side is reset to 90% of it and then raised to the next multiple of 20, keeping the
        // height ratio: minSize 1080 and 1200x600 give scale 0.5 and 972, which becomes 980x490. A
        // width already on a multiple of 20 still gains 20, so 900 becomes 920.
        if ((size.right <= 0) || (size.bottom <= 0)) {
            Log.d(TAG, "sanity check caught bug (0 size)");
            size.right = size.bottom = (int) (minSize*0.9f);
        } else if (size.right > minSize) {
            Log.d(TAG, "sanity check caught bug (width > display)");
            float scale = ((float) size.bottom)/size.right;
            size.right = (int) (minSize*0.9f);
            size.right += 20-(size.right % 20);
            size.bottom = (int) (size.right*scale);
        }

        // Still non-positive only if the display reports a tiny size; callers then skip the
        // artwork.
        if ((size.right <= 0) || (size.bottom <= 0)) {
            Log.e(TAG, "getArtworkSize: size="+size+", displaySize="+minSize);
            return null;
        }

        return size;
    }

    public static boolean isLargeLayout(int layoutId) {
        return (layoutId == R.layout.large_widget);
    }

    /**
     * large_widget counts as dark, so it gets white icons and no painted backdrop in its default
     * artwork.
     */
    public static boolean hasDarkBackground(int layoutId) {
        return ((layoutId == R.layout.small_dark_widget) || (layoutId == R.layout.large_widget));
    }

    /**
     * Each layout has its own slot, since the small layouts differ in background.
     */
    public static int getArtworkSlot(int layoutId) {
        return isLargeLayout(layoutId) ? 1 : (hasDarkBackground(layoutId) ? 2 : 0);
    }

    /**
     * The size is used only when the slot is empty; a cached bitmap is returned as it is, even if
     * the widget has been resized since, until clearArtworkCache empties the slot. The returned
     * bitmap belongs to the cache, and callers must not recycle it.
     */
    public static Bitmap createDefaultArtwork(Context context, Rect size, int layoutId) {
        int slot = getArtworkSlot(layoutId);
        synchronized(artworkLock) {
            // A freshly made array has every slot empty, so control falls through to drawing.
            if (artworkBitmaps == null) {
                artworkBitmaps = new Bitmap[3];
            } else if (artworkBitmaps[slot] != null) {
                return artworkBitmaps[slot];
            }

            // create image
            Resources res = context.getResources();
            int radius = res.getDimensionPixelSize(R.dimen.widget_corner_radius);

            Bitmap bitmap =
                    Bitmap.createBitmap(size.right, size.bottom, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Light layouts get an opaque backdrop under the artwork drawable; dark ones keep a
            // transparent one.
            if (!hasDarkBackground(layoutId)) {
                canvas.drawARGB(255, 56, 65, 74);
            }
            Drawable drawable = ResourcesCompat.getDrawable(res, R.drawable.default_album_artwork, null);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            // roundBitmapCorners draws into a new bitmap, so the unrounded one can be freed at
            // once.
            artworkBitmaps[slot] = roundBitmapCorners(bitmap, radius, layoutId);
            bitmap.recycle();

            return artworkBitmaps[slot];
        }
    }

    /**
     * Empties the slot under the lock but recycles the bitmap after releasing it; a later
     * createDefaultArtwork draws a new one.
     */
    public static void clearArtworkCache(int layoutId) {
        int slot = getArtworkSlot(layoutId);

        Bitmap oldBitmap = null;
        synchronized(artworkLock) {
            if (artworkBitmaps != null) {
                oldBitmap = artworkBitmaps[slot];
                artworkBitmaps[slot] = null;
            }
        }

        if (oldBitmap != null) {
            oldBitmap.recycle();
        }
    }

    /**
     * All intents share request code 0; they still yield separate PendingIntents because each
     * carries a different action. From Android O on they start a foreground service.
     */
    public static PendingIntent getPlayerPendingIntent(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, intent, 0);
        } else {
            return PendingIntent.getService(context, 0, intent, 0);
        }
    }

    /**
     * Builds and sends the views for one widget from currentState. If a rounded copy of the real
     * artwork is made, it is recycled once the update is sent.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                     int appWidgetId, int layoutId) {
        long startTime = System.currentTimeMillis();

        int radius = 0;
        Bitmap bitmap = null;
        PendingIntent pi = null;
        Intent intent = null;

        boolean darkBackground = hasDarkBackground(layoutId);

        // update pending intents, album art, and text
        RemoteViews rViews = new RemoteViews(context.getPackageName(), layoutId);

        // A null playback state counts as active, so the controls are wired; only an explicit
        // STATE_NONE selects the idle layout.
        if ((currentState.playbackState == null) ||
                (currentState.playbackState.getState() !=
                         PlaybackStateCompat.STATE_NONE)) {
            intent = new Intent(context, AudioPlayerService.class);
            intent.setAction("com.valreVel.player.launch");
            pi = getPlayerPendingIntent(context, intent);
            rViews.setOnClickPendingIntent(R.id.artwork, pi);

            intent = new Intent(context, AudioPlayerService.class);
            intent.setAction("com.valreVel.player.toggle_repeat");
            pi = getPlayerPendingIntent(context, intent);
            rViews.setOnClickPendingIntent(R.id.button_repeat, pi);

            intent = new Intent(context, AudioPlayerService.class);
            intent.setAction("com.valreVel.player.previous");
            pi = getPlayerPendingIntent(context, intent);
            rViews.setOnClickPendingIntent(R.id.button_prev, pi);

            intent = new Intent(context, AudioPlayerService.class);
            intent.setAction("com.valreVel.player.next");
            pi = getPlayerPendingIntent(context, intent);
            rViews.setOnClickPendingIntent(R.id.button_next, pi);

            intent = new Intent(context, AudioPlayerService.class);
            intent.setAction("com.valreVel.player.toggle_shuffle");
            pi = getPlayerPendingIntent(context, intent);
            rViews.setOnClickPendingIntent(R.id.button_shuffle, pi);

            // A null repeat mode leaves the layout's own icon. GROUP shares the ALL icon, and any
            // unknown value shows the "none" icon.
            if (currentState.repeatMode != null) {
                switch (currentState.repeatMode) {
                    case PlaybackStateCompat.REPEAT_MODE_GROUP:
                    case PlaybackStateCompat.REPEAT_MODE_ALL:
                        rViews.setImageViewResource(R.id.button_repeat, R.drawable.button_repeat_all);
                        break;
                    case PlaybackStateCompat.REPEAT_MODE_ONE:
                        rViews.setImageViewResource(R.id.button_repeat, R.drawable.button_repeat_one);
                        break;
                    case PlaybackStateCompat.REPEAT_MODE_NONE:
                    default:
                        rViews.setImageViewResource(R.id.button_repeat, darkBackground
                            ? R.drawable.button_repeat_none
                            : R.drawable.button_repeat_none_black);
                        break;
                }
            }

            // The shuffle-on icon is the same on both backgrounds; only the off icon depends on
            // the background.
            if (currentState.shuffleOn != null) {
                rViews.setImageViewResource(R.id.button_shuffle, currentState.shuffleOn
                        ? R.drawable.button_shuffle_on
                        : (darkBackground
                           ? R.drawable.button_shuffle_off
                           : R.drawable.button_shuffle_off_black));
            }

            boolean largeWidget = isLargeLayout(layoutId);
            if (currentState.playbackState != null) {
                int state = currentState.playbackState.getState();
                // Buffering counts as playing, so the button shows pause and its click sends the
                // pause action.
                boolean playing = (state == PlaybackStateCompat.STATE_PLAYING) ||
                        (state == PlaybackStateCompat.STATE_BUFFERING);
                // Without a playback state this RemoteViews sets neither the icon nor the click of
                // play/pause.
                boolean largePlayButton = largeWidget && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
                rViews.setImageViewResource(R.id.button_playpause,
                        playing ? (darkBackground
                                    ? (largePlayButton ? R.drawable.ic_pause_white_48dp : R.drawable.ic_pause_white_36dp)
                                    : (largePlayButton ? R.drawable.ic_pause_black_48dp : R.drawable.ic_pause_black_36dp))
                                : (darkBackground
                                    ? (largePlayButton ? R.drawable.ic_play_arrow_white_48dp : R.drawable.ic_play_arrow_white_36dp)
                                    : (largePlayButton ? R.drawable.ic_play_arrow_black_48dp : R.drawable.ic_play_arrow_black_36dp)));
                intent = new Intent(context, AudioPlayerService.class);
                intent.setAction(playing ? "com.valreVel.player.pause" : "com.valreVel.player.play");
                pi = getPlayerPendingIntent(context, intent);
                rViews.setOnClickPendingIntent(R.id.button_playpause, pi);
            }

            if (currentState.metadata != null) {
                String title = currentState.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                if (title == null) {
                    title = "";
                }
                String artist = currentState.metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                // Example: title "Song" and artist "Band" give "Song - Band", and the thin span
                // runs from index 4 to 11, covering " - Band". A missing title becomes "", so with
                // an artist the whole text " - Band" is thin.
                String titleAndArtist = artist != null ? title + " - " + artist : title;
                SpannableString ss = new SpannableString(titleAndArtist);
                if (artist != null) {
                    ss.setSpan(new TypefaceSpan("sans-serif-thin"), title.length(), ss.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                rViews.setTextViewText(R.id.title, ss);

                Resources r = context.getResources();
                radius = r.getDimensionPixelSize(R.dimen.widget_corner_radius);

                Rect size = getArtworkSize(context, appWidgetManager, appWidgetId, layoutId);

                // The track's own art URI wins; the album art URI is used only when that is null
                // or empty.
                String artworkUri = currentState.metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
                if (TextUtils.isEmpty(artworkUri)) {
                    artworkUri = currentState.metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
                }

                boolean doDefault = true;
                // Without a size or a URI, control goes straight to the default artwork.
                if ((artworkUri != null) && (size != null)) {
                    ArtworkCache artworkCache = ArtworkCache.getInstance(context);
                    ArtworkCache.CachedBitmapDrawable cachedBitmap =
                            artworkCache.decodeArtwork(artworkUri, largeWidget ? 1 : 0);
                    if (cachedBitmap != null) {
                        try {
                            Bitmap srcBitmap = cachedBitmap.getBitmap();
                            if (srcBitmap != null) {
                                try {
                                    // Scales to the exact artwork size, ignoring the source aspect
                                    // ratio. Errors such as running out of memory are caught as
                                    // well, and the default artwork is then used.
                                    Bitmap tmpBitmap = Bitmap.createScaledBitmap(srcBitmap,
                                            size.right, size.bottom, true);
                                    if (tmpBitmap != null) {
                                        bitmap = roundBitmapCorners(tmpBitmap, radius, layoutId);
                                        tmpBitmap.recycle();
                                        if (bitmap != null) {
                                            rViews.setImageViewBitmap(R.id.artwork, bitmap);
                                            doDefault = false;
                                        }
                                    }
                                } catch (Exception ex1) {
                                    Log.e(TAG, "error updating widget artwork", ex1);
                                } catch (Error err1) {
                                    Log.e(TAG, "error updating widget artwork", err1);
                                }
                            }
                        } finally {
                            // Runs whether or not scaling succeeded, once the cached bitmap has
                            // been used.
                            cachedBitmap.setLoaded(false);
                        }
                    }
                }

                // Covers a missing URI, a failed decode and a failed scale. A null size leaves the
                // artwork view untouched.
                if (doDefault && (size != null)) {
                    rViews.setImageViewBitmap(R.id.artwork, createDefaultArtwork(context, size, layoutId));
                }
            }

            // Sent before the recycle below, so the bitmap is still valid when the views go out.
            appWidgetManager.updateAppWidget(appWidgetId, rViews);
        } else {
            // The idle branch returns early, so it skips the timing log.
            populateViews(context, appWidgetManager, appWidgetId, layoutId, rViews);
            appWidgetManager.updateAppWidget(appWidgetId, rViews);
            return;
        }

        // Only the rounded copy made in this call is assigned to bitmap; cached default artwork
        // never is, so it is never recycled here.
        if (bitmap != null) {
            bitmap.recycle();
        }

        long totalTime = System.currentTimeMillis()-startTime;
        Log.d(TAG, "updateWidget took: "+totalTime+"ms");
    }

    /**
     * Example: pushing new PlaybackWidgetState(REPEAT_MODE_ONE) changes only the repeat icon data
     * and then redraws all widgets of every size with the merged snapshot.
     */
    public static void pushWidgetState(Context context, PlaybackWidgetState state) {
        if (currentState == null) {
            currentState = new PlaybackWidgetState();
        }

        currentState.merge(state);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager != null) {
            // The class and layout arrays are parallel: index i pairs each provider with its
            // layout, so they must stay in the same order.
            final Class<?>[] widgetClasses = {
                    SmallWidgetProvider.class,
                    SmallDarkWidgetProvider.class,
                    LargeWidgetProvider.class
            };

            final int[] layoutIds = {
                    R.layout.small_widget,
                    R.layout.small_dark_widget,
                    R.layout.large_widget
            };

            for (int i=0; i<widgetClasses.length; i++) {
                int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, widgetClasses[i]));
                for (int appWidgetId : appWidgetIds) {
                    updateWidget(context, manager, appWidgetId, layoutIds[i]);
                }
            }
        }

        // The STATE_NONE update has already drawn the idle layout; dropping the snapshot
        // afterwards means the next push starts empty instead of keeping the old metadata.
        if ((currentState.playbackState != null) &&
                (currentState.playbackState.getState() ==
                         PlaybackStateCompat.STATE_NONE)) {
            currentState = null;
        }
    }

    /**
     * Picks the layout for this provider's widgets, and through getArtworkSlot the artwork cache
     * slot that onDisabled clears.
     */
    public abstract int getLayoutId();

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        Log.d(TAG, "onAppWidgetOptionsChanged appWidgetId="+appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        StringBuilder sb = new StringBuilder();
        for (int appWidgetId : appWidgetIds) {
            sb.append(appWidgetId+", ");
        }

        Log.d(TAG, "onDeleted appWidgetIds="+sb.toString());
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(TAG, "onDisabled");
        // Drops this layout's cached image, which is rebuilt on demand.
        clearArtworkCache(getLayoutId());
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(TAG, "onEnabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        Log.d(TAG, "onRestored");
    }

    /**
     * Draws the idle layout for each id whatever the current snapshot holds; failures are caught
     * one id at a time so that the remaining widgets still get drawn.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        StringBuilder sb = new StringBuilder();
        for (int appWidgetId : appWidgetIds) {
            sb.append(appWidgetId+", ");
        }

        Log.d(TAG, "onUpdate appWidgetIds="+sb.toString());

        int layoutId = getLayoutId();
        for (int appWidgetId : appWidgetIds) {
            RemoteViews rViews = new RemoteViews(context.getPackageName(), layoutId);
            populateViews(context, appWidgetManager, appWidgetId, layoutId, rViews);
            try {
                appWidgetManager.updateAppWidget(appWidgetId, rViews);
            } catch (Exception|Error e) {
                Log.e(TAG, "updateAppWidget error", e);
            }
        }

        // once the media session is connected, ask for a full widget update
        final MediaSessionConnection connection = MediaSessionConnection.Companion.getInstance(context);
        // Each onUpdate registers a new observer, which removes itself at the first true value. If
        // the connection is already up, LiveData hands the current value over at once.
        connection.getConnected().observeForever(new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // Null or false keeps the observer registered until a later change reports a
                // connection.
                if ((aBoolean != null) && aBoolean) {
                    connection.getConnected().removeObserver(this);
                    // Sent through LocalBroadcastManager, so only receivers inside this process
                    // get it.
                    Intent intent = new Intent("com.valreVel.action.UPDATE_REQUEST");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });
    }
}
