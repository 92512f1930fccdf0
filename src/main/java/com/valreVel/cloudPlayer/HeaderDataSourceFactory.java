/*
 * Creates ExoPlayer HTTP data sources for one media item: each is a HeaderRetryDataSource using
 * App.getHttpClient(), with the item's extra headers set as request properties. The factory keeps
 * the item so the data source can refresh its URI and headers after a 401 response.
 */
package com.valreVel.cloudPlayer;

import android.net.Uri;
import android.util.Pair;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.Map;

import unnamed.MediaItem2;

public class HeaderDataSourceFactory extends HttpDataSource.BaseFactory {

    public final AudioPlayerService service;

    public final MediaItem2 mediaItem;

    public final Pair<Uri, Map<String, String>> uriAndHeaders;

    public HeaderDataSourceFactory(final AudioPlayerService inService, final MediaItem2 inMediaItem, final Pair<Uri, Map<String, String>> inUriAndHeaders) {
        service = inService;
        mediaItem = inMediaItem;
        uriAndHeaders = inUriAndHeaders;
    }

    @Override
    public OkHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {

        OkHttpDataSource ds = new HeaderRetryDataSource(this, App.getHttpClient(),
                "Acme MediaApp", null, defaultRequestProperties);

        // A null or empty header map leaves only the default request properties.
        if (null != uriAndHeaders.second && uriAndHeaders.second.size() > 0) {
            for (String key : uriAndHeaders.second.keySet()) {
                ds.setRequestProperty(key, uriAndHeaders.second.get(key));
            }
        }

        return ds;
    }
}
