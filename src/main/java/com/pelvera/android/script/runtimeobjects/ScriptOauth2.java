/*
 * Runs OAuth2 and OpenID Connect flows for scripts on top of AppAuth. withOptions stores endpoints
 * and client settings, running discovery when no endpoint is known; authenticate, register,
 * requestToken and logout then use these fields. authenticate opens a browser authorization intent
 * through the current ResultLauncher, and the answer comes back in onActivityResult, which sends
 * an id_token, a code or an access_token to its completion step; a code starts a token exchange
 * whose answer arrives in onTokenRequestCompleted. Script callbacks run through JavascriptTask
 * with the captured self object. The id token and a logout-pending flag live in SharedPreferences
 * named after the client ID, which ties logout to an earlier id-token login and makes the next
 * authenticate force a login prompt.
 */
package com.pelvera.android.script.runtimeobjects;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.NoClientAuthentication;
import net.openid.appauth.RegistrationRequest;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserSelector;

import http.HttpClient;
import http.HttpMethod;
import http.HttpRequest;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;
import app.core.MethodSignature;
import app.core.RequestResultHandler;
import app.core.ResultLauncher;
import app.core.ScriptStack;

import app.callbacks2.JavascriptTask;

import app.error.Throwables;

import app.javascript.JsConversions;
import app.javascript.ScriptUtils;

import app.util.IntentUtils;
import app.util.JsonUtils;
import app.util.JwtParser;
import app.util.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import invocation.CallContext;

@ScriptAllowed
@Keep
public final class ScriptOauth2 extends BaseFunction implements IRuntimeObject, RequestResultHandler {

    /**
     * Passed to startActivityForResult in authenticate and reported by getRequestCode.
     */
    private static final int REQUEST_CODE_AUTHENTICATE = 0x13e8;
    /**
     * Returns true for a null array or when every element is null; empty but non-null Uris count
     * as present. For example (null, null, null, null) gives true, while a parsed token URI alone
     * gives false.
     */
    private static boolean areAllUrisEmpty(@Nullable Uri... uris) {
        if (uris == null)
            return true;

        for(Uri uri : uris) {
            if (uri != null)
                return false;
        }

        return true;
    }

    /**
     * Holds the application context, which is used for preferences, browser selection and the
     * AuthorizationService.
     */
    private final Context context;
    private final IXoneApp appData;

    // Token request built from the authorization response
    private TokenRequest tokenExchangeRequest;
    /**
     * Base address for discovery. retrieveConfiguration appends .well-known/openid-configuration
     * to it, so an authority ending in /realm is fetched from
     * /realm/.well-known/openid-configuration.
     */
    private Uri authorityUri;

    /**
     * These endpoints are set by withOptions, and each run of retrieveConfiguration overwrites all
     * four of them with the discovered values, which may be null.
     */
    private Uri oauthUri;
    private Uri tokenUri;
    private Uri redirectUri;
    /**
     * Also used as the SharedPreferences file name for id_token and logout_pending, so changing it
     * between login and logout reads a different store.
     */
    private String sClientId;
    private String sScope;
    private Uri endSessionUri;

    private Uri registrationUri;
    private String sClientSecret;

    /**
     * authenticate requires the response type; the response mode is applied only when it is
     * non-empty.
     */
    private String sResponseType;
    private String sResponseMode;

    // Used for construct callback events
    private Object jsOnSuccess;
    /**
     * authenticate and register both replace these callbacks, so a flow still waiting for its
     * answer reports to whichever callbacks were set last.
     */
    private Object jsOnError;
    private final AuthorizationService authService;
    /**
     * Read from the global "self" when authenticate or register runs and handed to JavascriptTask,
     * so that asynchronous callbacks run against that object.
     */
    private IXoneObject selfObject;


    public ScriptOauth2(@NonNull Context context, @NonNull IXoneApp appData) {
        this.context = context.getApplicationContext();
        this.appData = appData;
        // One AuthorizationService per instance, shared by the authorization, token and
        // registration requests.
        authService = new AuthorizationService(this.context);
        XOneJavascript.addFunctions(this);
    }

    private AppContext getApp() {
        return (AppContext) context.getApplicationContext();
    }

