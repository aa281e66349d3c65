package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in servers for the hosts that stubs/hosts points at this machine, run inside the JVM of the
 * tests and of the start: HTTPS on 127.0.0.1:443 for accounts.google.com (sign-in) and
 * play.google.com (purchase history), with the certificate that the build makes with keytool, and
 * HTTP on 127.0.0.1:80 for the exchange rates and the row icons. Started once per JVM.
 */
public final class StandIns {

    public static final SignIn signIn = new SignIn();
    public static final PurchaseHistory purchases = new PurchaseHistory(signIn);
    public static final ExchangeRates rates = new ExchangeRates();

    private static HttpServer https;
    private static HttpServer http;

    public static synchronized void start() throws Exception {
        if (https != null) return;
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https = secure;
        https.createContext("/OAuthLogin", signIn::oauthLogin);
        https.createContext("/MergeSession", signIn::mergeSession);
        https.createContext("/store/account", purchases::page);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", rates::answer);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** Ends both servers, as when the machine has no connection. */
    public static synchronized void stop() {
        if (https == null) return;
        https.stop(0);
        http.stop(0);
        https = null;
    }

    static String stubsDir() {
        return System.getProperty("standin.dir", "stubs");
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void send(HttpExchange exchange, int status, String html) throws IOException {
        send(exchange, status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
