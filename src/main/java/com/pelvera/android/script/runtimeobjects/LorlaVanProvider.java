/*
 * Exposes a web-view card payment to scripts and routes the payment library's answer back to
 * script handlers. setupProvider validates its options and writes them into the library's static
 * configuration. payment and requestPaymentReference validate their options, store the onResult
 * and onError handlers plus the current script "self" in instance fields, and start
 * TPVV.doWebViewPayment with this object as the listener. The library then calls paymentResultOK
 * or paymentResultKO, which turn the response into a script object with one fixed key set and
 * queue the stored handler on a shared single-thread executor. Because the handlers live in
 * fields, a new payment call replaces those of any earlier call still waiting, and the
 * VBScript-side runtime-object methods all throw.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.ScriptUtils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.IPaymentResult;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.PaymentProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeObject;

import app.javascript.ScriptTask;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.ActivityHost2;
import app.core.AppContext;
import invocation.CallContext;

@ScriptAllowed
@Keep
public final class LorlaVanProvider
    extends BaseFunction
    implements IRuntimeObject, PaymentProvider, IPaymentResult
{
    /**
     * Holds the application context rather than the caller's context; getApp casts it to
     * AppContext, so that cast throws if the application class is anything else.
     */
    @NonNull private final Context context;

    /**
     * Set by the latest payment or requestPaymentReference call and read when the library reports
     * success; jsOnError is the failure counterpart.
     */
    private Object jsOnResult;
    private Object jsOnError;
    /**
     * Script "self" captured when a payment starts and handed to whichever handler runs later; it
     * may be null.
     */
    private IXoneObject selfObject;

    /**
     * Shared by every instance and created on first use; being single-threaded, queued handlers
     * run one at a time in the order they were submitted.
     */
    private static ExecutorService executor;

    @SuppressWarnings("unused")
    @Keep
    public LorlaVanProvider(@NonNull Context context)
    {
        this.context = context.getApplicationContext();

        XOneJavascript.addFunctions(this);
    }

    @NonNull
    private AppContext getApp()
    {
        return (AppContext) context.getApplicationContext();
    }

    @Nullable
    private ActivityHost2 getLastEditView()
    {
        // Reads the host's current activity; only an ActivityHost2 that is not closing is
        // returned, so handlers are never queued on a view that is going away.
        androidx.fragment.app.FragmentActivity fragmentManager = getApp().getFragmentManager();

        if ((fragmentManager != null) &&
            (fragmentManager instanceof ActivityHost2))
        {
            ActivityHost2 el = (ActivityHost2) fragmentManager;

            if (el.isClosing())
                return null;

            return el;
        }

        return null;
    }

    /**
     * Obtain current IXoneObject from global scope.
     * @return Current IXoneObject, injected from script.
     */
    @Nullable
    private IXoneObject getSelfObject()
    {
        // Returns null when there is no global scope or its "self" is not an IXoneObject.
        ScriptableObject globalScope = XOneJavascript.getGlobalScope();

        if (globalScope == null)
            return null;

        Object selfObject = globalScope.get("self");

        if (selfObject instanceof IXoneObject)
            return (IXoneObject) selfObject;

        return null;
    }

    @SuppressWarnings("SameParameterValue")
    private void invokeCallback(Object jsEvent, IXoneObject selfObject, @NonNull NativeObject eventArgs)
    {
        // A result that arrives with no handler, or while no open ActivityHost2 is available, is
        // dropped without error or log.
        if (jsEvent != null)
        {
            ActivityHost2 view = getLastEditView();

            if (view != null)
            {
                if (executor == null)
                    executor = Executors.newSingleThreadExecutor();

                // The task carries the view, handler, self and event object and runs on the shared
                // executor, off the thread that delivered the library result.
                ScriptTask scriptTask = new ScriptTask(view, jsEvent, selfObject, eventArgs);
                executor.submit(scriptTask);
            }
        }
    }

    @Override
    public Object GetPropertyManager(String FunctionName, Object[] args)
    {
        // Every IRuntimeObject method throws, so this object can only be used from JavaScript
        // through its ScriptAllowed methods.
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public MethodSignature GetTypeInfo(String FunctionName)
    {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public Object Invoke(String FunctionName, CallContext InvocationContext, Object[] args)
    {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public String getDefaultMethod()
    {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public String getName()
    {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public ScriptStack getScope()
    {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    /**
     * Invoke payment with custom transaction id.
     *
     * Options argument:
     * - orderNumber (String): Payment provider TX code.
     * - referenceId (String): Internal transaction reference code.
     * - productDescription (String): Payment description.
     * - amount (String): Payment amount.
     * - onResult (EventHandler): Event handler invoked when payment provider returns a valid
     *   payment response.
     * - onError (EventHandler): Event handler invoked when poayment provider returns an error
     *   response.
     *
     * @param args
     * - Options: PaymentProvider configuration script object.
     */
    @Override
    @ScriptAllowed
    public void payment(Object ... args)
    {
        final String FUNCTION_NAME = "Payment";

        Utils.checkArgCount(FUNCTION_NAME, args, 1);

        // The single argument must be a script object; any other type fails this cast with
        // ClassCastException.
        NativeObject opts = (NativeObject) args[0];

        String orderNumber = ScriptUtils.getStringOr(opts, "orderNumber", null);
        // The reference id is read through getFirstNonEmptyString from the keys referenceId and
        // referencId.
        String referenceId = ScriptUtils.getFirstNonEmptyString(opts,"referenceId", "referencId");
        String productDescription = ScriptUtils.getStringOr(opts, "productDescription", null);
        String amount = ScriptUtils.getStringOr(opts, "amount", null);

        // Handlers are stored before validation, so a call that throws below still replaces the
        // handlers of any earlier payment.
        jsOnResult = ScriptUtils.getRawOr(opts, "onResult", null);
        jsOnError = ScriptUtils.getRawOr(opts, "onError", null);


        // orderNumber is not checked here and may reach the library as null; the reference id,
        // description, amount and both handlers are required.
        if (TextUtils.isEmpty(referenceId))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty reference id number");
        if (TextUtils.isEmpty(productDescription))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty product description");
        if (TextUtils.isEmpty(amount))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty amount");

        if (jsOnResult == null)
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty onResult callback");
        if (jsOnError == null)
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty onError callback");


        // Self is captured at start so later callbacks run against the object that started the
        // payment.
        selfObject = getSelfObject();

        // The amount string is parsed with Double.valueOf, so "12.50" becomes 12.5, while a
        // non-numeric value throws NumberFormatException after the fields are already set; the
        // caller's reference id fills this slot.
        TPVV.doWebViewPayment(context, orderNumber, Double.valueOf(amount), "0", referenceId, productDescription, null, this);
    }

    /**
     * Execute paymentResultKO event callback.
     * @param errorResponse Error parameters returned by payment provider.
     */
    @Override
    public void paymentResultKO(ErrorResponse errorResponse)
    {
        // Handles a library callback that arrives with no stored handler by logging instead of
        // throwing.
        if (jsOnError == null)
        {
            Utils.logLine("XOneAndroidFramework", "Method LorlaVanProvider.paymentResultKO() invoked when onError callback is null");
            return;
        }

        // The error event has the same keys as a success event, so one handler shape can read
        // both.
        NativeObject event = toResult(errorResponse);

        invokeCallback(jsOnError, selfObject, event);
    }

    /**
     * Execute paymentResultOK event callback.
     * @param result Result parameters returned by payment provider.
     */
    @Override
    public void paymentResultOK(ResultResponse result)
    {
        if (jsOnResult == null)
        {
            Utils.logLine("XOneAndroidFramework", "Method LorlaVanProvider.paymentResultOK() invoked when onResult callback is null");
            return;
        }

        NativeObject event = toResult(result);

        invokeCallback(jsOnResult, selfObject, event);
    }

    /**
     * Convert ResultResponse object to a script object.
     * @param input Instance of ResultResponse object, provided by ReadSys VPOS library.
     * @return Result parameters.
     */
    private NativeObject toResult(@NonNull ResultResponse input)
    {
        // Every success field is copied as a string; referenceId comes from getIdentifier, and
        // internalCode and errorCode are set empty so handlers checking them find "".
        final NativeObject ret = new NativeObject();

        ScriptUtils.putString(ret, "amount", input.getAmount());
        ScriptUtils.putString(ret, "authorizationCode", input.getAuthorisationCode());
        ScriptUtils.putString(ret, "cardBrand", input.getCardBrand());
        ScriptUtils.putString(ret, "cardCountry", input.getCardCountry());
        ScriptUtils.putString(ret, "cardNumber", input.getCardNumber());
        ScriptUtils.putString(ret, "cardType", input.getCardType());
        ScriptUtils.putString(ret, "currency", input.getCurrency());
        ScriptUtils.putString(ret, "date", input.getDate());
        ScriptUtils.putString(ret, "expiryDate", input.getExpiryDate());
        ScriptUtils.putString(ret, "hour", input.getHour());
        ScriptUtils.putString(ret, "referenceId", input.getIdentifier());
        ScriptUtils.putString(ret, "language", input.getLanguage());
        ScriptUtils.putString(ret, "merchantCode", input.getMerchantCode());
        ScriptUtils.putString(ret, "merchantData", input.getMerchantData());
        ScriptUtils.putString(ret, "order", input.getOrder());
        ScriptUtils.putString(ret, "responseCode", input.getResponseCode());
        ScriptUtils.putString(ret, "securePayment", input.getSecurePayment());
        ScriptUtils.putString(ret, "terminal", input.getTerminal());
        ScriptUtils.putString(ret, "transactionType", input.getTransactionType());

        ScriptUtils.putString(ret, "internalCode", "");
        ScriptUtils.putString(ret, "errorCode", "");

        return ret;
    }

    /**
     * Convert ErrorResponse object to a script object, with empty result fields.
     * @param input Instance of ErrorResponse object, provided by ReadSys VPOS library.
     * @return Error information with empty fields.
     */
    private NativeObject toResult(@NonNull ErrorResponse input)
    {
        // Mirrors the success conversion: all payment fields are empty strings, internalCode holds
        // getCode and errorCode holds getDesc.
        final NativeObject ret = new NativeObject();

        ScriptUtils.putString(ret, "amount", "");
        ScriptUtils.putString(ret, "authorizationCode", "");
        ScriptUtils.putString(ret, "cardBrand", "");
        ScriptUtils.putString(ret, "cardCountry", "");
        ScriptUtils.putString(ret, "cardNumber", "");
        ScriptUtils.putString(ret, "cardType", "");
        ScriptUtils.putString(ret, "currency", "");
        ScriptUtils.putString(ret, "date", "");
        ScriptUtils.putString(ret, "expiryDate", "");
        ScriptUtils.putString(ret, "hour", "");
        ScriptUtils.putString(ret, "referenceId", "");
        ScriptUtils.putString(ret, "language", "");
        ScriptUtils.putString(ret, "merchantCode", "");
        ScriptUtils.putString(ret, "merchantData", "");
        ScriptUtils.putString(ret, "order", "");
        ScriptUtils.putString(ret, "responseCode", "");
        ScriptUtils.putString(ret, "securePayment", "");
        ScriptUtils.putString(ret, "terminal", "");
        ScriptUtils.putString(ret, "transactionType", "");

        ScriptUtils.putString(ret, "internalCode", input.getCode());
        ScriptUtils.putString(ret, "errorCode", input.getDesc());

        return ret;
    }

    /**
     * Deprecated alias of payment().
     *
     * @param args Payment arguments, for same Payment() method.
     */
    @Override
    @Deprecated
    @ScriptAllowed
    public void paymentWithReference(Object ... args)
    {
        // Applies the same options and checks as payment, including the required reference id.
        payment(args);
    }

    /**
     * Invoke a client payment, requesting a payment reference from the provider.
     *
     * Options argument:
     * - orderNumber (String): Payment provider TX code.
     * - productDescription (String): Payment description.
     * - amount (String): Payment amount.
     * - onResult (EventHandler): Event handler invoked when payment provider returns a valid
     *   payment response.
     * - onError (EventHandler): Event handler invoked when poayment provider returns an error
     *   response.
     *
     * @param args
     * - Options: PaymentProvider configuration script object.
     */
    @Override
    @ScriptAllowed
    public void requestPaymentReference(Object ... args)
    {
        final String FUNCTION_NAME = "RequestPaymentReference";

        Utils.checkArgCount(FUNCTION_NAME, args, 1);

        NativeObject opts = (NativeObject) args[0];

        String orderNumber = ScriptUtils.getStringOr(opts, "orderNumber", null);
        String productDescription = ScriptUtils.getStringOr(opts, "productDescription", null);
        String amount = ScriptUtils.getStringOr(opts, "amount", null);

        jsOnResult = ScriptUtils.getRawOr(opts, "onResult", null);
        jsOnError = ScriptUtils.getRawOr(opts, "onError", null);

        // Unlike payment, the order number is required here and no reference id is read.
        if (TextUtils.isEmpty(orderNumber))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty order number");
        if (TextUtils.isEmpty(productDescription))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty product description");
        if (TextUtils.isEmpty(amount))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty amount");

        if (jsOnResult == null)
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty onResult callback");
        if (jsOnError == null)
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty onError callback");


        // Self is captured when the request starts, so the callbacks run against that object.
        selfObject = getSelfObject();

        // The fixed string "REQUIRED" takes the slot where payment passes the caller's reference
        // id.
        TPVV.doWebViewPayment(context, orderNumber, Double.valueOf(amount), "0", "REQUIRED", productDescription, null, this);
    }

    /**
     * Setup payment provider configuration parameters.
     *
     * Options argument:
     * - appLicense (String): Application license string.
     * - appEnvironment (String): App. environment: development, integration, real or test.
     *   "appEnviroment" is read when "appEnvironment" is empty.
     * - appFuc (String): FUC string.
     * - appTerminal (String): Config. terminal string.
     * - appCurrency (String): Payment currency code.
     *
     * @param args
     * - Options: SetupProvider script object. See above list.
     */
    @Override
    @ScriptAllowed
    public void setupProvider(Object ... args)
    {
        final String FUNCTION_NAME = "SetupProvider";

        Utils.checkArgCount(FUNCTION_NAME, args, 1);

        NativeObject opts = (NativeObject) args[0];

        String appLicense = ScriptUtils.getStringOr(opts, "appLicense", null);
        // The key appEnviroment is read only when appEnvironment is missing or empty.
        String appEnvironment = ScriptUtils.getStringOr(opts, "appEnvironment", null);

        if (TextUtils.isEmpty(appEnvironment))
            appEnvironment = ScriptUtils.getStringOr(opts, "appEnviroment", null);

        String appFuc = ScriptUtils.getStringOr(opts, "appFuc", null);
        String appTerminal = ScriptUtils.getStringOr(opts, "appTerminal", null);
        String appCurrency = ScriptUtils.getStringOr(opts, "appCurrency", null);

        // appTerminal is not validated and is passed to setTerminal as read, possibly null.
        if (TextUtils.isEmpty(appLicense))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty app license argument");
        if (TextUtils.isEmpty(appEnvironment))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty app environment argument");
        if (TextUtils.isEmpty(appFuc))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty app fuc argument");
        if (TextUtils.isEmpty(appCurrency))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty app currency argument");

        String realEnv;

        // Matching is exact and case-sensitive: "integration" becomes "1", while "Integration" or
        // any unlisted name throws.
        switch (appEnvironment)
        {
            case "development":
                realEnv = "0";
                break;
            case "integration":
                realEnv = "1";
                break;
            case "real":
                realEnv = "2";
                break;
            case "test":
                realEnv = "3";
                break;
            default:
                throw new IllegalArgumentException(FUNCTION_NAME + "(): Invalid app environment value " + appEnvironment);
        }


        // The static configuration is written only after every check has passed, so a failing call
        // leaves the previous settings in place for all instances.
        TPVVConfiguration.setLicense(appLicense);
        TPVVConfiguration.setEnvironment(realEnv);
        TPVVConfiguration.setFuc(appFuc);
        TPVVConfiguration.setTerminal(appTerminal);
        TPVVConfiguration.setCurrency(appCurrency);
    }

    @Override
    @ScriptAllowed
    public String toString()
    {
        // Self and the handlers are listed only when set, so an object that has not yet started a
        // payment prints just the first line.
        final String EOL = "\n";

        StringBuilder sb = new StringBuilder();

        sb.append("LorlaVan PaymentManager provider script object.");

        if (selfObject != null)
        {
            sb.append(EOL);
            sb.append("Self: ");
            sb.append(selfObject.toString());
        }

        if (jsOnResult != null)
        {
            sb.append(EOL);
            sb.append("onResult: ");
            sb.append(jsOnResult.toString());
        }

        if (jsOnError != null)
        {
            sb.append(EOL);
            sb.append("onError: ");
            sb.append(jsOnError.toString());
        }

        return sb.toString();
    }
}
