// SKELETON: stand-in for a SHOUTcast server (to be written).
package shoutcast;

import java.io.IOException;

public final class ShoutcastServer {
    public static ShoutcastServer start(int port) throws IOException {
        return new ShoutcastServer();
    }

    public void stop() {
    }
}
