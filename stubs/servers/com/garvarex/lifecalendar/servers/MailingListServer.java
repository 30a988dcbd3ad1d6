// Stands in for the mailing-list API's "create a list member" call (Mailgun: POST /v3/lists/<list>/members, Basic auth
// "api":<key>, form fields address, name, subscribed), which DataStore.subscribeToMailingList posts to and which can't be
// reached here. Keeps the members in memory and answers as the list API does. Address: setting mailing_list_url.
package com.garvarex.lifecalendar.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class MailingListServer {

    /** The key the app sends (DataStore.subscribeToMailingList). */
    static final String API_KEY = "MAILGUN_API_KEY_PLACEHOLDER";

    /** One list member as the list API keeps it. */
    public static class Member {
        public final String address;
        public final String name;
        public final boolean subscribed;

        Member(String address, String name, boolean subscribed) {
            this.address = address;
            this.name = name;
            this.subscribed = subscribed;
        }

        String toJson() {
            return "{\"address\": " + quote(address) + ", \"name\": " + quote(name)
                    + ", \"subscribed\": " + subscribed + ", \"vars\": {}}";
        }
    }

    private final HttpServer server;
    private final Map<String, Member> members = new LinkedHashMap<>();

    private MailingListServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Any method and any path under /v3/lists/ is treated as a member creation into one shared
        // set of members, whereas Mailgun keeps each list apart and routes by method and path.
        server.createContext("/v3/lists/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String expected = "Basic " + Base64.getEncoder().encodeToString(
                        ("api:" + API_KEY).getBytes(StandardCharsets.UTF_8));
                if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer(exchange, 401, "Forbidden");
                    return;
                }
                Map<String, String> form = new LinkedHashMap<>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                String address = form.get("address");
                String subscribed = form.get("subscribed");
                // The vars field is never read, so every member is answered with empty vars,
                // unlike Mailgun, which stores them.
                Member member = new Member(address, form.containsKey("name") ? form.get("name") : "",
                        subscribed == null || subscribed.equalsIgnoreCase("true") || subscribed.equalsIgnoreCase("yes"));
                synchronized (members) {
                    // The upsert field is ignored, so a known address always gets 400 here, while
                    // Mailgun updates the member when upsert is yes.
                    if (members.containsKey(address)) {
                        answer(exchange, 400, "{\"message\": " + quote("Address already exists '" + address + "'") + "}");
                        return;
                    }
                    members.put(address, member);
                }
                answer(exchange, 200, "{\"member\": " + member.toJson()
                        + ", \"message\": \"Mailing list member has been created\"}");
            }
        });
        server.start();
    }

    /** Starts the server on localhost at the given port. */
    public static MailingListServer start(int port) throws IOException {
        return new MailingListServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The member with this address, or null. */
    public Member member(String address) {
        synchronized (members) {
            return members.get(address);
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
