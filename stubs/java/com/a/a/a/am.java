// Stand-in for the obfuscated WebSocket client's connect failure.
package com.a.a.a;

public class am extends Exception {
    public am(Throwable cause) {
        super(cause);
    }
}
