package com.valreVel.sync;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;

/**
 * Accepts the sync clients' connections on the server port and serves each connection on its own
 * thread. Every request gets a context whose parent is the service's, holding the client's
 * address as RemoteAddress; after each request the service may schedule the release of the locks
 * the request took.
 */
public class RequestListenerThread extends Thread {
    public final ServerSocket serverSocket;
    public final HttpService httpService;
    public final HttpContext serviceContext;
    public final Set<HttpServerConnection> connections = ConcurrentHashMap.newKeySet();

    /** Binds the port at once, so a port in use throws BindException here. */
    public RequestListenerThread(final int port, final HttpRequestHandlerRegistry registry, final HttpContext context) throws IOException {
        super("RequestListenerThread");
        this.serviceContext = context;
        this.serverSocket = new ServerSocket();
        this.serverSocket.setReuseAddress(true);
        this.serverSocket.bind(new InetSocketAddress(port));
        // the registry matches the path alone, without the query
        this.httpService = new HttpService(
                HttpProcessorBuilder.create().add(new ResponseDate()).add(new ResponseContent())
                        .add(new ResponseConnControl()).build(),
                DefaultConnectionReuseStrategy.INSTANCE, DefaultHttpResponseFactory.INSTANCE,
                request -> registry.lookup(request.getRequestLine().getUri().split("\\?", 2)[0]));
    }

    public void run() {
        Log.d(TAG, "listening on port " + this.serverSocket.getLocalPort());
        while (!this.serverSocket.isClosed()) {
            try {
                final Socket socket = this.serverSocket.accept();
                final DefaultBHttpServerConnection connection = new DefaultBHttpServerConnection(8 * 1024);
                connection.bind(socket);
                final Thread worker = new Thread(() -> serve(connection, socket.getInetAddress().getHostAddress()), "SyncConnection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (!this.serverSocket.isClosed()) {
                    Log.e(TAG, "accept error", e);
                }
            }
        }
        Log.d(TAG, "stopped listening");
    }

    public final void serve(final HttpServerConnection connection, final String remoteAddress) {
        final SyncService service = (SyncService) this.serviceContext.getAttribute("service");
        this.connections.add(connection);
        try {
            while (!this.serverSocket.isClosed() && connection.isOpen()) {
                final HttpContext context = new BasicHttpContext(this.serviceContext);
                context.setAttribute("RemoteAddress", remoteAddress);
                this.httpService.handleRequest(connection, context);
                service.scheduleLockRelease(context);
            }
        } catch (ConnectionClosedException e) {
            Log.d(TAG, "client closed the connection");
        } catch (Exception e) {
            Log.e(TAG, "error serving " + remoteAddress, e);
        } finally {
            this.connections.remove(connection);
            try {
                connection.shutdown();
            } catch (IOException e) {
                Log.e(TAG, "error closing connection", e);
            }
        }
    }

    /** Closes the server socket, which ends the accept loop, and drops the clients' open connections. */
    public void terminate() throws IOException {
        this.serverSocket.close();
        for (final HttpServerConnection connection : this.connections) {
            connection.shutdown();
        }
    }

    private static final String TAG = "RequestListenerThread";
}
