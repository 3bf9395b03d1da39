// Stand-in for the app's login API (services.LoginApiService), whose server can't be had: it verifies a phone
// number by an SMS code or a missed call, keeps the verified numbers with their uid ("phone:<number>") and RADIUS
// credentials, and keeps the social profile sent for each. As the real backend's user record would, it puts the
// profile's name and photo address as displayName and profileImageURL under users/<uid> of the app's database (the
// Firebase stand-in's default tree). Requests are form-encoded POSTs, replies JSON.
package servers;

import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LoginApiServer {

    private static final Map<String, Verification> requests = new ConcurrentHashMap<>();
    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Map<String, String> lastCodes = new ConcurrentHashMap<>();
    /** Missed calls the phone network has seen, as "from>to". */
    private static final Set<String> missedCalls = ConcurrentHashMap.newKeySet();
    private static final Http.Server server = new Http.Server(false)
            .serve("/validate", LoginApiServer::validate)
            .serve("/verify", LoginApiServer::verify)
            .serve("/profile", LoginApiServer::profile);

    private LoginApiServer() {
    }

    private static final class Verification {
        final String number;
        final String method;
        final String code;
        final String dialingNumber;

        Verification(String number, String method, String code, String dialingNumber) {
            this.number = number;
            this.method = method;
            this.code = code;
            this.dialingNumber = dialingNumber;
        }
    }

    private static final class Account {
        final String uid;
        final String radiusId;
        final String radiusUsername;
        final String radiusPassword;
        volatile String loginUid;
        volatile String social;

        Account(String number, int index) {
            uid = "phone:" + number;
            radiusId = String.valueOf(index);
            radiusUsername = number.replace("+", "");
            radiusPassword = Http.digits(8);
        }
    }

    /** Starts the server (once) and gives its base URL. */
    public static String start() throws IOException {
        return server.start();
    }

    /** The code last sent by SMS to the number, or null (for tests). */
    public static String lastCodeFor(String number) {
        return lastCodes.get(number);
    }

    /** The phone network reports a missed call from one number to another. */
    public static void missedCall(String from, String to) {
        missedCalls.add(from + ">" + to);
    }

    /** POST number, method (sms or cli) → request_id, method, dialing_number. */
    private static void validate(HttpExchange exchange) throws IOException {
        Map<String, String> params = Http.params(exchange);
        String number = params.get("number");
        String method = params.get("method");
        if (number == null || number.isEmpty() || !("sms".equals(method) || "cli".equals(method))) {
            Http.json(exchange, 400, Http.object("error", "number and method (sms or cli) are required"));
            return;
        }
        String requestId = Http.digits(16);
        String code = null;
        String dialingNumber = null;
        if (method.equals("sms")) {
            code = Http.digits(4);
            lastCodes.put(number, code);
        } else {
            // Line numbers 555-0100 to 555-0199 are set aside for fiction, so no real line is dialled.
            dialingNumber = "+121255501" + Http.digits(2);
        }
        requests.put(requestId, new Verification(number, method, code, dialingNumber));
        Http.json(exchange, 200, Http.object("request_id", requestId, "method", method, "dialing_number", dialingNumber));
        // The text goes out once the request is answered.
        if (code != null) {
            SmsCenter.send(number, "Your WiFire verification code is " + code);
        }
    }

    /** POST number, request_id, method, pin (sms only) → verified, uid, radius_username, radius_password, radius_id, new_user. */
    private static void verify(HttpExchange exchange) throws IOException {
        Map<String, String> params = Http.params(exchange);
        String number = params.get("number");
        String requestId = params.get("request_id");
        Verification verification = requestId == null ? null : requests.get(requestId);
        boolean verified = false;
        if (verification != null && verification.number.equals(number) && verification.method.equals(params.get("method"))) {
            if (verification.method.equals("sms")) {
                verified = verification.code.equals(params.get("pin"));
            } else {
                verified = missedCalls.remove(number + ">" + verification.dialingNumber);
            }
        }
        if (!verified) {
            Http.json(exchange, 200, Http.object("verified", false, "uid", null));
            return;
        }
        requests.remove(requestId);
        boolean newUser;
        Account account;
        synchronized (accounts) {
            account = accounts.get(number);
            newUser = account == null;
            if (newUser) {
                account = new Account(number, accounts.size() + 1);
                accounts.put(number, account);
            }
        }
        Http.json(exchange, 200, Http.object("verified", true, "uid", account.uid,
                "radius_username", account.radiusUsername, "radius_password", account.radiusPassword,
                "radius_id", account.radiusId, "new_user", newUser));
    }

    /** POST number, login_uid, social (JSON text) → uid; only for a verified number. */
    private static void profile(HttpExchange exchange) throws IOException {
        Map<String, String> params = Http.params(exchange);
        String number = params.get("number");
        Account account = number == null ? null : accounts.get(number);
        if (account == null) {
            Http.json(exchange, 404, Http.object("uid", null, "error", "number not verified"));
            return;
        }
        account.loginUid = params.get("login_uid");
        account.social = params.get("social");
        if (account.social != null) {
            recordUser(account.uid, account.social);
        }
        Http.json(exchange, 200, Http.object("uid", account.uid));
    }

    /** The user record's name (the profile's name, else first and last name) and photo address. */
    private static void recordUser(String uid, String social) {
        try {
            JSONObject profile = new JSONObject(social);
            Map<String, Object> user = new HashMap<>();
            user.put("displayName", profile.isNull("name")
                    ? (profile.optString("first_name") + " " + profile.optString("last_name")).trim()
                    : profile.getString("name"));
            if (!profile.isNull("photo_url")) {
                user.put("profileImageURL", profile.getString("photo_url"));
            }
            FirebaseDatabase.getInstance().getReference().child("users").child(uid).updateChildren(user);
        } catch (JSONException e) {
            // A profile that is not JSON leaves the user record as it was.
        }
    }
}
