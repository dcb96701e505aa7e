package com.lorlavan.tpvvinapplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorlavan.tpvvinapplibrary.client.HttpClientImpl;
import com.lorlavan.tpvvinapplibrary.directpayment.DirectPaymentRequest;
import com.lorlavan.tpvvinapplibrary.network.ComponentHolder;
import com.lorlavan.tpvvinapplibrary.payment.PaymentRequestData;
import com.lorlavan.tpvvinapplibrary.request2.PaymentRequestTask;
import com.lorlavan.tpvvinapplibrary.request2.RequestFactory;
import com.lorlavan.tpvvinapplibrary.response2.ApiResponse;
import com.lorlavan.tpvvinapplibrary.webviewPayment.TPVVWebViewClient;
import com.lorlavan.tpvvinapplibrary.webviewPayment.WebViewPaymentActivity;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

/** The payment library against the gateway stand-in on 127.0.0.1, which answers not paid. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PaymentLibraryTest {
    private static final String SECRET = "merchant-secret-of-the-test";
    private static SSLContext tls;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicReference<Object> result = new AtomicReference<>();
    private PaymentGatewayServer gateway;

    @BeforeClass
    public static void trustTestGateway() throws Exception {
        tls = loopbackTls();
    }

    /** Self-signed certificate for 127.0.0.1, made at run time and trusted by the test only. */
    public static SSLContext loopbackTls() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
        cert.setSerialNumber(BigInteger.ONE);
        cert.setIssuerDN(new X500Principal("CN=127.0.0.1"));
        cert.setSubjectDN(new X500Principal("CN=127.0.0.1"));
        cert.setNotBefore(new Date(System.currentTimeMillis() - 60_000));
        cert.setNotAfter(new Date(System.currentTimeMillis() + 3_600_000));
        cert.setPublicKey(keys.getPublic());
        cert.setSignatureAlgorithm("SHA256WithRSA");
        cert.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("gateway", keys.getPrivate(), new char[0], new Certificate[]{cert.generate(keys.getPrivate())});
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(store, new char[0]);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    @Before
    public void configure() throws Exception {
        gateway = new PaymentGatewayServer(tls, SECRET);
        // As LorlaVanProvider.SetupProvider and TPVV.doWebViewPayment leave it
        TPVVConfiguration.setLicense(SECRET);
        TPVVConfiguration.setEnvironment("3");
        TPVVConfiguration.setFuc("999008881");
        TPVVConfiguration.setTerminal("1");
        TPVVConfiguration.setCurrency("978");
        TPVVConfiguration.setGatewayUrl(gateway.getUrl());
        TPVVConfiguration.setOrder("T0001");
        TPVVConfiguration.setAmount("1250");
        TPVVConfiguration.setOperationType("0");
        TPVVConfiguration.setDescription("Test order");
        TPVVConfiguration.setIdentifier(null);
        TPVVConfiguration.setExtraParams(null);
        TPVVConfiguration.packageName = app.getPackageName();
    }

    @After
    public void stop() {
        gateway.close();
    }

    @Test
    public void signedRequestIsAcceptedByTheGateway() throws Exception {
        TPVVConfiguration.setExtraParams("{\"DS_MERCHANT_DIRECTPAYMENT\":\"true\"}");
        PaymentRequestTask.PaymentResult answer = (PaymentRequestTask.PaymentResult) run(
                new PaymentRequestTask(ComponentHolder.of(HttpClientImpl.create(app))), new PaymentRequestTask.PaymentRequestInput());

        assertNull(answer.error);
        ApiResponse response = new Gson().fromJson(new String(answer.body, StandardCharsets.UTF_8), ApiResponse.class);
        JsonObject sent = new Gson().fromJson(new String(Base64.decode(
                response.getRequestData().getMerchantParameters(), Base64.DEFAULT), StandardCharsets.UTF_8), JsonObject.class);
        assertEquals("T0001", sent.get("DS_MERCHANT_ORDER").getAsString());
        assertEquals("1250", sent.get("DS_MERCHANT_AMOUNT").getAsString());
        assertEquals("true", sent.get("DS_MERCHANT_DIRECTPAYMENT").getAsString());
    }

    @Test
    public void webViewPaymentEndsNotPaid() throws Exception {
        TPVV.doWebViewPayment(app, "T0002", 12.5, "0", null, "Test order", null, new IPaymentResult() {
            public void paymentResultOK(ResultResponse r) { result.set(r); }
            public void paymentResultKO(ErrorResponse e) { result.set(e); }
        });
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<WebViewPaymentActivity> controller = Robolectric.buildActivity(WebViewPaymentActivity.class, intent).setup();
        WebViewPaymentActivity activity = controller.get();
        // The gateway signs the request (code "0") and the activity posts the payment page
        await(() -> shadowOf(activity.webView).getWebViewClient() != null || result.get() != null);
        assertNull(result.get());
        TPVVWebViewClient client = (TPVVWebViewClient) shadowOf(activity.webView).getWebViewClient();

        // The gateway sends the web view back to the KO URL with the result of the operation
        String returnUrl = gateway.getUrl() + "/REDIR_URL_KO?Ds_SignatureVersion=HMAC_SHA256_V1&Ds_MerchantParameters="
                + operation("T0002", PaymentGatewayServer.NOT_PAID) + "&Ds_Signature=x";
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, returnUrl));

        assertEquals(PaymentGatewayServer.NOT_PAID, ((ErrorResponse) result.get()).getCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void directPaymentIsNotPaid() throws Exception {
        DirectPaymentRequest.DirectPaymentResult answer = (DirectPaymentRequest.DirectPaymentResult) run(
                new DirectPaymentRequest(ComponentHolder.of(HttpClientImpl.create(app))),
                new DirectPaymentRequest.PaymentInput(new PaymentRequestData("4111111111111111", "3012", "123")));

        assertNull(answer.response);
        assertEquals("78", answer.error.getCode());
        assertEquals(PaymentGatewayServer.NOT_PAID, answer.error.getDesc());
    }

    /** Rule: a request signed with another secret is refused by the gateway, on both endpoints. */
    @Test
    public void signatureMismatchIsRefused() throws Exception {
        TPVVConfiguration.setLicense("another-secret");
        PaymentRequestTask.PaymentResult signing = (PaymentRequestTask.PaymentResult) run(
                new PaymentRequestTask(ComponentHolder.of(HttpClientImpl.create(app))), new PaymentRequestTask.PaymentRequestInput());
        assertEquals(PaymentGatewayServer.SIGNATURE_MISMATCH, signing.error.getCode());

        DirectPaymentRequest.DirectPaymentResult direct = (DirectPaymentRequest.DirectPaymentResult) run(
                new DirectPaymentRequest(ComponentHolder.of(HttpClientImpl.create(app))),
                new DirectPaymentRequest.PaymentInput(new PaymentRequestData("4111111111111111", "3012", "123")));
        assertEquals(PaymentGatewayServer.SIGNATURE_MISMATCH, direct.error.getCode());
    }

    /** Rule: response codes 0-99 are paid, any other code or no result is not. */
    @Test
    public void responseCodeRanges() throws Exception {
        for (String code : new String[]{"0000", "0099", "0100", "0190", "9915", "", null}) {
            String url = "https://shop.example/REDIR_URL_OK" + (code == null ? ""
                    : "?Ds_MerchantParameters=" + operation("T0003", code) + "&Ds_Signature=x");
            RequestFactory.Result answer = (RequestFactory.Result) run(new RequestFactory(), new RequestFactory.UrlRequest(url));
            boolean paid = "0000".equals(code) || "0099".equals(code);
            assertEquals(code, paid, answer.operation != null && answer.error == null);
        }
        assertTrue(DirectPaymentRequest.isValidCode(null, "0099"));
        assertFalse(DirectPaymentRequest.isValidCode(null, "0100"));
        assertFalse(DirectPaymentRequest.isValidCode(null, null));
    }

    /** Ds_MerchantParameters of a return URL: the operation result as Base64 JSON. */
    private static String operation(String order, String code) {
        String json = "{\"Ds_Order\":\"" + order + "\",\"Ds_Amount\":\"1250\",\"Ds_Response\":\"" + code + "\"}";
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** Runs the request as the library does, through PaymentComponents, and waits for its result. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object run(BaseRequest request, BaseRequest.RequestArgs args) throws InterruptedException {
        result.set(null);
        PaymentComponents.getInstance().execute(request, args, new BaseRequest.Callback() {
            public void onSuccess(Object o) { result.set(o); }
            public void onFailure(Object o) { result.set(o); }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer from the gateway", done.getAsBoolean());
    }
}
