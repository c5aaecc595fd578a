// Stand-in for the obfuscated WebSocket client's factory: hands on to nv-websocket-client.
package com.a.a.a;

import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;

public class ao {
    private final WebSocketFactory factory = new WebSocketFactory();

    /** Creates an unconnected socket for the given ws:// address. */
    public aj a(String url) throws IOException {
        return new aj(factory.createSocket(url));
    }
}
