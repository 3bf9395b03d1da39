// Stand-in for the number-verification API that services.NexmoService calls (a Nexmo-style Verify API), whose
// server can't be had: /verify/json sends a code by SMS and gives a request id, /verify/check/json checks the code
// typed; replies are JSON with "status" "0" on success. It keeps the numbers it has verified.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class VerifyApiServer {

    /** request id → { number, code } */
    private static final Map<String, String[]> requests = new ConcurrentHashMap<>();
    private static final Map<String, String> lastCodes = new ConcurrentHashMap<>();
    private static final Set<String> verifiedNumbers = ConcurrentHashMap.newKeySet();
    private static final Http.Server server = new Http.Server(false)
            .serve("/verify/json", VerifyApiServer::request)
            .serve("/verify/check/json", VerifyApiServer::check);

    private VerifyApiServer() {
    }

    /** Starts the server (once) and gives its base URL. */
    public static String start() throws IOException {
        return server.start();
    }

    /** The code last sent by SMS to the number, or null (for tests). */
    public static String lastCodeFor(String number) {
        return lastCodes.get(number);
    }

    public static boolean isVerified(String number) {
        return verifiedNumbers.contains(number);
    }

    /** number → request_id, status. */
    private static void request(HttpExchange exchange) throws IOException {
        String number = Http.params(exchange).get("number");
        if (number == null || number.isEmpty()) {
            Http.json(exchange, 200, Http.object("status", "2", "error_text", "Missing number"));
            return;
        }
        String requestId = Http.digits(16);
        String code = Http.digits(4);
        requests.put(requestId, new String[]{number, code});
        lastCodes.put(number, code);
        Http.json(exchange, 200, Http.object("request_id", requestId, "status", "0"));
        // The text goes out once the request is answered.
        SmsCenter.send(number, "Your WiFire code is " + code);
    }

    /** request_id, code → request_id, status. */
    private static void check(HttpExchange exchange) throws IOException {
        Map<String, String> params = Http.params(exchange);
        String requestId = params.get("request_id");
        String[] request = requestId == null ? null : requests.get(requestId);
        if (request == null) {
            Http.json(exchange, 200, Http.object("request_id", requestId, "status", "6", "error_text", "No such request"));
        } else if (!request[1].equals(params.get("code"))) {
            Http.json(exchange, 200, Http.object("request_id", requestId, "status", "16", "error_text", "Wrong code"));
        } else {
            requests.remove(requestId);
            verifiedNumbers.add(request[0]);
            Http.json(exchange, 200, Http.object("request_id", requestId, "status", "0"));
        }
    }
}
