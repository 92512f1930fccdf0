package com.valreVel.cloudPlayer;

import android.net.Uri;
import android.util.Pair;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.lang.reflect.Field;
import java.util.Map;

import okhttp3.Call;
import unnamed.RouteLog;

/**
 * HTTP data source that, on a 401, asks the media item for a fresh URI and headers and reopens
 * once with them.
 */
public class HeaderRetryDataSource extends OkHttpDataSource {

    public final HeaderDataSourceFactory factory;

    public HeaderRetryDataSource(final HeaderDataSourceFactory inFactory, final Call.Factory inCallFactory, final String inUserAgent, final TransferListener inListener, final HttpDataSource.RequestProperties inRequestProperties) {
        super(inCallFactory, inUserAgent, inListener, inRequestProperties);
        factory = inFactory;
    }

    /**
     * Only one retry: an exception from the reopen propagates. Any other response code, or a
     * failed refresh or URI override, rethrows the original exception.
     */
    @Override
    public long open(DataSpec in) throws HttpDataSource.HttpDataSourceException {
        try {
            return super.open(in);

        } catch (HttpDataSource.InvalidResponseCodeException ex) {
            // was it a 401: unauthorized?
            if (401 == ex.responseCode) {
                // get file uri and headers
                Pair<Uri, Map<String, String>> uriAndHeaders = factory.mediaItem.refreshUriAndHeaders();

                if (null != uriAndHeaders) {
                    // replace the uri in the data spec
                    if (overrideUri(in, uriAndHeaders.first)) {
                        // add headers if present
                        if (null != uriAndHeaders.second && uriAndHeaders.second.size() > 0) {
                            for (String key : uriAndHeaders.second.keySet()) {
                                setRequestProperty(key, uriAndHeaders.second.get(key));
                            }
                        }

                        // reopen with new headers and url
                        return super.open(in);
                    }
                }
            }

            throw ex;
        }
    }

    /**
     * Uses reflection to set the first Uri-typed field declared on the DataSpec. Returns false
     * if there is no such field or setting fails, and open then rethrows the 401.
     */
    private boolean overrideUri(DataSpec in, Uri newUri) {
        try {
            Field[] fields = in.getClass().getDeclaredFields();

            for (Field field : fields) {
                if (Uri.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    field.set(in, newUri);
                    return true;
                }
            }

        } catch (Exception ex) {
            RouteLog.error("AudioPlayerService", "uri override error", ex);
        }

        return false;
    }
}