    /**
     * Blocks the calling thread on an HTTP GET of the discovery document, parses it with
     * AuthorizationServiceDiscovery and stores the four endpoints. A JSON, missing-field or
     * request failure is passed to Throwables.propagate and thrown from here.
     */
    private AuthorizationServiceConfiguration retrieveConfiguration() {
        if (authorityUri == null)
            throw new NullPointerException("Cannot retrieve OpenId configuration, authority uri is empty");

        Uri configUri = authorityUri.buildUpon()
                .appendPath(".well-known")
                .appendPath("openid-configuration")
                .build();

        Future<JSONObject> httpRequest = HttpClient
                .getInstance()
                .requestJson(new HttpRequest
                        .HttpRequestBuilder()
                        .method(HttpMethod.Get)
                        .url(configUri)
                        .build()
                );


        AuthorizationServiceConfiguration result;

        try {
            // get() waits until the HTTP response has arrived or the request has failed.
            JSONObject joResponse = httpRequest.get();

            AuthorizationServiceDiscovery openIdConfigurationParser = new AuthorizationServiceDiscovery(joResponse);
            result = new AuthorizationServiceConfiguration(openIdConfigurationParser);

            // Save endpoints obtained through OpenID discovery for later use
            oauthUri = result.authorizationEndpoint;
            tokenUri = result.tokenEndpoint;
            registrationUri = result.registrationEndpoint;
            // This value can be null when the document has no end session endpoint, which is why
            // logout and register check their endpoint again after discovery.
            endSessionUri = result.endSessionEndpoint;

        } catch (JSONException | AuthorizationServiceDiscovery.MissingArgumentException | ExecutionException | InterruptedException ex) {
            throw Throwables.propagate(ex);
        }

        return result;
    }

    /**
     * Called by performTokenRequest. An error goes to onError with its message. An id token takes
     * precedence over an access token. When neither is present, or when both arguments are null,
     * the method only logs and no script callback runs.
     */
    private void onTokenRequestCompleted(@Nullable TokenResponse response, @Nullable AuthorizationException authException) {
        if (authException != null) {
            authException.printStackTrace();
            String sErrorText = authException.getMessage();

            if (jsOnError != null)
                invokeCallback(jsOnError, sErrorText);

        } else if (response != null) {
            try {

                final String idToken = response.idToken;
                if (!TextUtils.isEmpty(idToken)) {
                    // The call resolves to the String overload, which parses the JWT and stores
                    // it; the access-token branch resolves to the TokenResponse overload.
                    completeIdTokenRequest(idToken);
                } else if (!TextUtils.isEmpty(response.accessToken)) {
                    completeIdTokenRequest(response);
                } else {

                    Utils.logLine("AcmeAndroidFramework", "onTokenRequestCompleted(): Error, empty id token or access token. Cancelling");
                }
            } catch (Exception exEx) {
                // Exceptions thrown while completing go to handleError, not to the script's
                // onError.
                handleError(exEx);
            }
        } else {
            Utils.logLine("AcmeAndroidFramework", "onTokenRequestCompleted(): Error, no authException or response received. Cancelling");
        }
    }

    private void invokeCallback(@NonNull Object jsFn, Object... args) {
        AppContext app = getApp();
        // Queues jsFn with its arguments through runSeriallyAsyncTask, using selfObject as the
        // script context.
        new JavascriptTask(app, selfObject, false, jsFn, args).runSeriallyAsyncTask();
    }

    /**
     * Ignores null. Otherwise it logs through the ActivityHost2 obtained from the app's fragment
     * manager, or prints the stack trace when that is null.
     */
    private void handleError(@Nullable Exception exEx) {
        if (exEx == null)
            return;

        ErrorReporter errorReporter = (ActivityHost2) getApp().getFragmentManager();
        if (errorReporter != null)
            errorReporter.logError(exEx);
        else
            exEx.printStackTrace();
    }

    @Nullable
    private IXoneObject getSelfObject(){
        // Returns the global "self" only when it is an IXoneObject, otherwise null.
        Object currentObject = XOneJavascript
                .getGlobalScope()
                .get("self");
        if (currentObject instanceof IXoneObject)
            return (IXoneObject) currentObject;

        return null;
    }

    private ResultLauncher getLastEditView() {
        // authenticate relies on this and returns without launching anything when the cast result
        // is null.
        return (ResultLauncher) getApp().getFragmentManager();
    }

