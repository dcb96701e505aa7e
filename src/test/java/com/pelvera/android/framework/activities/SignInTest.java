package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;

import app.standin.OAuthServer;

import com.lorlavan.tpvvinapplibrary.PaymentLibraryTest;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.ScriptAccount;
import com.pelvera.android.script.runtimeobjects.ScriptAccountManager;
import com.pelvera.android.script.runtimeobjects.ScriptOauth2;
import com.pelvera.android.sms.SmsService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Sign-in from a script on the edit form: OAuth2 through AppAuth against the authorization server
 * stand-in on 127.0.0.1, the system account chooser and the phone-number hint.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInTest {
    private static final String CLIENT = "xone-app";
    private static final String SECRET = "client-secret-of-the-test";
    private static final String REDIRECT = "com.pelvera.android.framework:/oauth2redirect";
    private static SSLContext tls;

    private xoneApp app;
    private ActivityController<EditViewHyper> controller;
    private EditViewHyper form;
    private Context cx;
    private ScriptableObject scope;

    @BeforeClass
    public static void trustTestServer() throws Exception {
        tls = PaymentLibraryTest.loopbackTls();
    }

    @Before
    public void openForm() throws Exception {
        controller = openItemForm();
        form = controller.get();
        app = xoneApp.getInstance();
        cx = Context.enter();
        scope = cx.initStandardObjects();
    }

    /** The edit form of an item, from which scripts run, with the script engine's global scope made. */
    static ActivityController<EditViewHyper> openItemForm() throws Exception {
        UiTestApp.load();
        final xoneApp app = xoneApp.getInstance();
        final Intent intent = XoneBaseActivity.createActivityIntent(UiTestApp.collection("Items"));
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("collname", "Items");
        intent.putExtra("ID", "3");
        intent.putExtra("locked", Boolean.FALSE);
        final ActivityController<EditViewHyper> controller = Robolectric.buildActivity(EditViewHyper.class, intent).setup();
        UiTestApp.waitFor("the edit form", () -> Views.control(controller.get().getWindow().getDecorView(), "NAME") != null);
        // the app has run its scripts: the engine's global scope, in which callbacks run, exists
        ((scripting.ScriptEngine) XOneJavascript.getEngine(app)).createContext(new HashMap<>());
        Context.exit();
        return controller;
    }

    @After
    public void close() {
        Context.exit();
        controller.pause().stop().destroy();
    }

    @Test
    public void oauth2SignInExchangesTheCodeForTokensOnce() throws Exception {
        try (OAuthServer server = new OAuthServer(tls, CLIENT, SECRET)) {
            server.addUser("ana", "pass-of-ana");
            final BlockingQueue<Object> ok = new LinkedBlockingQueue<>();
            final BlockingQueue<Object> failed = new LinkedBlockingQueue<>();
            final ScriptOauth2 oauth = authenticate(server, ok, failed);

            signInInBrowser(oauth, server, "ana", "pass-of-ana");
            final NativeObject login = (NativeObject) await(ok);
            final NativeObject idToken = (NativeObject) login.get("idToken");
            assertEquals("ana", idToken.get("sub"));
            assertEquals(server.getUrl(), idToken.get("iss"));
            assertTrue(oauth.verifyJwt(obj("token", login.get("idTokenRaw"), "key", SECRET)));

            // Asking again replays the same authorization code, which the server takes only once
            oauth.requestToken();
            assertTrue(String.valueOf(await(failed)).contains("already used"));
            assertTrue(ok.isEmpty());

            // Logout ends the session the ID token names
            assertEquals("{\"logged_out\":\"ana\"}", oauth.logout(collect(ok)));
            assertEquals("{\"logged_out\":\"ana\"}", await(ok));
        }
    }

    /** Rule: a refused sign-in comes back from the browser as an error, and no token is asked for. */
    @Test
    public void oauth2WrongPasswordEndsInOnError() throws Exception {
        try (OAuthServer server = new OAuthServer(tls, CLIENT, SECRET)) {
            server.addUser("ana", "pass-of-ana");
            final BlockingQueue<Object> ok = new LinkedBlockingQueue<>();
            final BlockingQueue<Object> failed = new LinkedBlockingQueue<>();
            final ScriptOauth2 oauth = authenticate(server, ok, failed);

            signInInBrowser(oauth, server, "ana", "wrong");
            assertEquals("Wrong user name or password", await(failed));
            assertTrue(ok.isEmpty());
        }
    }

    @Test
    public void accountChooserHandsTheChosenAccountOrTheCancel() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("ana@example.com", "com.example.mail"));
        final ScriptAccountManager accounts = (ScriptAccountManager) app.createObject("AccountManager");
        final BlockingQueue<Object> chosen = new LinkedBlockingQueue<>();
        final BlockingQueue<Object> failed = new LinkedBlockingQueue<>();
        final NativeObject options = obj("type", "com.example.mail", "onAccountChosen", collect(chosen), "onFailure", collect(failed));

        accounts.chooseAccount(options);
        ShadowActivity.IntentForResult pick = startedForResult(ScriptAccountManager.ACCOUNT_PICK_REQUEST_CODE_CALLBACK);
        // The system chooser answers with the account the person picked
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "ana@example.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.example.mail"));
        assertEquals("ana@example.com", ((ScriptAccount) await(chosen)).getAccountName());

        // Dismissed, it calls onFailure
        accounts.chooseAccount(options);
        pick = startedForResult(ScriptAccountManager.ACCOUNT_PICK_REQUEST_CODE_CALLBACK);
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", await(failed));
        assertTrue(chosen.isEmpty());
    }

    /** Android 14 and later give apps that target them no phone-number hint: no picker, no number. */
    @Test
    public void phoneNumberHintIsEmptyWithoutThePicker() {
        final SmsService sms = (SmsService) app.createObject("smsService");
        assertEquals("", sms.requestPhoneNumber());
        assertNull(shadowOf(form).getLastIntentSenderRequest());
    }

    /** An app that targets Android 13 asks Play services for the phone number; the person closes the picker. */
    @Test
    public void phoneNumberHintClosedGivesNoNumber() throws Exception {
        app.getApplicationInfo().targetSdkVersion = 33;
        final SmsService sms = (SmsService) app.createObject("smsService");
        final BlockingQueue<Object> number = new LinkedBlockingQueue<>();
        final Thread script = new Thread(() -> {
            try {
                number.add(sms.requestPhoneNumber());
            } catch (RuntimeException e) {
                number.add(e);
            }
        });
        script.start();
        UiTestApp.waitFor("the hint picker", () -> shadowOf(form).getLastIntentSenderRequest() != null || !number.isEmpty());
        final ShadowActivity.IntentSenderRequest picker = shadowOf(form).getLastIntentSenderRequest();
        assertNotNull(String.valueOf(number.peek()), picker);

        form.onActivityResult(picker.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("", await(number));
        script.join(10000);
    }

    /** Sets up the script object as a script does and starts authenticate from the form. */
    private ScriptOauth2 authenticate(OAuthServer server, BlockingQueue<Object> ok, BlockingQueue<Object> failed) throws Exception {
        installBrowser();
        final ScriptOauth2 oauth = (ScriptOauth2) app.createObject("OAuth2");
        oauth.withOptions(obj("authority", server.getUrl(), "clientId", CLIENT, "clientSecret", SECRET,
                "redirectUri", REDIRECT, "responseType", "code", "scope", "openid"));
        oauth.authenticate(obj("onSuccess", collect(ok), "onError", collect(failed)));
        return oauth;
    }

    /**
     * AppAuth's activity opens the browser on the server's page; the person signs in there and the
     * browser comes back to the redirect URI, which AppAuth hands to the form as the result.
     */
    private void signInInBrowser(ScriptOauth2 oauth, OAuthServer server, String user, String password) throws Exception {
        final ShadowActivity.IntentForResult login = startedForResult(oauth.getRequestCode());
        final ActivityController<AuthorizationManagementActivity> auth =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, login.intent).setup();
        Intent browser;
        do {
            // started activities are listed for the whole app: skip those the form started
            browser = shadowOf(auth.get()).getNextStartedActivity();
            assertNotNull("the browser was not opened", browser);
        } while (!Intent.ACTION_VIEW.equals(browser.getAction()));
        assertEquals("org.example.browser", browser.getPackage());
        final Uri page = browser.getData();
        assertTrue(page.toString().startsWith(server.getUrl() + "/authorize?"));

        final HttpURLConnection get = (HttpURLConnection) new URL(page.toString()).openConnection();
        assertEquals(200, get.getResponseCode());
        get.disconnect();
        final HttpURLConnection post = (HttpURLConnection) new URL(server.getUrl() + "/authorize").openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write((page.getEncodedQuery() + "&username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        final Uri back = Uri.parse(post.getHeaderField("Location"));
        post.disconnect();

        // The browser opens the redirect URI; the app's manifest hands it to AppAuth's receiver,
        // which passes it on to the waiting authorization activity
        final Intent redirect = new Intent(Intent.ACTION_VIEW, back).addCategory(Intent.CATEGORY_BROWSABLE);
        final ResolveInfo receiver = app.getPackageManager().resolveActivity(redirect, 0);
        assertNotNull("no activity takes the redirect " + back, receiver);
        redirect.setClassName(app, receiver.activityInfo.name);
        final RedirectUriReceiverActivity received = Robolectric.buildActivity(RedirectUriReceiverActivity.class, redirect).create().get();
        auth.pause();
        auth.newIntent(shadowOf(received).getNextStartedActivity());
        auth.resume();
        shadowOf(form).receiveResult(login.intent, shadowOf(auth.get()).getResultCode(), shadowOf(auth.get()).getResultIntent());
    }

    /** The activity the form was asked to start for this request code (the form may start others). */
    private ShadowActivity.IntentForResult startedForResult(int requestCode) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(form).getNextStartedActivityForResult();
            assertNotNull("nothing was started for request " + requestCode, started);
        } while (started.requestCode != requestCode);
        return started;
    }

    /** A device with a browser that handles http and https links. */
    private void installBrowser() throws Exception {
        final PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.versionName = "1.0";
        browser.signatures = new Signature[]{new Signature("0102030405")};
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        final ActivityInfo main = new ActivityInfo();
        main.packageName = browser.packageName;
        main.name = "org.example.browser.Main";
        main.applicationInfo = browser.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(browser);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(main);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(browser.packageName).signatures = browser.signatures;
        final ComponentName component = new ComponentName(browser.packageName, main.name);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private NativeObject obj(Object... keysAndValues) {
        final NativeObject o = (NativeObject) cx.newObject(scope);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], o, keysAndValues[i + 1]);
        }
        return o;
    }

    /** A script callback that hands its first argument ("" without one) to the test. */
    static BaseFunction collect(final BlockingQueue<Object> into) {
        return new BaseFunction() {
            @Override
            public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                into.add(args.length > 0 && args[0] != null ? args[0] : "");
                return null;
            }
        };
    }

    static Object await(BlockingQueue<Object> queue) {
        UiTestApp.waitFor("the script callback", () -> !queue.isEmpty());
        return queue.poll();
    }
}
