// Stand-in for the game-center server, which is outside this project: a small in-memory HTTP server
// on 127.0.0.1 (JDK com.sun.net.httpserver), started in-process by the example and the tests.
// TODO(skeleton): completed by the owner of issue 3.
package com.privebex.gamecenter;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public final class GameCenterStubServer {
    private HttpServer server;
    private int port;

    /** Starts on a free port of 127.0.0.1. */
    public static GameCenterStubServer start() {
        GameCenterStubServer stub = new GameCenterStubServer();
        stub.listen(0);
        return stub;
    }

    private void listen(int wanted) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", wanted), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        port = server.getAddress().getPort();
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Stops answering; state is kept for resume(). */
    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Listens again on the same port after stop(). */
    public void resume() {
        listen(port);
    }
}