    /**
     * sDomain is always the client ID. apply() commits asynchronously.
     */
    private void saveIdToken(String sDomain, String sIdToken) {
        SharedPreferences.Editor editTokens = context.getSharedPreferences(sDomain, Context.MODE_PRIVATE)
                .edit();
        editTokens.putString("id_token", sIdToken);
        editTokens.apply();
    }

    private void setPendingLogout(String sDomain, boolean bValue) {
        SharedPreferences.Editor editTokens = context.getSharedPreferences(sDomain, Context.MODE_PRIVATE)
                .edit();
        editTokens.putBoolean("logout_pending", bValue);
        editTokens.apply();
    }


    private String getIdToken(String sDomain) {
        SharedPreferences sp = context.getSharedPreferences(sDomain, Context.MODE_PRIVATE);
        // Returns "" when nothing is stored, and logout treats that as nothing to log out.
        return sp.getString("id_token", "");
    }

    private boolean getPendingLogout(String sDomain) {
        SharedPreferences sp = context.getSharedPreferences(sDomain, Context.MODE_PRIVATE);
        return sp.getBoolean("logout_pending", false);
    }

    /**
     * An error sends its message to onError, a response sends its toString() text to onSuccess,
     * and when both are null nothing is called.
     */
    private void onRegistrationRequestCompleted(@Nullable RegistrationResponse response, @Nullable AuthorizationException authException) {
        if (authException != null) {
            String sErrorText = authException.getMessage();
            if (jsOnError != null)
                invokeCallback(jsOnError, sErrorText);

        } else if (response != null) {
            String sResponse = response.toString();
            if (jsOnSuccess != null)
                invokeCallback(jsOnSuccess, sResponse);

        }
    }

    // ------------------------------------------------------
    // Complete a query whose response has been received
    // ------------------------------------------------------
    private void completeIdTokenRequest(@Nullable TokenResponse response) {

        // This path is reached only for a token response that has an access token and no id token.
        // No id token is saved here, so logout depends on one stored by an earlier id-token login.
        if (response == null) {
            throw new IllegalArgumentException("No id_token field found on JSON response");
        }

        // The serialized response is passed to onSuccess whole, without any claim extraction.
        final JSONObject claims = response.jsonSerialize();

        // No longer waiting for logout operation
        setPendingLogout(sClientId, false);

        final NativeObject jsClaims = JsConversions.jsonObjectToScriptable(claims);

        if (jsOnSuccess != null)
            invokeCallback(jsOnSuccess, jsClaims);

    }

    /**
     * The token is stored and the pending-logout flag cleared before parsing, so a JWT that fails
     * to parse is still saved. On success the result is {idToken: claims object, idTokenRaw: the
     * raw token string}.
     */
    private void completeIdTokenRequest(@NonNull String idToken) {
        if (TextUtils.isEmpty(idToken)) {
            throw new IllegalArgumentException("No id_token field found on JSON response");
        }

        // Store for logout
        saveIdToken(sClientId, idToken);

        // No longer waiting for logout operation
        setPendingLogout(sClientId, false);

        final JwtParser jwt = new JwtParser(idToken);
        final JSONObject claims = jwt.toJson();

        // The JSON from JwtParser must contain a "claims" object; without it a
        // NullPointerException is thrown, and onActivityResult or onTokenRequestCompleted catches
        // it.
        JSONObject jsonClaims = JsonUtils.optJsonObjectOr(claims, "claims", null);
        if (jsonClaims == null)
            throw new NullPointerException("No claims object found in response");

        final NativeObject jsClaims = JsConversions.jsonObjectToScriptable(jsonClaims);
        final NativeObject jsLoginResponse = new NativeObject();
        ScriptUtils.putObject(jsLoginResponse, "idToken", jsClaims);
        ScriptUtils.putString(jsLoginResponse, "idTokenRaw", idToken);

        if (jsOnSuccess != null)
            invokeCallback(jsOnSuccess, jsLoginResponse);

    }

    /**
     * Rebuilds the AuthorizationResponse from its JSON, keeps the exchange request so requestToken
     * can repeat it, and starts the exchange at once.
     */
    private void completeCodeRequest(@NonNull JSONObject response) {
        try {
            tokenExchangeRequest = AuthorizationResponse.jsonDeserialize(response).createTokenExchangeRequest();

            requestTokenInternal();
        } catch (JSONException ex) {
            throw Throwables.propagate(ex);
        }
    }

