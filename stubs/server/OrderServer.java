/*
 * Stand-in for the order server that OrderWatcherService polls (the real backend can't be had here).
 * Listens on loopback; every request needs the header "X-Api-Key: <apiKey>", else 401.
 *   POST /orders           keeps a new order and answers {"id": N}, N being the next id
 *   GET  /orders?after=N   answers a JSON array of the orders after id N: [{"id": N+1}, ...]
 * Runs alone: java stubs/server/OrderServer.java <port> <apiKey>
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class OrderServer {
    public final HttpServer http;
    private int orders;

    public OrderServer(int port, String apiKey) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/orders", exchange -> {
            String body;
            int status = 200;
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
                status = 401;
                body = "{\"error\": \"wrong api key\"}";
            } else if ("POST".equals(exchange.getRequestMethod())) {
                body = "{\"id\": " + add() + "}";
            } else {
                String query = exchange.getRequestURI().getQuery();
                body = after(query == null ? 0 : Integer.parseInt(query.replaceAll(".*after=(\\d+).*", "$1")));
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
    }

    /** Keeps a new order and returns its id. */
    public synchronized int add() {
        return ++orders;
    }

    private synchronized String after(int id) {
        StringBuilder json = new StringBuilder("[");
        for (int next = id + 1; next <= orders; next++) {
            json.append(next > id + 1 ? ", " : "").append("{\"id\": ").append(next).append('}');
        }
        return json.append(']').toString();
    }

    public static void main(String[] args) throws IOException {
        new OrderServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Order server on http://127.0.0.1:" + args[0] + "/orders");
    }
}
