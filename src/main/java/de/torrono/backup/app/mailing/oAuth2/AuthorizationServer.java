/*
 * Runs a one-shot HTTP listener on the loopback address to catch the OAuth2 sign-in redirect.
 * startServer binds the port and path of the first client's redirect URI in oauth2.yml and waits
 * up to five minutes on a future. That future is completed by handle with the code from the query
 * string, or by stopServer with null. The future is shared through the static pending field under
 * the class lock, and the outcome is also left in authorizationCode.
 */
package de.torrono.backup.app.mailing.oAuth2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Receives the provider's redirect after sign-in on loopback, at the port and path of the
 * configured redirect URI, and hands back the authorization code.
 */
public class AuthorizationServer {

    /**
     * Holds the outcome of the last startServer run, null included, until the next run overwrites
     * it.
     */
    public static String authorizationCode;

    private static final long TIMEOUT_MINUTES = 5;
    /**
     * Future of the waiting startServer call, or null when none waits; touched only under the
     * class lock, which static synchronized stopServer also takes.
     */
    private static CompletableFuture<String> pending;

    private AuthorizationServer() {
    }

    /**
     * Blocks until the redirect brings a code; null after an error, a time-out or stopServer().
     */
    public static String startServer() throws Exception {
        URI redirectUri = URI.create(OAuthConfig.loadFromYaml("oauth2.yml").getClient().values().iterator().next().getRedirectUri());
        CompletableFuture<String> result = new CompletableFuture<>();
        // The redirect URI must name a port: without one getPort gives -1, which InetSocketAddress
        // refuses.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), redirectUri.getPort()), 0);
        // A redirect URI with no path gives an empty string here, so the root context is used
        // instead.
        server.createContext(redirectUri.getPath().isEmpty() ? "/" : redirectUri.getPath(), exchange -> handle(exchange, result));
        synchronized (AuthorizationServer.class) {
            pending = result;
        }
        server.start();
        try {
            authorizationCode = result.get(TIMEOUT_MINUTES, TimeUnit.MINUTES);
        } catch (TimeoutException e) {
            authorizationCode = null;
        } finally {
            server.stop(0);
            synchronized (AuthorizationServer.class) {
                // Clears pending only if it still holds this run's future, so a later run's future
                // is not dropped.
                if (pending == result) {
                    pending = null;
                }
            }
        }
        return authorizationCode;
    }

    /**
     * Releases a waiting startServer(); does nothing when none runs.
     */
    public static synchronized void stopServer() {
        if (pending != null) {
            pending.complete(null);
        }
    }

    private static void handle(HttpExchange exchange, CompletableFuture<String> result) throws IOException {
        String code = queryParameter(exchange.getRequestURI().getRawQuery(), "code");
        String error = queryParameter(exchange.getRequestURI().getRawQuery(), "error");
        String page = code != null && error == null
                ? "<html><body><h3>Anmeldung erfolgreich.</h3>Sie k&ouml;nnen dieses Fenster schlie&szlig;en.</body></html>"
                : "<html><body><h3>Anmeldung fehlgeschlagen.</h3></body></html>";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        // Completes only after the page is sent; an error parameter or a missing code both yield
        // null, and later requests leave the completed future unchanged.
        result.complete(error == null ? code : null);
    }

    /**
     * Returns the decoded value of the first pair whose raw key equals name, skipping pairs
     * without '=' or with an empty key; for code=a%2Fb&state=x and name code it returns a/b.
     */
    private static String queryParameter(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
