/*
 * Lets scripts take a card payment through the Google Pay wallet API. setupProvider must run
 * first: it builds the PaymentsClient for the chosen environment and stores the currency. payment
 * then validates its argument object, keeps the onResult and onError callbacks and the script's
 * self, and blocks on a readiness check. It then builds the payment request JSON, registers this
 * object as result handler on the visible ActivityHost2 and launches the payment sheet. The host
 * later passes the outcome to onActivityResult, which runs the matching callback as a ScriptTask
 * on a shared single-thread executor. Each method of the name-based IRuntimeObject interface
 * throws.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.ScriptUtils;
import app.javascript.JsConversions;
import app.javascript.ScriptTask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.PaymentProvider;

import app.util.JsonUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeObject;

import app.core.ErrorReporter;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.ResultLauncher;
import app.core.RequestResultHandler;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.error.Throwables;
import invocation.CallContext;

@ScriptAllowed
@Keep
public final class GooglePayProvider extends BaseFunction implements IRuntimeObject, PaymentProvider, RequestResultHandler
{
    // Activity Result Code
    private static final int REQUEST_CODE_LOAD_PAYMENT_DATA = 12002;

    private final Context context;
    /**
     * Null until setupProvider runs; checkIfReadyToPay and payment use it, so setupProvider is a
     * precondition for payment.
     */
    private PaymentsClient paymentsClient;
    /**
     * Set by setupProvider and written into transactionInfo as currencyCode.
     */
    private String sAppCurrency;
    private IXoneObject selfObject;
    /**
     * This field and jsOnError are replaced on every payment or requestPaymentReference call and
     * read later in onActivityResult, so the callbacks of the most recent call receive the result.
     */
    private Object jsOnResult;
    private Object jsOnError;
    /**
     * Static, so every provider instance shares it. It is created on first use, and because it has
     * one thread, callbacks run one at a time in submission order.
     */
    private static ExecutorService executor;

    public GooglePayProvider(Context context) {
        // Only the application context is kept, so the provider holds no reference to an activity;
        // getLastEditView relies on it being an AppContext.
        this.context = context.getApplicationContext();
        XOneJavascript.addFunctions(this);
    }

    private void checkIfReadyToPay() {
        // The call to isReadyToPay returns a Task, which is awaited synchronously here.
        JSONObject baseRequest = getBaseRequest();
        JSONObject baseCardPaymentMethod = getBaseCardPaymentMethod();

        JSONArray allowedPaymentMethods = new JSONArray();
        allowedPaymentMethods.put(baseCardPaymentMethod);
        JsonUtils.putJsonArray(baseRequest, "allowedPaymentMethods", allowedPaymentMethods);

        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(baseRequest.toString());
        Task<Boolean> task = paymentsClient.isReadyToPay(request);

        Boolean blnResult = null;
        Exception cause = null;

        try {
            // Blocks the calling thread until Google Play services answers; an interruption or
            // failure is rethrown unchecked.
            Tasks.await(task);
        } catch (InterruptedException | ExecutionException e) {
            throw Throwables.propagate(e);
        }

        // An exception recorded on the finished task is rethrown as well, so only a task that
        // completed normally reaches the result check.
        if ((cause = task.getException()) != null) {
            throw Throwables.propagate(cause);
        }

        blnResult = task.getResult();
        // A null result and false are treated alike: both stop the payment with "Not ready to
        // pay".
        if (!(blnResult != null && blnResult)) {
            throw new IllegalStateException("Not ready to pay");
        }
    }

    private JSONArray getAllowedCardAuthMethods() {
        JSONArray allowedCardAuthMethods = new JSONArray();
        // Shared by the readiness check and the payment request, so both always list the same
        // authentication methods and card networks.
        allowedCardAuthMethods.put("PAN_ONLY");
        allowedCardAuthMethods.put("CRYPTOGRAM_3DS");

        return allowedCardAuthMethods;
    }

    private JSONArray getAllowedCardNetworks() {
        JSONArray allowedCardNetworks = new JSONArray();
        allowedCardNetworks.put("AMEX");
        allowedCardNetworks.put("DISCOVER");
        allowedCardNetworks.put("JCB");
        allowedCardNetworks.put("MASTERCARD");
        allowedCardNetworks.put("VISA");

        return allowedCardNetworks;
    }

    /**
     * An object describing accepted forms of payment by your app, used to determine a viewer's
     * readiness to pay
     *
     * @return JSONObject
     */
    private JSONObject getBaseCardPaymentMethod() {
        // Holds only type CARD and the allowed methods and networks; getCardPaymentMethod adds
        // tokenization on top of this for the payment request.
        JSONObject cardPaymentMethod = new JSONObject();
        JsonUtils.putStringIfNotEmpty(cardPaymentMethod, "type", "CARD");

        JSONObject parameters = new JSONObject();
        JsonUtils.putJsonArray(parameters, "allowedAuthMethods", getAllowedCardAuthMethods());
        JsonUtils.putJsonArray(parameters, "allowedCardNetworks", getAllowedCardNetworks());

        JsonUtils.putJsonObject(cardPaymentMethod, "parameters", parameters);

        return cardPaymentMethod;
    }

    private JSONObject getBaseRequest() {
        JSONObject baseRequest = new JSONObject();
        // Both the readiness request and the payment request start from this version pair, 2 and
        // 0.
        JsonUtils.putInt(baseRequest, "apiVersion", 2);
        JsonUtils.putInt(baseRequest, "apiVersionMinor", 0);

        return baseRequest;
    }

    private JSONObject getCardPaymentMethod() {
        JSONObject cardPaymentMethod = getBaseCardPaymentMethod();
        // The tokenization specification appears only in the payment request, not in the readiness
        // request.
        JsonUtils.putJsonObject(cardPaymentMethod, "tokenizationSpecification", getTokenizationSpecification());

        return cardPaymentMethod;
    }

    /**
     * Return the current visible edit view, or null if there is none or it is closed
     */
    private ActivityHost2 getLastEditView() {
        // Finds the foreground activity through the application context; only an ActivityHost2
        // counts as an edit view.
        AppContext appContext = (AppContext) context.getApplicationContext();
        FragmentActivity activeFragment = appContext.getCurrentActivity();

        if ((activeFragment instanceof ActivityHost2)) {
            ActivityHost2 editViewInstace = (ActivityHost2) activeFragment;
            // A view that is closing is reported as absent, so payment refuses to start and
            // invokeCallback drops the callback.
            if (editViewInstace.isClosing()) {
                 editViewInstace = null;
            }
            return editViewInstace;
        } else
            return null;
    }

    /**
     * Information about the merchant requesting payments
     *
     * @return {@code PaymentsClient} constructs a {@code PaymentDataRequest} requires this object
     */
    private JSONObject getMerchantInfo(String description) {
        JSONObject merchantInfo = new JSONObject();
        // putStringIfNotEmpty skips an empty value, so a call without productDescription sends
        // merchantInfo as an empty object.
        JsonUtils.putStringIfNotEmpty(merchantInfo, "merchantName", description);

        return merchantInfo;
    }

    private JSONObject getPaymentDataRequest(String description, String amount) {

        // Combines the base version fields, a one-element allowedPaymentMethods array with the
        // tokenized card method, transactionInfo and merchantInfo; for example amount "10.00" with
        // currency "EUR" gives transactionInfo totalPrice "10.00", totalPriceStatus "FINAL",
        // currencyCode "EUR".
        JSONObject paymentStructure = getCardPaymentMethod();
        JSONObject paymentDataRequest = getBaseRequest();
        JSONObject transactionInfo = getTransactionInfo(amount);
        JSONObject merchantInfo = getMerchantInfo(description);

        JSONArray allowedPaymentMethods = new JSONArray();
        JsonUtils.appendJsonObject(allowedPaymentMethods, paymentStructure);

        JsonUtils.putJsonArray(paymentDataRequest, "allowedPaymentMethods", allowedPaymentMethods);
        JsonUtils.putJsonObject(paymentDataRequest, "transactionInfo", transactionInfo);
        JsonUtils.putJsonObject(paymentDataRequest, "merchantInfo", merchantInfo);

        return paymentDataRequest;
    }

    private IXoneObject getSelfObject() {
        ScriptableObject scope = XOneJavascript.getGlobalScope();

        if (scope == null) {
            return null;
        }

        // The script's global self is read at payment time; anything that is not an IXoneObject
        // yields null, which the callbacks then receive as self.
        Object objSelf = scope.get("self");
        return (objSelf instanceof IXoneObject) ? (IXoneObject)objSelf : null;
    }

    /**
     * Defines the method and parameters used by your payment gateway to tokenize a payment method.
     * Different tokenization methods are supported ( PAYMENT_GATEWAY and DIRECT). PAYMENT_GATEWAY
     * is used here to configure a gateway.
     *
     * @return JSONObject
     */
    private JSONObject getTokenizationSpecification() {
        JSONObject tokenizationSpecification = new JSONObject();
        JsonUtils.putStringIfNotEmpty(tokenizationSpecification, "type", "PAYMENT_GATEWAY");

        JSONObject parameters = new JSONObject();
        JsonUtils.putStringIfNotEmpty(parameters, "gateway", "example");

        JsonUtils.putStringIfNotEmpty(parameters, "gatewayMerchantId", "exampleMerchantId");
        JsonUtils.putJsonObject(tokenizationSpecification, "parameters", parameters);

        return tokenizationSpecification;
    }

    /**
     * An object containing information about the transaction. Google Pay uses the transaction
     * information to present order details and a total to the user. The total price is required.
     *
     * @param amount
     * @return transaction information
     */
    private JSONObject getTransactionInfo(String amount) {
        JSONObject transactionInfo = new JSONObject();
        // The amount string is passed on exactly as the script gave it; for example "10.5" stays
        // "10.5".
        JsonUtils.putStringIfNotEmpty(transactionInfo, "totalPrice", amount);
        JsonUtils.putStringIfNotEmpty(transactionInfo, "totalPriceStatus", "FINAL");
        JsonUtils.putStringIfNotEmpty(transactionInfo, "currencyCode", sAppCurrency);

        return transactionInfo;
    }

    private void invokeCallback(Object callback, IXoneObject self, NativeObject data) {
        // A missing callback or a missing visible view ends the call silently, because the
        // ScriptTask needs both.
        if (callback == null) {
            return;
        }

        ActivityHost2 lastEditView = getLastEditView();
        if (lastEditView == null) {
            return;
        }

        if(executor==null){
            executor = Executors.newSingleThreadExecutor();
        }
        // The callback runs on the executor thread, not the thread that delivered the activity
        // result; the task carries the view, callback, self and data.
        ScriptTask task = new ScriptTask(lastEditView, callback, self, data);
        executor.submit(task);
    }

    private NativeObject toJavascriptError(String strCode, String strDescription) {
        // Null fields get defaults, so the script always receives both keys, for example errorCode
        // "0" and description "unknown".
        if (strCode == null) {
            strCode = "0";
        }

        if (strDescription == null) {
            strDescription = "unknown";
        }

        NativeObject errorObj = new NativeObject();
        ScriptUtils.putString(errorObj, "errorCode", strCode);
        ScriptUtils.putString(errorObj, "description", strDescription);

        return errorObj;
    }

    @Override
    public Object GetPropertyManager(String methodName, Object[] ptrPar) {
        // This method and every other IRuntimeObject method here throw, so the provider can be
        // used only through its @ScriptAllowed methods.
        throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
    }

    @Override
    public MethodSignature GetTypeInfo(String methodName) {
        throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
    }

    @Override
    public Object Invoke(String methodName, CallContext callContext, Object[] pars) {
        throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
    }

    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
    }

    @Override
    public ScriptStack getScope() {
        throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        try {
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    // A null PaymentData throws, and the catch below logs it instead of calling
                    // onError.
                    PaymentData paymentData = PaymentData.getFromIntent(data);
                    if (paymentData == null) {
                        throw new NullPointerException("Empty payment data response");
                    }
                    // The wallet's JSON response is parsed and converted into a script object
                    // before it is passed to onResult.
                    JSONObject object = new JSONObject(paymentData.toJson());

                    // Conversiones para devolver el valor en JavaScript
                    NativeObject objResult = JsConversions.jsonObjectToScriptable(object);

                    if (jsOnResult != null) {
                        invokeCallback(jsOnResult, selfObject, objResult);
                    } else {
                        Utils.logLine("XOneAndroidFramework", "Method GooglePayProvider.onActivityResult() with RESULT_OK invoked when onResult callback is null");
                    }

                    break;
                }

                case Activity.RESULT_CANCELED: {
                    if (jsOnError != null) {
                        // A cancelled sheet reaches onError with errorCode "0" and description
                        // "cancelled".
                        invokeCallback(jsOnError, selfObject, toJavascriptError("0", "cancelled"));
                    } else {
                        Utils.logLine("XOneAndroidFramework", "Method GooglePayProvider.onActivityResult() with RESULT_CANCELED invoked when onError callback is null");
                    }
                    break;
                }

                case AutoResolveHelper.RESULT_ERROR: {
                    Status status = AutoResolveHelper.getStatusFromIntent(data);
                    // Defaults apply when there is no status or no message; for example a status
                    // code of 10 with an empty message is reported as errorCode "10", description
                    // "unknown".
                    int errorCode = 0;
                    String errorMsg = "unknown";

                    if (status != null) {
                        errorCode = status.getStatusCode();
                        String statusMessage = status.getStatusMessage();

                        if (!TextUtils.isEmpty(statusMessage)) {
                            errorMsg = statusMessage;
                        }
                    }

                    if (jsOnError != null) {
                        invokeCallback(jsOnError, selfObject,
                                toJavascriptError(String.valueOf(errorCode), (errorMsg == null ? "" : errorMsg)));
                    } else {
                        Utils.logLine("XOneAndroidFramework","Method GooglePayProvider.onActivityResult() with RESULT_ERROR invoked when onError callback is null");
                    }
                    break;
                }

                default: {
                    // Any other result code throws here, and the catch below logs it rather than
                    // passing it on.
                    throw new IllegalArgumentException("Unknown status code: " + resultCode);
                }
            }
        } catch (Exception e) {
            // No exception leaves this method: each one is logged to the visible edit view if
            // there is one, otherwise printed as a stack trace.
            ErrorReporter edittext = getLastEditView();
            if(edittext!=null){
                edittext.logError(e);
            }else{
                e.printStackTrace();
            }
        }
    }

    @Override
    @ScriptAllowed
    public void payment(Object... pars) {
        // Exactly one argument is required, and it is cast to a script object; amount, onResult
        // and onError must be present, while productDescription may be missing.
        Utils.checkArgCount("Payment", pars, 1);
        NativeObject objArgs = (NativeObject) pars[0];
        String amount = ScriptUtils.getStringOr(objArgs, "amount", null);
        String description = ScriptUtils.getStringOr(objArgs, "productDescription", null);
        jsOnResult = ScriptUtils.getRawOr(objArgs, "onResult", null);
        jsOnError = ScriptUtils.getRawOr(objArgs, "onError", null);

        if (TextUtils.isEmpty(amount)) {
            throw new IllegalArgumentException("Payment" + "(): Empty amount");
        }

        if (jsOnResult == null) {
            throw new IllegalArgumentException("Payment" + "(): Empty onResult callback");
        }

        if (jsOnError == null) {
            throw new IllegalArgumentException("Payment" + "(): Empty onError callback");
        }

        // self is captured when payment is called, so the callbacks later receive the object that
        // was current at that moment.
        selfObject = getSelfObject();

        ActivityHost2 lastEditView = getLastEditView();
        if (lastEditView == null) {
            throw new IllegalStateException("Payment" + "(): No edit view is visible");
        }

        // Check if Google Pay is available
        checkIfReadyToPay();
        PaymentDataRequest request = PaymentDataRequest.fromJson(getPaymentDataRequest(description, amount).toString());

        ((ResultLauncher) lastEditView).registerResultCallback(this);
        // resolveTask shows the payment sheet on the view's activity, and the outcome arrives
        // later in onActivityResult under REQUEST_CODE_LOAD_PAYMENT_DATA.
        AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), (Activity) lastEditView, REQUEST_CODE_LOAD_PAYMENT_DATA);
    }


    @Override
    @ScriptAllowed
    @Deprecated
    public void paymentWithReference(Object... pars) {
        // Takes the same argument object as payment and behaves identically.
        payment(pars);
    }

    @Override
    @ScriptAllowed
    public void requestPaymentReference(Object... pars) {
        Utils.checkArgCount("RequestPaymentReference", pars, 1);
        NativeObject objArgs = (NativeObject) pars[0];
        String orderNumber = ScriptUtils.getStringOr(objArgs, "orderNumber", null);
        String description = ScriptUtils.getStringOr(objArgs, "productDescription", null);
        String amount = ScriptUtils.getStringOr(objArgs, "amount", null);
        jsOnResult = ScriptUtils.getRawOr(objArgs, "onResult", null);
        jsOnError = ScriptUtils.getRawOr(objArgs, "onError", null);

        // Unlike payment, all three of order number, description and amount are required here,
        // along with both callbacks.
        if (TextUtils.isEmpty(orderNumber)) {
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty order number");
        }

        if (TextUtils.isEmpty(description)) {
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty product description");
        }

        if (TextUtils.isEmpty(amount)) {
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty amount");
        }

        if (jsOnResult == null) {
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty onResult callback");
        }

        if (jsOnError == null) {
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty onError callback");
        }
    }

    @Override
    @ScriptAllowed
    public void setupProvider(Object... pars) {
        Utils.checkArgCount("SetupProvider", pars, 1);

        NativeObject objArgs = (NativeObject) pars[0];
	    String appEnviroment = ScriptUtils.getStringOr(objArgs, "appEnvironment", null);
        // The currency is stored before validation, so it is replaced even when this call later
        // throws.
        sAppCurrency = ScriptUtils.getStringOr(objArgs, "appCurrency", null);

		// Fall back to the misspelled key
		if (TextUtils.isEmpty(appEnviroment)) {
            appEnviroment = ScriptUtils.getStringOr(objArgs, "appEnviroment", null);
        }

        if (TextUtils.isEmpty(appEnviroment)) {
            throw new IllegalArgumentException("SetupProvider" + "(): Empty app environment argument");
        }

		if (TextUtils.isEmpty(sAppCurrency)) {
			throw new IllegalArgumentException("SetupProvider" + "(): Empty app currency argument");
        }

		Wallet.WalletOptions.Builder builder = new Wallet.WalletOptions.Builder();

        // Matching is exact and case-sensitive: "real" selects production and "test" selects the
        // test environment, while "development", "integration" and anything else such as "Real"
        // are rejected.
        switch (appEnviroment) {
            case "development":
                throw new IllegalArgumentException("SetupProvider" + "(): Development environment is not available with Google Pay provider");
            case "integration":
				throw new IllegalArgumentException("SetupProvider" + "(): Integration environment is not available with Google Pay provider");
            case "real":
                builder.setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION);
                break;
            case "test":
                builder.setEnvironment(WalletConstants.ENVIRONMENT_TEST);
                break;
            default:
                throw new IllegalArgumentException("SetupProvider" + "(): Invalid app environment value " + appEnviroment);
        }

        // Each successful call replaces the client, so a later setupProvider switches the
        // environment for payments made after it.
        paymentsClient = Wallet.getPaymentsClient(context, builder.build());
    }

    @ScriptAllowed
    @Override
    public String toString() {
        // Lists self and the stored callbacks only when they are set, so a fresh provider prints
        // just the first line.
        StringBuilder objString = new StringBuilder();
        objString.append("Google Pay PaymentManager provider script object.");

        if (selfObject != null) {
            objString.append("\nSelf: ");
            objString.append(selfObject.toString());
        }

        if (jsOnResult != null) {
            objString.append("\nonResult: ");
            objString.append(jsOnResult.toString());
        }

        if (jsOnError != null) {
            objString.append("\nonError: ");
            objString.append(jsOnError.toString());
        }

        return objString.toString();
    }

    @Override
    public int getRequestCode() {
        // The same code is used when launching the payment, which lets the host match the result
        // to this handler.
        return REQUEST_CODE_LOAD_PAYMENT_DATA;
    }
}
