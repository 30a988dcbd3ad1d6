// Stands in for Twitter's profile call (GET /1.1/account/verify_credentials.json, OAuth-signed), which AccountsManager
// makes after a Twitter sign-in and which can't be reached here. Answers the stand-in Twitter account's profile
// (com.parse.StandinAccount.twitter) to a request signed with its stand-in token (com.parse.twitter.Twitter.signRequest),
// and Twitter's 401 otherwise. Address: setting twitter_verify_credentials_url.
package com.garvarex.lifecalendar.servers;

import com.parse.StandinAccount;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TwitterProfileServer {

    private final HttpServer server;

    private TwitterProfileServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/1.1/account/verify_credentials.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandinAccount account = StandinAccount.twitter;
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String body;
                int status;
                // Only the token is checked here; the signature, nonce and timestamp are ignored,
                // unlike Twitter, which rejects a request whose OAuth 1.0a signature doesn't
                // verify.
                if (authorization == null || !authorization.startsWith("OAuth ")
                        || !authorization.contains("oauth_token=\"standin-twitter-" + account.id + "\"")) {
                    status = 401;
                    body = "{\"errors\": [{\"code\": 89, \"message\": \"Invalid or expired token.\"}]}";
                } else {
                    String query = exchange.getRequestURI().getQuery();
                    status = 200;
                    // The email is added whenever the query holds include_email=true, unlike
                    // Twitter, which also needs the app granted email access.
                    body = "{\"id_str\": " + MailingListServer.quote(account.id)
                            + ", \"name\": " + MailingListServer.quote(account.name)
                            + ", \"screen_name\": " + MailingListServer.quote(account.screenName)
                            + (query != null && query.contains("include_email=true")
                                    ? ", \"email\": " + MailingListServer.quote(account.email) : "")
                            + "}";
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    /** Starts the server on localhost at the given port. */
    public static TwitterProfileServer start(int port) throws IOException {
        return new TwitterProfileServer(port);
    }

    public void stop() {
        server.stop(0);
    }
}
