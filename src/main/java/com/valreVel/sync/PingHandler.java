package com.valreVel.sync;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Answers /ping. A ping from the client that is syncing pushes the 60 s sync deadline back.
 */
public class PingHandler implements HttpRequestHandler {
    public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) throws HttpException, IOException {
        final SyncService service = (SyncService) context.getAttribute("service");
        if (service.isSyncingWith((String) context.getAttribute("RemoteAddress"))) {
            service.resetPingTimer();
        }
        response.setStatusCode(HttpStatus.SC_OK);
    }
}