    private void completeAccessTokenRequest(@NonNull JSONObject response) {
        // The access-token response reaches onSuccess unchanged, converted only to a script
        // object.
        final NativeObject jsLoginResponse = JsConversions.jsonObjectToScriptable(response);

        if (jsOnSuccess != null)
            invokeCallback(jsOnSuccess, jsLoginResponse);
    }

    @Nullable
    private static Exception getAdditionalErrors(@NonNull JSONObject json) {
        // Error description retrieved on "additional_parameters" json field
        JSONObject jsAditionalParams = JsonUtils.optJsonObjectOr(json, "additional_parameters", null);
        if (jsAditionalParams == null)
            return null;

        String sErrorDescription = JsonUtils.optStringOr(jsAditionalParams, "error", null);
        return TextUtils.isEmpty(sErrorDescription)
                ? null
                : new IllegalArgumentException(sErrorDescription);
    }

    private void doCancelled(@Nullable Exception ex) {
        // onError receives the exception message, or "" when there is no exception.
        final String sError = ex != null
                ? ex.getMessage()
                : "";

        if (jsOnError != null)
            invokeCallback(jsOnError, sError);

    }

    /**
     * Checks id_token first, then code, then access_token. A response that has both an id_token
     * and a code therefore skips the token exchange. The final throw is caught by
     * onActivityResult.
     */
    private void doCompleted(@NonNull JSONObject response)  {
        final String sIdToken = JsonUtils.optStringOr(response, "id_token", null);
        if (!TextUtils.isEmpty(sIdToken)) {
            completeIdTokenRequest(sIdToken);
            return;
        }

        final String sCode = JsonUtils.optStringOr(response, "code", null);
        if (!TextUtils.isEmpty(sCode)) {
            completeCodeRequest(response);
            return;
        }

        // Without id_token or code, an access_token response is returned as is to the callback
        final String sAccessToken = JsonUtils.optStringOr(response, "access_token", null);
        if (!TextUtils.isEmpty(sAccessToken)) {
            completeAccessTokenRequest(response);
            return;
        }

        throw new IllegalStateException("Unknown response received");
    }

    @Override
    public void onActivityResult(int resultCode, @Nullable Intent data) {
        // A null Intent returns without calling either script callback.
        if (data == null)
            return;

        try {
            // Obtain the "error" field if any
            Exception ex = AuthorizationException.fromIntent(data);

            // AppAuth puts the serialized response under this extra key.
            String sJsonResponse = IntentUtils.getStringExtraOr(data, "net.openid.appauth.AuthorizationResponse", null);
            JSONObject response = JsonUtils.parseJsonObjectOrNull(sJsonResponse);
            if (ex == null && response != null) {
                ex = getAdditionalErrors(response);
            }

            // AppAuth returns a refused authorization with RESULT_OK and the error: it goes to onError
            switch(ex != null ? Activity.RESULT_CANCELED : resultCode) {
                case Activity.RESULT_CANCELED:
                    doCancelled(ex);
                    break;

                case Activity.RESULT_OK:
                    if (response != null)
                        doCompleted(response);
                    else
                        throw new IllegalStateException("Empty json response");

                    break;

                default:
                    // Result codes other than OK and CANCELED are only logged.
                    Utils.logLine("AcmeAndroidFramework", "Unknown result code: " + resultCode);
            }

        } catch(Exception ex) {
            // Failures inside the completion steps reach handleError, not onError.
            handleError(ex);
        }
    }

    // --------------------------------
    // Javascript functions
    // --------------------------------
    @ScriptAllowed
    @Keep
    public NativeObject fetchConfiguration(Object... args){
        // The argument is passed unchanged to fetchFromUrl, so it must be the full discovery
        // document address, because nothing is appended. The call blocks on the future until the
        // library callback runs. The stored endpoints are left untouched.
        final String sMethodName = "FetchConfiguration";
        Utils.checkArgsPresent(sMethodName, args);
        Utils.checkArgCount(sMethodName, args, 1);

        final String sUri = StringUtils.argAsStringOr(args, 0, null);
        if (TextUtils.isEmpty(sUri))
            throw new IllegalArgumentException(sMethodName + "(): Empty uri argument");

        final CompletableFuture<AuthorizationServiceConfiguration> task = new CompletableFuture<>();
        AuthorizationServiceConfiguration.fetchFromUrl(Uri.parse(sUri), (config, error) -> {
            if (error != null)
                task.completeExceptionally(error);
            else
                task.complete(config);
        });
        try {
            final AuthorizationServiceConfiguration sc = task.get();
            return JsConversions.jsonObjectToScriptable(sc.toJson());

        } catch (ExecutionException ex) {
            // The ExecutionException wrapper is handed to propagateCause, so what is thrown comes
            // from the underlying fetch error.
            throw Throwables.propagateCause(ex);
        } catch (InterruptedException ex) {
            throw Throwables.propagate(ex);
        }
    }

