// Stand-in: an OpenID Connect authorization server (discovery, authorization page, token and end-session
// endpoints) on 127.0.0.1 (ephemeral port, HTTPS with the TLS identity the test gives), for the OAuth2
// script object and AppAuth; not part of the product. It signs in NOBODY by itself: the authorization
// page only issues a code when the person posts the user name and password of an account the test
// added with addUser, and each code is exchanged for tokens once.
package app.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

public final class OAuthServer implements Closeable {

    /** A code handed out by the authorization page, waiting for its exchange. */
    private static final class Grant {
        final String clientId, redirectUri, nonce, challenge, user;

        Grant(Map<String, String> form, String user) {
            clientId = form.get("client_id");
            redirectUri = form.get("redirect_uri");
            nonce = form.get("nonce");
            challenge = form.get("code_challenge");
            this.user = user;
        }
    }

    private final String clientId;
    private final String clientSecret;
    private final HttpsServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, String> idTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Registers one confidential client (its secret also keys the HS256 signature of ID tokens). */
    public OAuthServer(SSLContext tls, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/.well-known/openid-configuration", ex -> send(ex, 200, "application/json", discovery()));
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.createContext("/logout", this::logout);
        server.start();
    }

    /** Issuer URL, the authority the script gives. */
    public String getUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** An account that can sign in on the authorization page. */
    public void addUser(String user, String password) {
        passwords.put(user, password);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private String discovery() {
        String url = getUrl();
        return "{\"issuer\":\"" + url + "\",\"authorization_endpoint\":\"" + url + "/authorize\","
                + "\"token_endpoint\":\"" + url + "/token\",\"end_session_endpoint\":\"" + url + "/logout\","
                + "\"jwks_uri\":\"" + url + "/jwks\",\"response_types_supported\":[\"code\"],"
                + "\"subject_types_supported\":[\"public\"],\"id_token_signing_alg_values_supported\":[\"HS256\"],"
                + "\"code_challenge_methods_supported\":[\"S256\"]}";
    }

    /** GET shows the sign-in form; POST with the form and the person's credentials sends the browser back. */
    private void authorize(HttpExchange ex) throws IOException {
        boolean post = "POST".equals(ex.getRequestMethod());
        Map<String, String> form = parse(post ? read(ex) : ex.getRequestURI().getRawQuery());
        if (!clientId.equals(form.get("client_id")) || !"code".equals(form.get("response_type"))
                || form.get("redirect_uri") == null) {
            send(ex, 400, "text/plain", "unauthorized_client");
            return;
        }
        if (!post) {
            StringBuilder page = new StringBuilder("<html><body><form method=\"post\" action=\"/authorize\">");
            for (Map.Entry<String, String> field : form.entrySet()) {
                page.append("<input type=\"hidden\" name=\"").append(field.getKey()).append("\" value=\"")
                        .append(field.getValue().replace("\"", "&quot;")).append("\"/>");
            }
            page.append("<input name=\"username\"/><input name=\"password\" type=\"password\"/></form></body></html>");
            send(ex, 200, "text/html", page.toString());
            return;
        }
        String user = form.get("username");
        String answer;
        if (user != null && form.get("password") != null && form.get("password").equals(passwords.get(user))) {
            String code = randomText();
            codes.put(code, new Grant(form, user));
            answer = "code=" + enc(code);
        } else {
            answer = "error=access_denied&error_description=" + enc("Wrong user name or password");
        }
        if (form.get("state") != null) {
            answer += "&state=" + enc(form.get("state"));
        }
        String redirect = form.get("redirect_uri");
        ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + answer);
        send(ex, 302, "text/plain", "");
    }

    /** Authorization-code grant: client authentication, one use of the code, its redirect URI and PKCE. */
    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = parse(read(ex));
        String client = form.get("client_id");
        String secret = null;
        String basic = ex.getRequestHeaders().getFirst("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            client = URLDecoder.decode(pair[0], "UTF-8");
            secret = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : null;
        }
        if (!clientId.equals(client) || !clientSecret.equals(secret)) {
            send(ex, 401, "application/json", error("invalid_client", "Client authentication failed"));
            return;
        }
        if (!"authorization_code".equals(form.get("grant_type"))) {
            send(ex, 400, "application/json", error("unsupported_grant_type", "Only authorization codes are accepted"));
            return;
        }
        Grant grant = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (grant == null || !grant.clientId.equals(client) || !grant.redirectUri.equals(form.get("redirect_uri"))
                || (grant.challenge != null && !grant.challenge.equals(s256(form.get("code_verifier"))))) {
            send(ex, 400, "application/json", error("invalid_grant", "The authorization code is invalid or was already used"));
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        StringBuilder claims = new StringBuilder("{\"iss\":\"").append(getUrl()).append("\",\"sub\":\"")
                .append(grant.user).append("\",\"aud\":\"").append(client).append("\",\"iat\":").append(now)
                .append(",\"exp\":").append(now + 3600);
        if (grant.nonce != null) {
            claims.append(",\"nonce\":\"").append(grant.nonce).append('"');
        }
        String idToken = jwt(claims.append('}').toString());
        idTokens.put(idToken, grant.user);
        send(ex, 200, "application/json", "{\"access_token\":\"" + randomText() + "\",\"token_type\":\"Bearer\","
                + "\"expires_in\":3600,\"id_token\":\"" + idToken + "\"}");
    }

    /** End session: forgets the ID token it was given. */
    private void logout(HttpExchange ex) throws IOException {
        String hint = parse(ex.getRequestURI().getRawQuery()).get("id_token_hint");
        String user = hint == null ? null : idTokens.remove(hint);
        if (user == null) {
            send(ex, 400, "application/json", error("invalid_request", "Unknown id_token_hint"));
        } else {
            send(ex, 200, "application/json", "{\"logged_out\":\"" + user + "\"}");
        }
    }

    private String jwt(String claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signed = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(clientSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return signed + "." + b64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String s256(String verifier) {
        if (verifier == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomText() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String error(String code, String description) {
        return "{\"error\":\"" + code + "\",\"error_description\":\"" + description + "\"}";
    }

    private static String enc(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8");
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (form == null) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String read(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
