package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend (POST auth/refresh-token) and billing gateway (GET
 * billing/balance), which this machine cannot reach: one HTTPS server on 127.0.0.1:10443 for both
 * host names (stubs/hosts and the trust store target/stub.p12 point them here). The accounts, their
 * first refresh tokens and balances come from stubs/accounts.json; access tokens are JWTs with an
 * exp claim, signed with a key made at start, and refresh tokens rotate on every refresh.
 */
public final class BackendStub {
    public static final int PORT = 10443;
    private static final long ACCESS_TOKEN_SECONDS = 600;
    private static final long REFRESH_TOKEN_SECONDS = 30 * 24 * 3600;
    private static BackendStub running;

    /** One request as it arrived: its path and headers. */
    public static final class Seen {
        public final String path;
        public final Headers headers;

        Seen(String path, Headers headers) {
            this.path = path;
            this.headers = headers;
        }
    }

    public final List<Seen> seen = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final Map<String, String> accessTokenLogins = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    private final HttpsServer server;

    private BackendStub() throws Exception {
        long refreshExpiry = now() + REFRESH_TOKEN_SECONDS;
        try (FileReader reader = new FileReader("stubs/accounts.json", StandardCharsets.UTF_8)) {
            for (var element : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject account = element.getAsJsonObject();
                account.addProperty("refreshTokenExpireTimestamp", refreshExpiry);
                accounts.put(account.get("login").getAsString(), account);
            }
        }
        random.nextBytes(signingKey);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub.p12")) {
            keyStore.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "stubpass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in afresh from the data file, stopping one that runs. */
    public static synchronized BackendStub start() throws Exception {
        if (running != null) {
            running.stop();
        }
        running = new BackendStub();
        return running;
    }

    public void stop() {
        synchronized (BackendStub.class) {
            if (running == this) {
                server.stop(0);
                running = null;
            }
        }
    }

    /** Revokes every access token issued so far, as the server may at any time; they get 401. */
    public void revokeAccessTokens() {
        accessTokenLogins.clear();
    }

    public long count(String path) {
        return seen.stream().filter(s -> s.path.equals(path)).count();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        seen.add(new Seen(path, exchange.getRequestHeaders()));
        JsonObject body = null;
        int status;
        synchronized (this) {
            if (exchange.getRequestHeaders().getFirst("Client-Id") == null) {
                status = 400;
            } else if (path.equals("/auth/refresh-token") && exchange.getRequestMethod().equals("POST")) {
                body = refresh(exchange.getRequestBody());
                status = body == null ? 401 : 200;
            } else if (path.equals("/billing/balance") && exchange.getRequestMethod().equals("GET")) {
                body = balance(exchange.getRequestHeaders().getFirst("Authorization"));
                status = body == null ? 401 : 200;
            } else {
                status = 404;
            }
        }
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The new tokens for an account's current, unexpired refresh token, or null. */
    private JsonObject refresh(InputStream requestBody) {
        JsonObject params;
        try {
            params = JsonParser.parseReader(new InputStreamReader(requestBody, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        JsonObject account = params.has("login") ? accounts.get(params.get("login").getAsString()) : null;
        if (account == null || !params.has("refreshToken")
                || !account.get("refreshToken").getAsString().equals(params.get("refreshToken").getAsString())
                || now() > account.get("refreshTokenExpireTimestamp").getAsLong()) {
            return null;
        }
        String login = account.get("login").getAsString();
        String accessToken = jwt(login, now() + ACCESS_TOKEN_SECONDS);
        accessTokenLogins.put(accessToken, login);
        account.addProperty("refreshToken", randomToken());
        account.addProperty("refreshTokenExpireTimestamp", now() + REFRESH_TOKEN_SECONDS);

        JsonObject tokens = new JsonObject();
        tokens.addProperty("accessToken", accessToken);
        tokens.add("refreshToken", account.get("refreshToken"));
        tokens.add("refreshTokenExpireTimestamp", account.get("refreshTokenExpireTimestamp"));
        return tokens;
    }

    /** The balance of the account whose known, unexpired access token is given, or null. */
    private JsonObject balance(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String token = authorization.substring("Bearer ".length());
        String login = accessTokenLogins.get(token);
        if (login == null || now() > expiry(token)) {
            return null;
        }
        return accounts.get(login).getAsJsonObject("balance");
    }

    private String jwt(String login, long exp) {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", login);
        claims.addProperty("exp", exp);
        claims.addProperty("jti", randomToken());
        String unsigned = base64(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return unsigned + "." + base64(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long expiry(String jwt) {
        String claims = new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
        return JsonParser.parseString(claims).getAsJsonObject().get("exp").getAsLong();
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return base64(bytes);
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
