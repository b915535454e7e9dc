// Stand-in for a SHOUTcast v1 server (the live stream's source), written for this project.
package shoutcast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves an endless stream of silent MP3 frames on any path, counting each open stream connection
 * as a listener, and the SHOUTcast v1 status page /7.html computed from its own state:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * Listens on the loopback address only.
 */
public final class ShoutcastServer {
    public static final int MAX_LISTENERS = 32;
    /** In kbps. */
    public static final int BITRATE = 128;
    /** One MPEG-1 Layer III frame at 128 kbps and 44.1 kHz lasts 26 ms. */
    private static final int FRAME_MILLIS = 26;

    private final ServerSocket server;
    private final Set<Socket> connections = new HashSet<>();
    private final Set<InetAddress> everyone = new HashSet<>();
    private int listeners;
    private int peak;
    private volatile String title = "Midnight Session, Live";

    private ShoutcastServer(ServerSocket server) {
        this.server = server;
    }

    /** Starts serving on the loopback port. */
    public static ShoutcastServer start(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ShoutcastServer shoutcast = new ShoutcastServer(socket);
        daemon(shoutcast::accept);
        return shoutcast;
    }

    /** Closes the port and every open connection. Stopping twice does nothing more. */
    public void stop() {
        close(server);
        synchronized (this) {
            for (Socket client : connections) {
                close(client);
            }
            connections.clear();
        }
    }

    /** The title that the status page gives for the song now playing. */
    public void setTitle(String title) {
        this.title = title;
    }

    /** The body of /7.html. */
    private synchronized String status() {
        // Status is always 1 here; a real SHOUTcast v1 server reports 0 while no source is
        // connected.
        return listeners + ",1," + peak + "," + MAX_LISTENERS + "," + everyone.size() + "," + BITRATE + "," + title;
    }

    private void accept() {
        while (true) {
            final Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                if (server.isClosed()) {
                    close(client);
                    return;
                }
                connections.add(client);
            }
            daemon(() -> serve(client));
        }
    }

    private void serve(Socket client) {
        try {
            BufferedReader in = new BufferedReader(
                new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String line = request; line != null && line.length() > 0; ) {
                line = in.readLine();
            }
            if (request == null) {
                return;
            }
            String[] words = request.split(" ");
            String path = words.length > 1 ? words[1].replaceAll("\\?.*$", "") : "/";
            OutputStream out = client.getOutputStream();
            if ("/7.html".equals(path)) {
                byte[] body = ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
            } else {
                stream(client, out);
            }
        } catch (IOException e) {
            // The client left or the server stopped.
        } finally {
            synchronized (this) {
                connections.remove(client);
            }
            close(client);
        }
    }

    /** Sends silent frames until the listener leaves, counting it as a listener meanwhile. */
    private void stream(Socket client, OutputStream out) throws IOException {
        synchronized (this) {
            // No limit applies: listeners past MAX_LISTENERS are served, where a real server turns
            // them away.
            listeners++;
            peak = Math.max(peak, listeners);
            everyone.add(client.getInetAddress());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + BITRATE + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
            // Frame header: MPEG-1 Layer III, no CRC, 128 kbps, 44.1 kHz, joint stereo; silent body.
            byte[] frame = new byte[144 * BITRATE * 1000 / 44100];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            while (true) {
                out.write(frame);
                out.flush();
                Thread.sleep(FRAME_MILLIS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "shoutcast");
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}
