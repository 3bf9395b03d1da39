// Stand-in for the connectivity check (generate_204) that WiFiStateService, WiFireAutoLogin and
// GenericLoginActivity probe, behind a captive portal: before its login form is submitted /generate_204 redirects
// (302, Location) to the form; after, it answers 204. Stopped, it is unreachable, as on a local-only network.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class CaptivePortalServer {

    private static final String loginPage = "<!DOCTYPE html>\n<html><head><title>Wi-Fi login</title></head><body>\n"
            + "<form method=\"post\" action=\"/login\">\n"
            + "<input type=\"tel\" name=\"phone\" placeholder=\"Phone number\">\n"
            + "<label><input type=\"checkbox\" name=\"accept\" value=\"yes\"> I accept the terms</label>\n"
            + "<button type=\"submit\">Connect</button>\n"
            + "</form>\n</body></html>\n";
    private static final String connectedPage = "<!DOCTYPE html>\n<html><head><title>Connected</title></head>"
            + "<body><p>You are connected.</p></body></html>\n";

    private static final Http.Server server = new Http.Server(true)
            .serve("/generate_204", CaptivePortalServer::probe)
            .serve("/login", CaptivePortalServer::login);
    private static volatile boolean loggedIn = false;

    private CaptivePortalServer() {
    }

    /**
     * Starts the server (once) and gives its base URL. A restart takes the port it had before, because the code
     * keeps the probe address it read first.
     */
    public static String start() throws IOException {
        return server.start();
    }

    public static void stop() {
        server.stop();
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /** Ends the login, so the portal catches the next probe again. */
    public static void logout() {
        loggedIn = false;
    }

    private static void probe(HttpExchange exchange) throws IOException {
        if (loggedIn) {
            Http.send(exchange, 204, null, new byte[0]);
        } else {
            // The form is named by another host name than the probe, as a portal's own pages are.
            exchange.getResponseHeaders().set("Location",
                    "http://localhost:" + exchange.getLocalAddress().getPort() + "/login");
            Http.send(exchange, 302, null, new byte[0]);
        }
    }

    private static void login(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            Http.readBody(exchange);
            loggedIn = true;
            Http.send(exchange, 200, "text/html; charset=utf-8", connectedPage.getBytes(StandardCharsets.UTF_8));
        } else {
            Http.send(exchange, 200, "text/html; charset=utf-8", loginPage.getBytes(StandardCharsets.UTF_8));
        }
    }
}