    @ScriptAllowed
    @Keep
    public boolean isBrowserPresent() {
        // Any browser accepted by AnyBrowserMatcher counts.
        final BrowserDescriptor biBrowser =
                BrowserSelector.select(context, AnyBrowserMatcher.INSTANCE);

        return biBrowser != null;
    }

    @ScriptAllowed
    @Keep
    public NativeObject getBrowserInfo() {
        final BrowserDescriptor biBrowser =
                BrowserSelector.select(context, AnyBrowserMatcher.INSTANCE);

        // Scripts receive null when no browser is found.
        if (biBrowser == null)
            return null;

        NativeObject result = new NativeObject();
        ScriptUtils.putString(result, "packageName", biBrowser.packageName);
        ScriptUtils.putString(result, "version", biBrowser.version);
        ScriptUtils.putArray(result, "signatureHashes", JsConversions.setToScriptable(biBrowser.signatureHashes));
        return result;
    }

    @ScriptAllowed
    @Keep
    public ScriptOauth2 authenticate(final Object... args) {
        // Both callbacks are stored before the client settings are checked, so a call that fails
        // validation still replaces the callbacks of an earlier flow.
        Utils.checkArgsPresent("Authenticate", args);
        Utils.checkArgCount("Authenticate", args, 1);

        final NativeObject jsOptions = (NativeObject) args[0];
        jsOnSuccess = ScriptUtils.getRawOr(jsOptions, "onSuccess", null);
        jsOnError = ScriptUtils.getRawOr(jsOptions, "onError", null);
        final boolean bNoHistory = ScriptUtils.getBoolean(jsOptions, "noHistory", false);

        if (jsOnSuccess == null)
            throw new IllegalArgumentException("Authenticate" + "(): Missing onSuccess callback");

        if (jsOnError == null)
            throw new IllegalArgumentException("Authenticate" + "(): Missing onError callback");

        if (TextUtils.isEmpty(sClientId))
            throw new IllegalArgumentException("Authenticate" + "(): Client ID must not be empty");

        if (TextUtils.isEmpty(sResponseType))
            throw new IllegalArgumentException("Authenticate" + "(): Response type must not be empty");

        if (redirectUri == null)
            throw new IllegalArgumentException("Authenticate" + "(): Redirect URI must not be empty");

        selfObject = getSelfObject();

        // Discovery runs when either endpoint is missing, and it throws when no authority was
        // configured.
        if (oauthUri == null || tokenUri == null) {
            retrieveConfiguration();
        }

        // Only the authorization and token endpoints go into this configuration.
        final AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(oauthUri, tokenUri);

        final AuthorizationRequest.Builder arBuilder = new AuthorizationRequest.Builder(serviceConfiguration,
                sClientId, // client id
                sResponseType,
                redirectUri); // the redirect URI to which the auth response is sent

        // The scope may be null when withOptions gave none.
        arBuilder.setScope(sScope);

        if (!TextUtils.isEmpty(sResponseMode)){
            arBuilder.setResponseMode(sResponseMode); // ie. "form_post"
        }

        final boolean bPendingLogout = getPendingLogout(sClientId);
        // After logout, prompt=login makes the provider ask for credentials again and not reuse
        // its session.
        if (bPendingLogout) {
            arBuilder.setPrompt("login");
        }
        final AuthorizationRequest authRequest = arBuilder.build();

        // The browser tab is kept out of the history when asked to
        final CustomTabsIntent customTabsIntent = authService.createCustomTabsIntentBuilder().build();
        if (bNoHistory)
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Intent login = authService.getAuthorizationRequestIntent(authRequest, customTabsIntent);
        // Clears FLAG_ACTIVITY_NEW_TASK because Android cancels a result at once for activities
        // started as a new task.
        IntentUtils.clearFlag(login, Intent.FLAG_ACTIVITY_NEW_TASK);

        final ResultLauncher editView = getLastEditView();
        // Without a launcher the method returns with no callback and no error.
        if (editView == null)
            return this;

        // Registers before starting, so that onActivityResult on this object receives the result.
        editView.registerResultCallback(this);
        editView.startActivityForResult(login, getRequestCode());

        return this;
    }

