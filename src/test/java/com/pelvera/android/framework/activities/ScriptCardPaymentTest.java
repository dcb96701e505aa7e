package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.lorlavan.tpvvinapplibrary.PaymentGatewayServer;
import com.lorlavan.tpvvinapplibrary.PaymentLibraryTest;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.webviewPayment.TPVVWebViewClient;
import com.lorlavan.tpvvinapplibrary.webviewPayment.WebViewPaymentActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.LorlaVanProvider;
import com.pelvera.android.script.runtimeobjects.PaymentManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * A script pays by card from the edit form: PaymentManager's LorlaVan provider, the library's
 * web-view payment screen and the gateway stand-in on 127.0.0.1, which answers not paid.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ScriptCardPaymentTest {
    private static final String SECRET = "merchant-secret-of-the-test";

    private ActivityController<EditViewHyper> controller;
    private Context cx;

    @After
    public void close() {
        Context.exit();
        controller.pause().stop().destroy();
    }

    @Test
    public void scriptPaymentEndsNotPaidInItsOnError() throws Exception {
        final SSLContext tls = PaymentLibraryTest.loopbackTls();
        controller = SignInTest.openItemForm();
        final xoneApp app = xoneApp.getInstance();
        cx = Context.enter();
        final ScriptableObject scope = cx.initStandardObjects();
        final BlockingQueue<Object> ok = new LinkedBlockingQueue<>();
        final BlockingQueue<Object> failed = new LinkedBlockingQueue<>();

        try (PaymentGatewayServer gateway = new PaymentGatewayServer(tls, SECRET)) {
            final LorlaVanProvider provider = (LorlaVanProvider) ((PaymentManager) app.findObject("paymentManager")).getProvider("LorlaVan");
            provider.setupProvider(obj(scope, "appLicense", SECRET, "appEnvironment", "test", "appFuc", "999008881",
                    "appTerminal", "1", "appCurrency", "978"));
            // the test environment's host is the stand-in
            TPVVConfiguration.setGatewayUrl(gateway.getUrl());
            provider.payment(obj(scope, "orderNumber", "T0004", "referenceId", "REF-1", "productDescription", "Test order",
                    "amount", "12.50", "onResult", SignInTest.collect(ok), "onError", SignInTest.collect(failed)));

            Intent intent;
            do {
                intent = shadowOf(app).getNextStartedActivity();
                assertNotNull("the payment screen was not opened", intent);
            } while (intent.getComponent() == null || !WebViewPaymentActivity.class.getName().equals(intent.getComponent().getClassName()));
            final WebViewPaymentActivity activity = Robolectric.buildActivity(WebViewPaymentActivity.class, intent).setup().get();
            // The gateway signs the request and the screen posts the payment page
            UiTestApp.waitFor("the payment page", () -> shadowOf(activity.webView).getWebViewClient() instanceof TPVVWebViewClient);
            final TPVVWebViewClient client = (TPVVWebViewClient) shadowOf(activity.webView).getWebViewClient();

            // The gateway sends the web view back to the KO URL with the result of the operation
            final String json = "{\"Ds_Order\":\"T0004\",\"Ds_Amount\":\"1250\",\"Ds_Response\":\"" + PaymentGatewayServer.NOT_PAID + "\"}";
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, gateway.getUrl()
                    + "/REDIR_URL_KO?Ds_SignatureVersion=HMAC_SHA256_V1&Ds_MerchantParameters="
                    + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP)
                    + "&Ds_Signature=x"));

            assertEquals(PaymentGatewayServer.NOT_PAID, ((NativeObject) SignInTest.await(failed)).get("internalCode"));
            assertTrue(ok.isEmpty());
            assertTrue(activity.isFinishing());
        }
    }

    private NativeObject obj(ScriptableObject scope, Object... keysAndValues) {
        final NativeObject o = (NativeObject) cx.newObject(scope);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], o, keysAndValues[i + 1]);
        }
        return o;
    }
}
