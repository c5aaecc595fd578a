// Stand-in for the obfuscated WebSocket client's socket: hands on to nv-websocket-client.
package com.a.a.a;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;

public class aj {
    private final WebSocket socket;

    aj(WebSocket socket) {
        this.socket = socket;
    }

    /** Adds a header to the opening handshake. */
    public aj a(String name, String value) {
        socket.addHeader(name, value);
        return this;
    }

    /** Adds a listener that receives each text message. */
    public aj a(final ak listener) {
        socket.addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, String text) {
                listener.a(aj.this, text);
            }
        });
        return this;
    }

    /** Connects. */
    public aj f() throws am {
        try {
            socket.connect();
        } catch (WebSocketException e) {
            throw new am(e);
        }
        return this;
    }

    /** Sends a text message. */
    public aj a(String text) {
        socket.sendText(text);
        return this;
    }

    /** Sends a binary message. */
    public aj a(byte[] data) {
        socket.sendBinary(data);
        return this;
    }

    /** Disconnects. */
    public aj g() {
        socket.disconnect();
        return this;
    }
}
