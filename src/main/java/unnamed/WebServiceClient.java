/*
 * Sends GET, POST and DELETE requests over HttpURLConnection to a base URL plus a relative path
 * and an encoded query string. Each request carries the shared headers, referer, authorization and
 * a user agent built from package info. The blocking methods retry up to retryCount extra times:
 * GET stops on any 2xx or 3xx, POST and DELETE only on 2xx. Each attempt yields a Response with
 * status, content type, raw body and any unfollowed redirect URL, or null on failure. The async
 * variants run the same loops on a new thread and post the result to a Handler created on the
 * calling thread.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class WebServiceClient {
    public Context appContext = null;
    public String authorization = null;
    /**
     * Timeouts are in seconds and are multiplied by 1000 when set on each connection.
     */
    public int connectTimeoutSeconds = 30;
    public int readTimeoutSeconds = 30;
    /**
     * Number of extra attempts after the first; 0 means a single attempt.
     */
    public int retryCount = 0;
    /**
     * Passed to doGet as its remaining redirect budget; any value above 0 also turns on
     * HttpURLConnection's own redirect following.
     */
    public int redirectLimit = 1;
    public String referer = null;
    public String userAgent = null;

    public String baseUrl = null;
    /**
     * Created lazily by addHeader; every entry is added to each GET, POST and DELETE.
     */
    public HashMap<String, String> headers = null;
    /**
     * Accepts a host that the platform's default verifier accepts, or one specific API host whose
     * certificate verifies for its www counterpart; it is installed only for URLs under that API's
     * v1 path.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        public boolean verify(final String hostname, final SSLSession session) {
            final HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            boolean result = hv.verify(hostname, session)
                    || ("api.media-player.example".equalsIgnoreCase(hostname) && hv.verify("www.media-player.example", session));
            return result;
        }
    };

    public static class Response {
        public int statusCode;
        public byte[] body;
        public String contentType;
        public String redirectUrl;
        public String text;
        public boolean isRedirect() {
            // Integer division groups statuses by class: 302/100 = 3 and 204/100 = 2.
            return statusCode / 100 == 3;
        }
        public boolean isSuccess() {
            return statusCode / 100 == 2;
        }
        public String getText() {
            // Decodes once and caches the text; when body is null, as it is for an empty response,
            // the exception is caught and logged and null is returned.
            if (this.text == null) {
                try {
                    // Only bodies longer than two bytes are checked, so a body that is just a
                    // two-byte mark decodes as UTF-8.
                    String enc = "UTF-8";
                    // a UTF-16 byte order mark selects UTF-16, otherwise UTF-8 is used
                    if (this.body.length > 2 && ((this.body[0] == (byte) 0xFF && this.body[1] == (byte) 0xFE) || (this.body[1] == (byte) 0xFF && this.body[0] == (byte) 0xFE))) {
                        enc = "UTF-16";
                    }
                    this.text = new String(this.body, enc);
                }
                catch (Exception ex) {
                    Log.e("WebserviceHelper", "encoding error", ex);
                }
            }
            return this.text;
        }
    }

    /**
     * With the async methods this is called on the thread that started the request, through its
     * Handler.
     */
    public static interface ResponseCallback {
        public void onResponse(final Response response);
    }

    public WebServiceClient(final Context ctx, final String baseUrl) {
        this(ctx, baseUrl, 0);
    }
    public WebServiceClient(final Context ctx, final String baseUrl, final int numRetries) {
        // Only the application context is kept, not the context passed in.
        this.appContext = ctx.getApplicationContext();
        this.retryCount = numRetries;
        this.baseUrl = baseUrl;
    	final String packageName = ctx.getPackageName();
        // Only this exact tracking template is filled, with the package name in place of %s; other
        // base URLs are kept as given.
        if ("http://tracking.media-player.example/track/%s".equals(this.baseUrl)) {
        	this.baseUrl = String.format(this.baseUrl, packageName);
        }
        try {
            final PackageManager pm = ctx.getPackageManager();
            final PackageInfo pi = pm.getPackageInfo(packageName, 0);
            final String version = pi.versionName;
            // isEmpty(null) is true, so the build number is always the version code.
            final String buildNumber = (TextUtils.isEmpty(null) ? String.valueOf(pi.versionCode) : null);
            // Combines version name, an extra label for one specific package, build number,
            // Android release and default locale; if the package lookup fails the error is logged
            // and userAgent stays null, so no User-Agent header is sent.
            this.userAgent = String.format(
                    "MediaPlayer/%s (%sBuild %s; Android %s; %s; gzip)",
                    version,
                    "com.valreVel.cloudPlayer".equals(packageName) ? "CloudPlayer; " : "",
                    buildNumber,
                    Build.VERSION.RELEASE,
                    Locale.getDefault().toString()
            );
        }
        catch (final Exception ex) {
            Log.e("WebserviceHelper", "user-agent error", ex);
        }
    }

    /**
     * Makes at most three attempts: an IOException waits one second and tries again, while any
     * other exception or an interrupted wait stops at once; returns null if no token was obtained.
     */
    public static String fetchAuthToken(final Context ctx, final String accountName) {
        String authToken = null;
        int remainingLoops = 3;
        while (remainingLoops-- > 0) {
            try {
                authToken = AuthTokenHelper.getToken(ctx, accountName, "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com", null);
                break;
            }
            catch (final IOException ex) {
                Log.e("WebserviceHelper", "getToken network error", ex);
                // retry
                try {
                    Thread.sleep(1000);
                }
                catch (final InterruptedException inEx) {
                    Log.e("WebserviceHelper", "getToken error", inEx);
                    break;
                }
            }
            catch (final Exception ex) {
                Log.e("WebserviceHelper", "getToken error", ex);
                break;
            }
        }
        return authToken;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public void setBearerToken(String token) {
        // Stores "Bearer " plus the token as the Authorization value for all later requests.
        setAuthorization("Bearer " + token);
    }

    /**
     * Only values are URL-encoded, keys go in as given: entries a="x y" and b="1" give
     * "a=x%20y&b=1"; null or empty params give an empty string.
     */
    public static String buildQueryString(final ParamMap<String, String> params) {
        final StringBuilder sb = new StringBuilder();
        if (params != null && params.size() > 0) {
            @SuppressWarnings("unchecked")
            final Map.Entry<String, String>[] entries = params.entryList().toArray(new Map.Entry[0]);
            for (int i = 0; i < entries.length; ++i) {
            	if (i > 0) {
            		sb.append("&");
            	}
                try {
                    final Map.Entry<String, String> entry = entries[i];
                    final String encodedValue = Uri.encode(entry.getValue());
                    sb.append(entry.getKey());
                    sb.append("=");
                    sb.append(encodedValue);
                }
                catch (final Exception ex) {
                    Log.e("WebserviceHelper", "encoding error", ex);
                }
            }
        }
        return sb.toString();
    }

    /**
     * A repeated key replaces its earlier value.
     */
    public void addHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put(key, value);
    }
    /**
     * Concatenates without adding slashes: base B, relative "items" and param id=5 give
     * "Bitems?id=5"; the '?' is added only when the query is non-empty.
     */
    public final String buildUrl(final String relativeUrl, final ParamMap<String, String> params) {
        final StringBuilder urlBuilder = new StringBuilder(this.baseUrl);
        if (!TextUtils.isEmpty(relativeUrl)) {
            urlBuilder.append(relativeUrl);
        }
        final String queryString = buildQueryString(params);
        if (queryString.length() > 0) {
            urlBuilder.append("?").append(queryString);
        }
        return urlBuilder.toString();
    }

    /**
     * HTTP DELETE method.
     * @param relativeUrl A relative URL.
     * @return An http response for the specified relative URL.
     */
    public Response deleteSimple(final String relativeUrl) {
        return deleteWithRetry(relativeUrl, null);
    }

    /**
     * HTTP DELETE method with retry.
     * @param relativeUrl A relative URL.
     * @param params Query parameters for the request.
     * @return An http response for the specified relative URL and parameters.
     */
    public Response deleteWithRetry(final String relativeUrl, final ParamMap<String, String> params) {
        // The URL is built once and reused for every attempt.
        final String url = buildUrl(relativeUrl, params); 
        Response response = null;
        // Up to retryCount + 1 attempts, stopping only on a 2xx; otherwise the last response is
        // returned, which may be null or carry an error status.
        for (int i = 0; i < this.retryCount + 1; i++) {
            if ((response = sendRequest(url, null, null, true)) != null) {
                if (response.isSuccess()) {
                    break;
                }
            }
        }
        return response;
    }

    public Response fetchRoot() {
        return doGetWithRetry(null, null);
    }

    public Response fetchPath(final String relativeUrl) {
        return doGetWithRetry(relativeUrl, null);
    }

    /**
     * redirectCount is the remaining budget for following redirects by hand; each recursive call
     * lowers it by one.
     */
    public final Response doGet(final String url, final int redirectCount) {
        HttpURLConnection connection = null;
        InputStream responseInputStream;
        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            // With a positive budget HttpURLConnection also follows redirects itself, so only
            // those it does not follow reach the manual handling below.
            connection.setInstanceFollowRedirects(redirectCount > 0);
            connection.setConnectTimeout(this.connectTimeoutSeconds * 1000);
            connection.setReadTimeout(this.readTimeoutSeconds * 1000);
            if (url.startsWith("https://api.media-player.example/api/v1/")) {
                ((HttpsURLConnection)connection).setHostnameVerifier(hostnameVerifier);
            }
            if (headers != null) {
                for (String key : headers.keySet()) {
                    connection.addRequestProperty(key, headers.get(key));
                }
            }
            // gzip is requested by default unless the caller set their own Accept-Encoding; the
            // body is decompressed later only if the server reports gzip.
            if (headers == null || headers.get("Accept-Encoding") == null) {
                connection.addRequestProperty("Accept-Encoding", "gzip");
            }
            if (this.referer != null) {
                connection.addRequestProperty("Referer", this.referer);
            }
            if (this.authorization != null) {
                connection.addRequestProperty("Authorization", this.authorization);
            }
            if (this.userAgent != null) {
                connection.addRequestProperty("User-Agent", this.userAgent);
            }
            // getInputStream throws IOException for error statuses such as 404, which lands in the
            // catch below so the error body can still be read.
            responseInputStream = new BufferedInputStream(connection.getInputStream());
        }
        catch (IOException ex4) {
            // A null connection means the URL could not be opened, so there is no status to
            // report.
            if (connection == null) {
                Log.e("WebserviceHelper", "get error", ex4);
                return null;
            }
            // get response for error
            InputStream errorStream = connection.getErrorStream();
            responseInputStream = null;
            // The error stream may be null, in which case the response keeps its status but gets
            // no body.
            if (errorStream != null) {
                responseInputStream = new BufferedInputStream(errorStream);
            }
        }
        catch (final Exception ex3) {
            // Failures that are not I/O errors end the attempt with null after disconnecting.
            Log.e("WebserviceHelper", "get error", ex3);
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
        Response r1;
        try {
            r1 = new Response();
            r1.contentType = connection.getContentType();
            r1.statusCode = connection.getResponseCode();
            // handle new url for redirects, otherwise get response body
            if (r1.statusCode == HttpURLConnection.HTTP_MOVED_TEMP || r1.statusCode == HttpURLConnection.HTTP_MOVED_PERM || r1.statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                final String newUrl = connection.getHeaderField("Location");
                if (!TextUtils.isEmpty(newUrl)) {
                    if (redirectCount > 0) {
                        // try again
                        Response result = doGet(newUrl, redirectCount - 1);
                        return result;
                    } else {
                        // return with new url
                        r1.redirectUrl = newUrl;
                    }
                }
                else {
                    Log.e("WebserviceHelper", "Redirect but missing newUrl");
                }
            }

            // A set redirectUrl skips reading, so an unfollowed redirect carries no body.
            if (responseInputStream != null && r1.redirectUrl == null) {
                String contentEncoding = connection.getHeaderField("Content-Encoding");
                if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1) {
                    responseInputStream = new GZIPInputStream(responseInputStream);
                }
                byte[] data = StreamUtils.readAll(responseInputStream);
                // An empty body leaves body null, not an empty array.
                if (data.length > 0) {
                    r1.body = data;
                }
            }
        }
        catch (final Exception ex3) {
            Log.e("WebserviceHelper", "get error", ex3);
            return null;
        }
        finally {
            // Runs on every exit from the try, including the recursive redirect return and the
            // null return on errors.
            if (responseInputStream != null) {
                try {
                    responseInputStream.close();
                }
                catch (final Exception ex2) {
                    Log.e("WebserviceHelper", "stream close error", ex2);
                }
            }
            connection.disconnect();
        }
        return r1;
    }

    /**
     * Each attempt gets the full redirect budget again, and a 3xx ends the loop, so an unfollowed
     * redirect is returned as a result.
     */
    public Response doGetWithRetry(final String relativeUrl, final ParamMap<String, String> params) {
        Response result = null;
        String url = buildUrl(relativeUrl, params);
        for (int i = 0; i < this.retryCount + 1; i++) {
            if ((result = doGet(url, this.redirectLimit)) != null) {
                if (result.isSuccess() || result.isRedirect()) {
                    break;
                }
            }
        }
        return result;
    }

    public void getAsyncWithCallback(final String relativeUrl, final ParamMap<String, String> params, final ResponseCallback responseCallback) {
        // new Handler() binds to the calling thread's Looper, so with a callback this must be
        // called from a thread that has one, and the callback then runs on that thread.
        final Handler callbackHandler = (responseCallback != null ? new Handler() : null);
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    final Response response = doGetWithRetry(relativeUrl, params);
                    // If the request throws, the error is only logged and the callback is never
                    // called; a null response is still delivered.
                    if (callbackHandler != null && responseCallback != null) {
                        callbackHandler.post(new Runnable() {
                            public void run() {
                                responseCallback.onResponse(response);
                            }
                        });
                    }
                }
                catch (final Exception ex) {
                    Log.e("WebserviceHelper", "performGetAsync error", ex);
                }
            }
        });
        thread.start();
    }

    public void getAsyncSimple(final String relativeUrl, final ResponseCallback responseCallback) {
        getAsyncWithCallback(relativeUrl, null, responseCallback);
    }

    public Response postSimple(final String relativeUrl) {
        return postWithRetry(relativeUrl, null, null, null);
    }

    /**
     * Same retry rule as deleteWithRetry: only a 2xx ends the loop early.
     */
    public Response postWithRetry(final String relativeUrl, final ParamMap<String, String> params, final String contentType, final String body) {
        final String url = buildUrl(relativeUrl, params); 
        Response response = null;
        for (int i = 0; i < this.retryCount + 1; i++) {
            if ((response = sendRequest(url, contentType, body, false)) != null) {
                if (response.isSuccess()) {
                    break;
                }
            }
        }
        return response;
    }

    /**
     * Serves both POST and DELETE, with isDelete picking the method and the error log text.
     */
    public final Response sendRequest(String url, String contentType, String body, boolean isDelete) {
        HttpURLConnection connection = null;
        byte[] bodyData = null;
        // The body is encoded before any connection is opened, so an encoding failure returns null
        // without touching the network.
        if (body != null) {
            try {
                bodyData = body.getBytes("UTF-8");
            }
            catch(Exception ex) {
                Log.e("WebserviceHelper", "encoding error", ex);
                return null;
            }
        }
        BufferedInputStream responseInputStream;
        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            // Enabling output makes HttpURLConnection send a POST; DELETE is set explicitly.
            connection.setDoOutput(!isDelete);
            if (isDelete) {
                connection.setRequestMethod("DELETE");
            }
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            if (!isDelete) {
                // a delete sends no body (and a streaming mode makes HttpURLConnection write one)
                connection.setFixedLengthStreamingMode(bodyData != null ? bodyData.length : 0);
            }
            connection.setConnectTimeout(this.connectTimeoutSeconds * 1000);
            connection.setReadTimeout(this.readTimeoutSeconds * 1000);
            if (url.startsWith("https://api.media-player.example/api/v1/")) {
                ((HttpsURLConnection)connection).setHostnameVerifier(hostnameVerifier);
            }
            // Unlike doGet, no default Accept-Encoding is added and the response is read without
            // gzip decoding.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    connection.addRequestProperty(key, headers.get(key));
                }
            }
            if (this.referer != null) {
                connection.addRequestProperty("Referer", this.referer);
            }
            if (this.authorization != null) {
                connection.addRequestProperty("Authorization", this.authorization);
            }
            if (this.userAgent != null) {
                connection.addRequestProperty("User-Agent", this.userAgent);
            }
            // The output stream is closed in finally even if writing fails; an IOException from
            // the write then goes to the catch below, which tries the error stream.
            if (bodyData != null) {
                // write to body
                BufferedOutputStream bufferedOutputStream = null;
                try {
                    bufferedOutputStream = new BufferedOutputStream(connection.getOutputStream());
                    bufferedOutputStream.write(bodyData);
                    bufferedOutputStream.flush();
                }
                finally {
                    if (bufferedOutputStream != null) {
                        try {
                            bufferedOutputStream.close();
                        }
                        catch (final Exception ex2) {
                            Log.e("WebserviceHelper", "stream close error", ex2);
                        }
                    }
                }
            }
            // open response
            responseInputStream = new BufferedInputStream(connection.getInputStream());
        }
        catch (final IOException ex) {
            if (connection == null) {
                Log.e("WebserviceHelper", !isDelete ? "post error" : "delete error", ex);
                return null;
            }
            // get response for error
            InputStream errorStream = connection.getErrorStream();
            responseInputStream = null;
            if (errorStream != null) {
                responseInputStream = new BufferedInputStream(errorStream);
            }
        }
        catch (final Exception ex) {
            Log.e("WebserviceHelper", !isDelete ? "post error" : "delete error", ex);
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
        Response responseObject;
        try {
            responseObject = new Response();
            responseObject.contentType = connection.getContentType();
            responseObject.statusCode = connection.getResponseCode();
            // There is no redirect handling here; a 3xx comes back with its status and whatever
            // body it carried.
            if (responseInputStream != null) {
                byte[] data = StreamUtils.readAll(responseInputStream);
                if (data.length > 0) {
                    responseObject.body = data;
                }
            }
        }
        catch (final Exception ex) {
            Log.e("WebserviceHelper", !isDelete ? "post error" : "delete error", ex);
            return null;
        }
        finally {
            if (responseInputStream != null) {
                try {
                    responseInputStream.close();
                }
                catch (final Exception ex2) {
                    Log.e("WebserviceHelper", "stream close error", ex2);
                }
            }
            connection.disconnect();
        }
        return responseObject;
    }

    public void postAsyncWithBody(final String relativeUrl, final ParamMap<String, String> params, final String contentType, final String body, final ResponseCallback responseCallback) {
        // Same threading rules as getAsyncWithCallback: with a callback the calling thread needs a
        // Looper, and the callback runs there.
        final Handler callbackHandler = (responseCallback != null ? new Handler() : null);
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    final Response response = postWithRetry(relativeUrl, params, contentType, body);
                    if (callbackHandler != null && responseCallback != null) {
                        callbackHandler.post(new Runnable() {
                            public void run() {
                                responseCallback.onResponse(response);
                            }
                        });
                    }
                }
                catch (final Exception ex) {
                    Log.e("WebserviceHelper", "performPostAsync error", ex);
                }
            }
        });
        thread.start();
    }

    /**
     * Returns this so calls can be chained; setRetryCount(2).setRedirectLimit(0) gives three
     * attempts with no redirect following.
     */
    public WebServiceClient setRetryCount(int count) {
        this.retryCount = count;
        return this;
    }

    public WebServiceClient setRedirectLimit(int count) {
        this.redirectLimit = count;
        return this;
    }
}
