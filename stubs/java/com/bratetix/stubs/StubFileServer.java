package com.bratetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the SDK's servers (media info, media and the engine's library file server): a
 * small HTTP server on loopback that serves the files of one folder by their path.
 */
public class StubFileServer {

    private final HttpServer mServer;
    private final File mRoot;

    public StubFileServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    /** The address of the folder's root, with no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(mRoot, exchange.getRequestURI().getPath());
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(mRoot.getCanonicalPath());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
