package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the host that Google Play gives the expansion file from: it serves the given
 * bytes on loopback, from the offset that a "Range: bytes=N-" header asks for, in slow chunks so
 * that a download can be paused on its way.
 */
public class ExpansionFileHost {
    private final HttpServer server;
    private final byte[] file;

    public ExpansionFileHost(byte[] file) throws IOException {
        this.file = file;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/main.obb";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        // A range's end offset is ignored; everything from N to the file's end is sent.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        exchange.sendResponseHeaders(range == null ? 200 : 206, file.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = from; at < file.length; at += 4096) {
                out.write(file, at, Math.min(4096, file.length - at));
                out.flush();
                Thread.sleep(2);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
