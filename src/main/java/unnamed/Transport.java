/*
 * Sends an HTTP request with a timeout, and offers a reset.
 */
package unnamed;

import java.io.IOException;

public interface Transport {
    HttpResponse2 execute(HttpRequest2 request, long timeout) throws IOException;
    
    void reset();
}