    private void requestTokenInternal(){
        // With a client secret set, ClientSecretBasic is used; otherwise no client authentication
        // is sent. The answer arrives asynchronously in onTokenRequestCompleted.
        final ClientAuthentication clientAuthentication = !TextUtils.isEmpty(sClientSecret)
                ? new ClientSecretBasic(sClientSecret)
                : NoClientAuthentication.INSTANCE;

        this.authService.performTokenRequest(
                tokenExchangeRequest,
                clientAuthentication,
                (TokenResponse response, AuthorizationException authException) ->
                        onTokenRequestCompleted(response, authException));

    }

    @ScriptAllowed
    @Keep
    public ScriptOauth2 requestToken(final Object... args) {
        // Needs an exchange request kept from an earlier code response. The arguments are ignored,
        // and the stored onSuccess and onError callbacks are used.
        if (tokenExchangeRequest == null)
            throw new IllegalArgumentException("RequestToken" + "(): Not yet authenticated");

        requestTokenInternal();
        return this;
    }

    @ScriptAllowed
    @Keep
    public String logout(final Object... args) {

        Utils.checkArgsPresent("Logout", args);
        Utils.checkArgCount("Logout", args, 1);

        // This callback is local and does not replace the stored authenticate callbacks.
        Object jsOnSuccess = args[0];

        final HttpClient httpClient = HttpClient.getInstance();
        final String sIdToken = getIdToken(sClientId);
        // Without a stored id token, the method returns "" and neither sends a request nor runs
        // the callback.
        if (TextUtils.isEmpty(sIdToken))
            return "";

        if (endSessionUri == null) {
            retrieveConfiguration();
            if (endSessionUri == null)
                throw new IllegalStateException("Logout" + "(): End session endpoint not found");
        }

        // The stored id token is sent as id_token_hint on the end session URL.
        final Uri endSession = endSessionUri.buildUpon()
                .appendQueryParameter("id_token_hint", sIdToken)
                .build();

        final Future<String> httpRequest = httpClient
                .requestString(new HttpRequest
                        .HttpRequestBuilder()
                        .method(HttpMethod.Get)
                        .url(endSession)
                        .build(), null);
        final String sJsonResult;
        try {
            // Blocks until the end session request has finished.
            sJsonResult = httpRequest.get();
        } catch (ExecutionException | InterruptedException ex) {
            throw Throwables.propagate(ex);
        }

        // Next authentication forces the login prompt
        setPendingLogout(sClientId, true);

        // The callback receives the same body text that is returned.
        if (jsOnSuccess != null)
            invokeCallback(jsOnSuccess, sJsonResult);

        return sJsonResult;
    }

