/*
 * A stand-in for the MathHub site, used by the project's tests and start command: it keeps the
 * bodies posted to /mh/update_errors (STeXMMTWorkflow posts `path=...` there) and answers a GET of
 * the same path with them, one per line.
 * In-process: MathHubStub.start(port) ... stop(). Command line: java -cp target/classes
 * mathhubstub.MathHubStub [port] (default 8282, so mathhuburl = http://localhost:8282).
 */
package mathhubstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MathHubStub {
    final List<String> posted = new ArrayList<>();
    HttpServer server;

    public static MathHubStub start(int port) throws IOException {
        MathHubStub stub = new MathHubStub();
        stub.server = HttpServer.create(new InetSocketAddress(port), 0);
        stub.server.createContext("/mh/update_errors", stub::handle);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("POST")) {
            posted.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        byte[] out = ex.getRequestMethod().equals("GET") ? String.join("\n", posted).getBytes(StandardCharsets.UTF_8) : new byte[0];
        ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8282);
    }
}
