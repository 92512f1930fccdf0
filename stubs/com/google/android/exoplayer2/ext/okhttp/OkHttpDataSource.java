/*
 * Every request is a GET built from the DataSpec's URI, headers and byte range, so the DataSpec's
 * HTTP method and body are never sent, unlike ExoPlayer's OkHttpDataSource, which uses them.
 */
package com.google.android.exoplayer2.ext.okhttp;

// Stand-in for ExoPlayer's OkHttp extension (com.google.android.exoplayer:extension-okhttp is not served):
// an HttpDataSource that makes its requests through an OkHttp Call.Factory. Only what the app calls.

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {
    private final Call.Factory callFactory;
    private final String userAgent;
    private final RequestProperties defaultRequestProperties;
    private final RequestProperties requestProperties = new RequestProperties();
    private DataSpec dataSpec;
    private Response response;
    private InputStream body;
    private long bytesLeft;

    public OkHttpDataSource(Call.Factory callFactory, String userAgent, TransferListener listener, RequestProperties defaultRequestProperties) {
        super(true);
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.defaultRequestProperties = defaultRequestProperties;
        if (listener != null)
            addTransferListener(listener);
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        transferInitializing(dataSpec);
        Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
        if (defaultRequestProperties != null)
            for (Map.Entry<String, String> header : defaultRequestProperties.getSnapshot().entrySet())
                request.header(header.getKey(), header.getValue());
        for (Map.Entry<String, String> header : requestProperties.getSnapshot().entrySet())
            request.header(header.getKey(), header.getValue());
        for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet())
            request.header(header.getKey(), header.getValue());
        // No "Accept-Encoding: identity" header is added when the DataSpec lacks FLAG_ALLOW_GZIP,
        // unlike ExoPlayer's class, so OkHttp may ask for a gzip body here.
        if (userAgent != null)
            request.header("User-Agent", userAgent);
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET)
            request.header("Range", "bytes=" + dataSpec.position + "-"
                    + (dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1)));
        try {
            response = callFactory.newCall(request.build()).execute();
            body = response.body().byteStream();
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect", e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        if (!response.isSuccessful()) {
            byte[] errorBody;
            try {
                errorBody = response.body().bytes();
            } catch (IOException e) {
                errorBody = new byte[0];
            }
            Map<String, List<String>> headers = response.headers().toMultimap();
            int code = response.code();
            String message = response.message();
            closeResponse();
            throw new InvalidResponseCodeException(code, message, headers, dataSpec, errorBody);
        }
        try {
            // a server that ignores the range answers 200 with the whole body
            if (response.code() == 200 && dataSpec.position != 0 && body.skip(dataSpec.position) < dataSpec.position)
                throw new IOException("body shorter than the requested position");
        } catch (IOException e) {
            closeResponse();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        long contentLength = response.body().contentLength();
        bytesLeft = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                : contentLength == -1 ? C.LENGTH_UNSET : response.code() == 200 ? contentLength - dataSpec.position : contentLength;
        transferStarted(dataSpec);
        return bytesLeft;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        if (length == 0)
            return 0;
        if (bytesLeft == 0)
            return C.RESULT_END_OF_INPUT;
        try {
            int read = body.read(buffer, offset, bytesLeft == C.LENGTH_UNSET ? length : (int) Math.min(length, bytesLeft));
            if (read == -1)
                return C.RESULT_END_OF_INPUT;
            if (bytesLeft != C.LENGTH_UNSET)
                bytesLeft -= read;
            bytesTransferred(read);
            return read;
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
    }

    @Override
    public void close() {
        if (response != null) {
            closeResponse();
            transferEnded();
        }
    }

    private void closeResponse() {
        response.close();
        response = null;
        body = null;
    }

    @Override
    public Uri getUri() {
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    @Override
    public int getResponseCode() {
        return response == null ? -1 : response.code();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        requestProperties.clear();
    }
}