    @ScriptAllowed
    public ScriptOauth2 withOptions(final Object... args) {

        Utils.checkArgsPresent("WithOptions", args);
        Utils.checkArgCount("WithOptions", args, 1);

        final NativeObject jsOptions = (NativeObject) args[0];

        // Endpoint fields are replaced only when a non-empty value is given, so earlier or
        // discovered endpoints survive a later call that leaves them out.
        final String sAuthorityUri = ScriptUtils.getStringOr(jsOptions, "authority", null);
        final String oauth = ScriptUtils.getStringOr(jsOptions, "oauthUri", null);
        final String token = ScriptUtils.getStringOr(jsOptions, "tokenUri", null);

        // Optional fields
        final String registration = ScriptUtils.getStringOr(jsOptions, "registrationUri", null);
        final String endSession = ScriptUtils.getStringOr(jsOptions, "endSessionUri", null);

        if (TextUtils.isEmpty(sAuthorityUri) == false) {
            authorityUri = Uri.parse(sAuthorityUri);
        }

        if (TextUtils.isEmpty(oauth) == false) {
            oauthUri = Uri.parse(oauth);
        }

        if (TextUtils.isEmpty(token) == false) {
            tokenUri = Uri.parse(token);
        }

        if (TextUtils.isEmpty(registration) == false) {
            registrationUri = Uri.parse(registration);
        }

        if (TextUtils.isEmpty(endSession) == false) {
            endSessionUri = Uri.parse(endSession);
        }

        // Discovery runs only when all four endpoints are still null after merging. For example,
        // giving only endSessionUri skips discovery here, and authenticate discovers later.
        if (areAllUrisEmpty(oauthUri, tokenUri, registrationUri, endSessionUri)) {
            if (authorityUri != null) {
                retrieveConfiguration();
            } else {
                throw new IllegalArgumentException("WithOptions" + "(): Missing authority url for discovery, or no token and oauth url was specified");
            }
        }

        final String redirect = ScriptUtils.getStringOr(jsOptions, "redirectUri", null);
        // Unlike the endpoints, every setting from here on is overwritten on each call, and an
        // absent key becomes null.
        redirectUri = TextUtils.isEmpty(redirect) ? null : Uri.parse(redirect);

        sClientId = ScriptUtils.getStringOr(jsOptions, "clientId", null);
        if (TextUtils.isEmpty(sClientId)) {
            // "clientID" is accepted as an alternative spelling when "clientId" is empty.
            sClientId = ScriptUtils.getStringOr(jsOptions, "clientID", null);
        }

        sClientSecret = ScriptUtils.getStringOr(jsOptions, "clientSecret", null);
        sScope = ScriptUtils.getStringOr(jsOptions, "scope", null);

        sResponseType = ScriptUtils.getStringOr(jsOptions, "responseType", null);
        sResponseMode = ScriptUtils.getStringOr(jsOptions, "responseMode", null);

        return this;
    }

    @ScriptAllowed
    @Keep
    public NativeObject parseJwt(final Object...args){
        final String method = "ParseJwt";
        Utils.checkArgsPresent(method, args);
        Utils.checkArgCount(method, args, 1);

        String token = StringUtils.toStringOr(args[0], null);
        if (TextUtils.isEmpty(token))
            throw new IllegalArgumentException(method + "(): Empty token parameter");

        // Returns the whole JwtParser JSON, whereas the authentication path passes only its
        // "claims" object.
        final JSONObject claims = new JwtParser(token).toJson();
        return JsConversions.jsonObjectToScriptable(claims);
    }

    @ScriptAllowed
    @Keep
    public boolean verifyJwt(final Object...args) {
        Utils.checkArgsPresent("VerifyJwt", args);
        Utils.checkArgCount("VerifyJwt", args, 1);

        final NativeObject jsOptions = (NativeObject) args[0];

        String token = ScriptUtils.getStringOr(jsOptions, "token",null);
        String key = ScriptUtils.getStringOr(jsOptions, "key",null);
        String publicKey = ScriptUtils.getStringOr(jsOptions, "publicKey",null);

        if (TextUtils.isEmpty(token))
            throw new IllegalArgumentException("VerifyJwt" + "(): Empty token parameter");

        // Exactly one of key or publicKey must be non-empty.
        if (TextUtils.isEmpty(key) && TextUtils.isEmpty(publicKey))
            throw new IllegalArgumentException("VerifyJwt" + "(): No key or publicKey parameter specified");

        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(publicKey))
            throw new IllegalArgumentException("VerifyJwt" + "(): Only one key or publicKey argument must be specified");

        final JwtParser jwt = new JwtParser(token);

        if (!TextUtils.isEmpty(key))
            return jwt.verifyWithKey(key);

