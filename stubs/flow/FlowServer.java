/*
 * Stand-in for the Flow server's REST API, on localhost: checks the Basic credentials of every request,
 * answers 401 when they differ from its own and 200 otherwise, and prints (and keeps) one line per request:
 * status, method, path with query, body.
 */
package flow;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class FlowServer {

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final HttpServer server;

    public FlowServer(int port, String username, String password) throws IOException {
        final String credentials = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .lines().collect(Collectors.joining("\n"));
            int status = credentials.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401;
            String line = status + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
            System.out.println(line);
            requests.add(line);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        FlowServer flow = new FlowServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Flow stand-in on port " + flow.server.getAddress().getPort());
    }
}
