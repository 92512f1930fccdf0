/*
 * Runs the JDK's HttpServer on loopback with a single handler. It counts requests in a shared
 * counter and answers each one with a gzip body echoing the X-Token header. The status depends on
 * the path and the count. The test fetches /flaky with retries, checking the outcome, decoded text
 * and request count. It then fetches /missing after moving the counter past the failing range.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

/**
 * Fetching a feed as the podcast provider and the playlist import do: retries on failure, gzip, the
 * request headers and the response's status and text.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest {
    private HttpServer server;
    /**
     * Shared between the server's handler thread and the test; the assertions read it as the total
     * number of requests made.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // /flaky fails twice before it answers; /missing never does
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            int count = requests.incrementAndGet();
            // /flaky succeeds only from the third request of the run onward.
            boolean ok = exchange.getRequestURI().getPath().equals("/flaky") && count > 2;
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
                // The echoed token shows the client's added header reached the server: "abc" gives
                // "feed for abc".
                gzip.write(("feed for " + exchange.getRequestHeaders().getFirst("X-Token")).getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            // Status: 200 when ok, otherwise 503 for the first two requests and 404 after. For
            // example, /flaky gets 503, 503, then 200.
            exchange.sendResponseHeaders(ok ? 200 : count <= 2 ? 503 : 404, gzipped.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(gzipped.toByteArray());
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of zero stops the server at once.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void retriesUntilSuccessAndGivesUpAfterTheRetryCount() {
        WebServiceClient client = new WebServiceClient(RuntimeEnvironment.getApplication(), url("/flaky")).setRetryCount(3);
        client.addHeader("X-Token", "abc");
        WebServiceClient.Response response = client.fetchRoot();
        assertTrue(response.isSuccess());
        assertEquals("feed for abc", response.getText());
        // Three requests: two 503s and then the 200, within a retry count of 3.
        assertEquals(3, requests.get());

        // Starting the counter at 10 makes every /missing request count above 2, so each one gets
        // 404, not 503.
        requests.set(10);
        response = new WebServiceClient(RuntimeEnvironment.getApplication(), url("/missing")).setRetryCount(2).fetchRoot();
        assertFalse(response.isSuccess());
        assertEquals(404, response.statusCode);
        // 13 = 10 + 3: a retry count of 2 made three requests in all, the first plus two retries.
        assertEquals(13, requests.get());
    }
}