        final String sAppPath = appData.getAppPath();
        // publicKey names a file under the app's files folder, so "pub.pem" is read from
        // <appPath>/files/pub.pem.
        return jwt.verifyWithPublicKey(new File(sAppPath, "files/" + publicKey));
    }

    @ScriptAllowed
    @Keep
    public ScriptOauth2 register(final Object...args) {
        final String method = "Register";
        Utils.checkArgsPresent(method, args);
        Utils.checkArgCount(method, args, 1);

        final NativeObject options = (NativeObject) args[0];

        // The callbacks are shared with authenticate and replaced here.
        jsOnSuccess = ScriptUtils.getRawOr(options,"onSuccess", null);
        jsOnError = ScriptUtils.getRawOr(options,"onError", null);

        if (jsOnSuccess == null)
            throw new IllegalArgumentException(method + "(): Missing onSuccess callback");

        if (jsOnError == null)
            throw new IllegalArgumentException(method + "(): Missing onError callback");

        selfObject = getSelfObject();

        // If no registration endpoint provided, then use oauth2 api discover to
        // retrieve OpenId Connect registration url, as it follows:
        // authorityUri + "/.well-known/openid-configuration"
        if (registrationUri == null) {
            retrieveConfiguration();

            if (registrationUri == null)
                throw new IllegalStateException(method + "(): Registration endpoint not found");
        }

        // The authorization and token endpoints may still be null here when only a registration
        // URI was configured.
        final AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(oauthUri, tokenUri, registrationUri);

        final List<Uri> redirectUris = new ArrayList<>();
        // Only the single redirect URI from withOptions is registered.
        redirectUris.add(redirectUri);

        final RegistrationRequest request = new RegistrationRequest.Builder(serviceConfiguration, redirectUris).build();

        // The answer arrives asynchronously in onRegistrationRequestCompleted.
        this.authService.performRegistrationRequest(request,
                (RegistrationResponse response, AuthorizationException authException) ->
                        onRegistrationRequestCompleted(response, authException));

        return this;
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the function from script creates a new instance with no options or callbacks,
        // sharing only the context and the app data.
        return new ScriptOauth2(this.context, this.appData);
    }

    @Override
    public Object GetPropertyManager(String memberName, Object[] args) {
        // These IRuntimeObject members return null; scripts reach this object only through its
        // ScriptAllowed methods.
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public MethodSignature GetTypeInfo(String memberName) {
        return null;
    }

    @Override
    public Object Invoke(final String memberName, CallContext callContext, Object[] args) {
        // Access through Invoke always throws.
        throw new UnsupportedOperationException("Oauth2 object is not available on VBScript");
    }

    @Override
    @ScriptAllowed
    @Keep
    public String toString() {
        // Appends one line for each value that is set; the final response mode line has no
        // trailing newline.
        final StringBuilder sbResult = new StringBuilder();

        sbResult.append("Oauth2 script object.\n");

        if (authorityUri != null){
            sbResult.append("Authority URI");
            sbResult.append(authorityUri.toString());
            sbResult.append('\n');
        }

        if (oauthUri != null) {
            sbResult.append("Oauth URI: ");
            sbResult.append(oauthUri.toString());
            sbResult.append('\n');
        }

        if (tokenUri != null) {
            sbResult.append("Token URI: ");
            sbResult.append(tokenUri.toString());
            sbResult.append('\n');
        }

        if (registrationUri != null) {
            sbResult.append("Registration URI: ");
            sbResult.append(registrationUri.toString());
            sbResult.append('\n');
        }

        if (endSessionUri != null) {
            sbResult.append("End session URI: ");
            sbResult.append(endSessionUri.toString());
            sbResult.append('\n');
        }

        if (redirectUri != null) {
            sbResult.append("Redirect URI: ");
            sbResult.append(redirectUri.toString());
            sbResult.append('\n');
        }

        if (!TextUtils.isEmpty(sClientId)) {
            sbResult.append("Client ID: ");
            sbResult.append(sClientId);
            sbResult.append('\n');
        }

        if (!TextUtils.isEmpty(sClientSecret)) {
            sbResult.append("Client secret: ");
            sbResult.append(sClientSecret);
            sbResult.append('\n');
        }

        if (!TextUtils.isEmpty(sScope)) {
            sbResult.append("Scope: ");
            sbResult.append(sScope);
            sbResult.append('\n');
        }

        if (!TextUtils.isEmpty(sResponseType)) {
            sbResult.append("Response type: ");
            sbResult.append(sResponseType);
            sbResult.append('\n');
        }

        if (!TextUtils.isEmpty(sResponseMode)) {
            sbResult.append("Response mode: ");
            sbResult.append(sResponseMode);
        }

        return sbResult.toString();
    }

    @Override
    public ScriptStack getScope() {
        // This object supplies no ScriptStack.
        return null;
    }

    @Override
    public String getName() {
        return "Oauth2";
    }

    @Override
    public int getRequestCode() {
        // Must match the code passed to startActivityForResult in authenticate.
        return REQUEST_CODE_AUTHENTICATE;
    }
}
