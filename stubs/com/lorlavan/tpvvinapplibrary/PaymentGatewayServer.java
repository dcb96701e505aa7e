// STAND-IN for the card-payment gateway (no real gateway is reachable here): a small HTTPS server on
// 127.0.0.1 (ephemeral port) serving the three endpoints the payment library calls; point the library
// at it with TPVVConfiguration.setGatewayUrl(getUrl()). It parses each request and checks its
// signature against the merchant secret it is given, but it NEVER APPROVES: every payment answers
// NOT PAID (response code NOT_PAID, outside the paid range 0-99, and no authorisation code).
package com.lorlavan.tpvvinapplibrary;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public final class PaymentGatewayServer implements Closeable {

    /** Response code of every payment: denied, not paid. */
    public static final String NOT_PAID = "0190";
    /** Error code of a request whose signature does not match the merchant secret. */
    public static final String SIGNATURE_MISMATCH = "SIGNATURE_MISMATCH";
    /** Error code of a request that lacks the fields of a payment. */
    public static final String BAD_REQUEST = "BAD_REQUEST";

    private static final String[][] RESULT_FIELDS = {{"DS_MERCHANT_ORDER", "Ds_Order"},
            {"DS_MERCHANT_AMOUNT", "Ds_Amount"}, {"DS_MERCHANT_CURRENCY", "Ds_Currency"},
            {"DS_MERCHANT_MERCHANTCODE", "Ds_MerchantCode"}, {"DS_MERCHANT_TERMINAL", "Ds_Terminal"},
            {"DS_MERCHANT_TRANSACTIONTYPE", "Ds_TransactionType"}};

    private final String merchantSecret;
    private final HttpsServer server;

    /** Starts the gateway with the TLS identity in sslContext and the merchant's secret. */
    public PaymentGatewayServer(SSLContext sslContext, String merchantSecret) throws IOException {
        this.merchantSecret = merchantSecret;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/sis/virtualControllerV2/generaFirmaPagoVirtual", ex -> answer(ex, this::signature));
        server.createContext("/sis/virtualControllerV2/pagoVirtual", ex -> answer(ex, this::directPayment));
        server.createContext("/sis/realizarPago", this::paymentPage);
        server.start();
    }

    /** Scheme, host and port of the gateway, for TPVVConfiguration.setGatewayUrl. */
    public String getUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Signing request of the web-view payment: answers the fields the payment page is posted. */
    private JsonObject signature(HttpExchange ex) throws IOException, Refused {
        JsonObject params = object(signedRequest(ex), "parametros");
        require(params, "DS_MERCHANT_ORDER", "DS_MERCHANT_AMOUNT", "DS_MERCHANT_MERCHANTCODE");
        String merchantParameters = Base64.getEncoder().encodeToString(params.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject data = new JsonObject();
        data.addProperty("Ds_SignatureVersion", "HMAC_SHA256_V1");
        data.addProperty("Ds_MerchantParameters", merchantParameters);
        data.addProperty("Ds_Signature", sign(merchantParameters));
        JsonObject answer = code("0", "");
        answer.add("datosPeticion", data);
        return answer;
    }

    /** Direct payment with card data or a card reference: answered, never paid. */
    private JsonObject directPayment(HttpExchange ex) throws IOException, Refused {
        JsonObject params = object(signedRequest(ex), "datosPeticion");
        require(params, "DS_MERCHANT_ORDER", "DS_MERCHANT_AMOUNT");
        if (!params.has("DS_MERCHANT_PAN") && !params.has("DS_MERCHANT_IDENTIFIER")) {
            throw new Refused(BAD_REQUEST, "Sin datos de tarjeta");
        }
        JsonObject result = notPaid(params);
        result.addProperty("Ds_Signature", sign(result.toString()));
        JsonObject answer = code("0", "");
        answer.add("datosRespuesta", result);
        return answer;
    }

    /** Payment page the web view posts to: sends the browser to the KO URL with the not-paid result. */
    private void paymentPage(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : read(ex).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String merchantParameters = form.get("Ds_MerchantParameters");
        if (merchantParameters == null || !sign(merchantParameters).equals(form.get("Ds_Signature"))) {
            send(ex, 400, "text/plain", SIGNATURE_MISMATCH);
            return;
        }
        JsonObject params = JsonParser.parseString(new String(Base64.getDecoder().decode(merchantParameters),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String result = Base64.getEncoder().encodeToString(notPaid(params).toString().getBytes(StandardCharsets.UTF_8));
        String koUrl = params.has("DS_MERCHANT_URL_KO") ? params.get("DS_MERCHANT_URL_KO").getAsString() : "REDIR_URL_KO";
        // The placeholder marker is not a URL: it is served under this gateway
        if (!koUrl.contains("://")) {
            koUrl = getUrl() + "/" + koUrl;
        }
        ex.getResponseHeaders().set("Location", koUrl + (koUrl.contains("?") ? "&" : "?")
                + "Ds_SignatureVersion=HMAC_SHA256_V1&Ds_MerchantParameters=" + URLEncoder.encode(result, "UTF-8")
                + "&Ds_Signature=" + URLEncoder.encode(sign(result), "UTF-8"));
        send(ex, 302, "text/plain", "");
    }

    /** The request {firma, peticion} once its signature is checked. */
    private JsonObject signedRequest(HttpExchange ex) throws IOException, Refused {
        JsonObject body;
        try {
            body = JsonParser.parseString(read(ex)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refused(BAD_REQUEST, "Petici\u00f3n no v\u00e1lida");
        }
        require(body, "firma", "peticion");
        String request = body.get("peticion").getAsString();
        if (!sign(request).equals(body.get("firma").getAsString())) {
            throw new Refused(SIGNATURE_MISMATCH, "La firma no corresponde a la petici\u00f3n");
        }
        try {
            return JsonParser.parseString(request).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refused(BAD_REQUEST, "Petici\u00f3n no v\u00e1lida");
        }
    }

    /** Base64 SHA-256 of the text followed by the merchant secret, as the library signs. */
    private String sign(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(digest.digest((text + merchantSecret).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject notPaid(JsonObject params) {
        JsonObject result = new JsonObject();
        for (String[] field : RESULT_FIELDS) {
            if (params.has(field[0]) && params.get(field[0]).isJsonPrimitive()) {
                result.addProperty(field[1], params.get(field[0]).getAsString());
            }
        }
        result.addProperty("Ds_Response", NOT_PAID);
        result.addProperty("Ds_AuthorisationCode", "");
        result.addProperty("Ds_SecurePayment", "0");
        return result;
    }

    private static JsonObject object(JsonObject request, String name) throws Refused {
        JsonElement element = request.get(name);
        if (element == null || !element.isJsonObject()) {
            throw new Refused(BAD_REQUEST, "Falta " + name);
        }
        return element.getAsJsonObject();
    }

    private static void require(JsonObject object, String... names) throws Refused {
        for (String name : names) {
            if (!object.has(name) || object.get(name).isJsonNull()) {
                throw new Refused(BAD_REQUEST, "Falta " + name);
            }
        }
    }

    private static JsonObject code(String code, String desc) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("desc", desc);
        return answer;
    }

    private static String read(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private interface Handler {
        JsonObject handle(HttpExchange ex) throws IOException, Refused;
    }

    private static void answer(HttpExchange ex, Handler handler) throws IOException {
        JsonObject answer;
        try {
            answer = handler.handle(ex);
        } catch (Refused e) {
            answer = code(e.code, e.getMessage());
        }
        send(ex, 200, "application/json; charset=utf-8", answer.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A request the gateway refuses, answered with its code and description. */
    private static final class Refused extends Exception {
        final String code;

        Refused(String code, String desc) {
            super(desc);
            this.code = code;
        }
    }
}
