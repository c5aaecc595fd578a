// Stand-in for the obfuscated WebSocket client's listener.
package com.a.a.a;

public abstract class ak {
    /** Receives a text message. */
    public void a(aj webSocket, String text) {
    }
}
