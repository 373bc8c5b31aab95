/*
 * A plain stand-in for the sign-in service that ManorAuth calls at ISSUER, which can't be had here. It
 * serves at the address that the system property manor.issuer names, holds one account and signs it
 * in without a form: /oauth/authorize hands out a one-time code bound to the client, the redirect and
 * the PKCE challenge, /oauth/token trades that code and its verifier for a new random access token,
 * and /oauth/userinfo answers that token with the account's claims. Anything else is refused.
 */
package online.syvero.manor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class IdentityStandIn implements AutoCloseable {
    private final SecureRandom random = new SecureRandom();
    /** Each code maps to the client_id, redirect_uri and code_challenge it was issued for. */
    private final Map<String, List<String>> codes = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final JSONObject claims;
    private final HttpServer server;

    /** A null claim is one the account lacks. */
    public IdentityStandIn(String sub, String name, String preferredUsername) throws Exception {
        claims = new JSONObject().put("sub", sub).put("name", name).put("preferred_username", preferredUsername);
        URI issuer = URI.create(System.getProperty("manor.issuer"));
        server = HttpServer.create(new InetSocketAddress(issuer.getHost(), issuer.getPort()), 0);
        server.createContext("/oauth/authorize", this::authorize);
        server.createContext("/oauth/token", this::token);
        server.createContext("/oauth/userinfo", this::userinfo);
        server.start();
    }

    @Override public void close() {
        server.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (!"code".equals(query.get("response_type")) || !"S256".equals(query.get("code_challenge_method"))
                || query.get("client_id") == null || query.get("redirect_uri") == null
                || query.get("state") == null || query.get("code_challenge") == null) {
            reply(exchange, 400, "");
            return;
        }
        String code = secret();
        codes.put(code, List.of(query.get("client_id"), query.get("redirect_uri"), query.get("code_challenge")));
        exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code
                + "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
        reply(exchange, 302, "");
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String code = body.get("code");
        // remove makes the code one-time even when the rest of the request is refused.
        List<String> issued = code == null ? null : codes.remove(code);
        String verifier = body.get("code_verifier");
        if (!"POST".equals(exchange.getRequestMethod()) || !"authorization_code".equals(body.get("grant_type"))
                || issued == null || verifier == null || !issued.get(0).equals(body.get("client_id"))
                || !issued.get(1).equals(body.get("redirect_uri")) || !issued.get(2).equals(challenge(verifier))) {
            reply(exchange, 400, "");
            return;
        }
        String token = secret();
        tokens.add(token);
        reply(exchange, 200, "{\"access_token\":" + JSONObject.quote(token) + "}");
    }

    private void userinfo(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        boolean known = authorization != null && authorization.startsWith("Bearer ")
                && tokens.contains(authorization.substring(7));
        reply(exchange, known ? 200 : 401, known ? claims.toString() : "");
    }

    private String secret() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String challenge(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
