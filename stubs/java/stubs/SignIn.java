package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Plain stand-in for Google's sign-in on accounts.google.com. OAuthLogin swaps an OAuth token
 * that it was told to accept for a new uber token; MergeSession swaps an uber token that it
 * issued for a session cookie on .google.com and redirects to its continue URL. Anything else
 * is answered 401 "Error=BadAuthentication".
 */
public class SignIn {

    private final Map<String, String> acceptedTokens = new HashMap<>();
    private final Map<String, String> uberTokens = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> interstitials = new HashSet<>();

    /** The account's OAuthLogin token, as the device's authenticator holds it. */
    public synchronized void acceptToken(String account, String token) {
        acceptedTokens.put(token, account);
    }

    /**
     * Google wants the account to confirm something in a browser first: MergeSession then
     * redirects without a session.
     */
    public synchronized void showInterstitial(String account, boolean show) {
        if (show) interstitials.add(account);
        else interstitials.remove(account);
    }

    synchronized String sessionAccount(String cookies) {
        if (cookies != null)
            for (String cookie : cookies.split(";\\s*"))
                if (cookie.startsWith("SID=")) return sessions.get(cookie.substring(4));
        return null;
    }

    void oauthLogin(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String uberToken = null;
        synchronized (this) {
            String account = authorization == null ? null : acceptedTokens.get(authorization.replaceFirst("^OAuth ", ""));
            if (account != null) {
                uberToken = "uber-" + UUID.randomUUID().toString().replace("-", "");
                uberTokens.put(uberToken, account);
            }
        }
        if (uberToken == null) StandIns.send(exchange, 401, "Error=BadAuthentication\n");
        else StandIns.send(exchange, 200, uberToken);
    }

    void mergeSession(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        String session = null;
        synchronized (this) {
            String account = uberTokens.remove(query.get("uberauth"));
            if (account == null || query.get("continue") == null) {
                session = "";
            } else if (!interstitials.contains(account)) {
                session = UUID.randomUUID().toString();
                sessions.put(session, account);
            }
        }
        if ("".equals(session)) {
            StandIns.send(exchange, 401, "Error=BadAuthentication\n");
            return;
        }
        if (session != null)
            exchange.getResponseHeaders().add("Set-Cookie", "SID=" + session + "; Domain=.google.com; Path=/");
        exchange.getResponseHeaders().set("Location", query.get("continue"));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    static Map<String, String> query(URI uri) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null)
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return query;
    }
}
