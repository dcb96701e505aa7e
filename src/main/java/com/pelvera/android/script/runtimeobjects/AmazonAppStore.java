/*
 * Script object for Amazon in-app purchasing. Each request method validates its arguments, clears
 * the matching response field, sends the request through PurchasingService, then polls once a
 * second until a setter fills that field. The answer reaches scripts as a StoreResponse wrapped in
 * a NativeObjectWrapper. The purchasing listener is one static StoreHolder, registered once per
 * process and pointed at the newest instance by each constructor. The request methods sleep on the
 * calling thread for up to RESPONSE_TIMEOUT seconds.
 */
package com.pelvera.android.script.runtimeobjects;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import com.amazon.device.iap.PurchasingService;

import script.sensor.StoreHolder;

import script.vbs.Variable;

import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.StateConstants;
import app.script.ScriptDescriptor;
import app.error.Throwables;
import app.util.StringUtils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import invocation.CallContext;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

@ScriptAllowed
@Keep
public final class AmazonAppStore extends BaseFunction implements IRuntimeObject {
    /**
     * Number of one-second polls before a request times out, so roughly 60 seconds.
     */
    public static final int RESPONSE_TIMEOUT = 60;
    /**
     * Built once when the class loads. createTypeInfoData reads no instance state, so it can run
     * this early.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();
    public static final String AMAZON_APP_STORE_PACKAGE_NAME = "com.amazon.venezia";
    /**
     * Static, so it is shared by all instances. Only the first construction creates and registers
     * it.
     */
    private static StoreHolder purchaseListener;
    private final Context context;
    /**
     * These four response fields are written by the setters below and polled by the matching
     * waitFor method. Null means no answer has arrived yet.
     */
    private PurchaseResponse purchaseResponse;
    private PurchaseUpdatesResponse purchaseUpdatesResponse;
    private ProductDataResponse productDataResponse;
    private UserDataResponse userDataResponse;
    private final ScriptEnvironment scriptRuntime;

    /**
     * The store's answer as scripts see it. The SDK's response classes are not script-visible, so
     * the request id and the status (SUCCESSFUL, FAILED, ...) are handed over in this object.
     */
    @ScriptAllowed
    @Keep
    public static final class StoreResponse {
        @ScriptAllowed
        public final String requestId;
        @ScriptAllowed
        public final String requestStatus;

        /**
         * String.valueOf turns a null id into the text "null" and a status into its string form.
         */
        public StoreResponse(final Object aRequestId, final Object aRequestStatus) {
            requestId = String.valueOf(aRequestId);
            requestStatus = String.valueOf(aRequestStatus);
        }
    }

    public AmazonAppStore(final Context aContext, final ScriptEnvironment aRuntime) {
        context = aContext.getApplicationContext();
        scriptRuntime = aRuntime;
        registerPurchaseListener();
        XOneJavascript.addFunctions(this);
    }

    /**
     * Keys are lower-cased names so GetTypeInfo matches any casing. ValidateSKUs and Purchase each
     * declare one parameter; the other three declare none.
     */
    private static Map<String, MethodSignature> createTypeInfoData() {
        final Map<String, MethodSignature> ret = new Hashtable<>();

        MethodSignature methodSignature = new ScriptDescriptor("IsAmazonAppStoreInstalled", StateConstants.firstState);
        ret.put(methodSignature.getName().toLowerCase(Locale.US), methodSignature);

        methodSignature = new ScriptDescriptor("IsSandboxMode", StateConstants.firstState);
        ret.put(methodSignature.getName().toLowerCase(Locale.US), methodSignature);

        methodSignature = new ScriptDescriptor("GetUserData", StateConstants.firstState);
        ret.put(methodSignature.getName().toLowerCase(Locale.US), methodSignature);

        final ScriptDescriptor desc2 = new ScriptDescriptor("ValidateSKUs", StateConstants.firstState);
        desc2.addParameter("productskus", 7, false);
        ret.put(desc2.getName().toLowerCase(Locale.US), desc2);

        final ScriptDescriptor desc3 = new ScriptDescriptor("Purchase", StateConstants.firstState);
        desc3.addParameter("productsku", 1, false);
        ret.put(desc3.getName().toLowerCase(Locale.US), desc3);

        return ret;
    }

    @ScriptAllowed
    public static boolean isSandboxMode() {
        return PurchasingService.IS_SANDBOX_MODE;
    }

    private void registerPurchaseListener() {
        // The first instance registers the listener with the SDK. Later instances reuse it.
        if (purchaseListener == null) {
            purchaseListener = new StoreHolder();
            PurchasingService.registerListener(context, purchaseListener);

            if (PurchasingService.IS_SANDBOX_MODE) {
                Utils.logLine("XOneAndroidFramework", "AmazonAppStore sandbox mode enabled");
            } else {
                Utils.logLine("XOneAndroidFramework", "AmazonAppStore sandbox mode disabled");
            }
        }

        // This runs on every construction, so the listener is pointed at the newest instance.
        purchaseListener.setStore(this);
    }

    private static void sleep() {
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (final InterruptedException e) {
            // An interrupt during the wait ends it by propagating out of the request method.
            throw Throwables.propagate(e);
        }
    }

    private NativeObjectWrapper waitForProductDataResponse(final String aCaller) {
        int i;
        // The loop ends as soon as the response field is non-null. If the answer lands during the
        // third sleep, the loop exits with i at 3 and returns it.
        for (i = 0; i < RESPONSE_TIMEOUT && productDataResponse == null; ++i) {
            sleep();
        }

        // A timeout is decided by the counter alone. An answer that arrives during the 60th sleep
        // still leaves i at 60 and is reported as a timeout.
        if (i == RESPONSE_TIMEOUT) {
            throw new IllegalArgumentException(aCaller + "(): Timeout");
        } else {
            return new NativeObjectWrapper(context, scriptRuntime, (Object) new StoreResponse(productDataResponse.getRequestId(), productDataResponse.getRequestStatus()));
        }
    }

    private NativeObjectWrapper waitForPurchaseResponse(final String aCaller) {
        int i;
        for (i = 0; i < RESPONSE_TIMEOUT && purchaseResponse == null; ++i) {
            sleep();
        }

        if (i == RESPONSE_TIMEOUT) {
            throw new IllegalStateException(aCaller + "(): Timeout");
        } else {
            return new NativeObjectWrapper(context, scriptRuntime, (Object) new StoreResponse(purchaseResponse.getRequestId(), purchaseResponse.getRequestStatus()));
        }
    }

    private NativeObjectWrapper waitForPurchaseUpdatesResponse(final String aCaller) {
        int i;
        for (i = 0; i < RESPONSE_TIMEOUT && purchaseUpdatesResponse == null; ++i) {
            sleep();
        }

        if (i == RESPONSE_TIMEOUT) {
            throw new IllegalStateException(aCaller + "(): Timeout");
        } else {
            return new NativeObjectWrapper(context, scriptRuntime, (Object) new StoreResponse(purchaseUpdatesResponse.getRequestId(), purchaseUpdatesResponse.getRequestStatus()));
        }
    }

    private NativeObjectWrapper waitForUserDataResponse(final String aCaller) {
        int i;
        for (i = 0; i < RESPONSE_TIMEOUT && userDataResponse == null; ++i) {
            sleep();
        }

        if (i == RESPONSE_TIMEOUT) {
            throw new IllegalStateException(aCaller + "(): Timeout");
        } else {
            return new NativeObjectWrapper(context, scriptRuntime, (Object) new StoreResponse(userDataResponse.getRequestId(), userDataResponse.getRequestStatus()));
        }
    }

    @Override
    public MethodSignature GetTypeInfo(final String sName) {
        final String name = sName.toLowerCase(Locale.US);

        return (mapTypeInfo.containsKey(name)) ? mapTypeInfo.get(name) : null;
    }

    @Override
    public Object Invoke(final String sName, final CallContext callType, final Object[] params) {
        // callType is not consulted; dispatch depends only on the lower-cased name.
        String name = sName.toLowerCase(Locale.US);
        switch (name) {
            case "isamazonappstoreinstalled":
                return isAmazonAppStoreInstalled();
            case "issandboxmode":
                return isSandboxMode();
            case "purchase":
                return purchase(params);
            case "validateskus":
                return validateSkus(params);
            case "getuserdata":
                return getUserData();
            default:
                // Names outside the five cases, including the validateSKUs spelling in the type
                // table once lower-cased, are handled by the validateskus case; anything else is
                // rejected here.
                throw new UnsupportedOperationException(getName() + ": Function/method/property " + sName + " not implemented.");
        }
    }

    @Override
    public Object call(final org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
        // Calling the object as a function creates a new instance, which also points the shared
        // listener at it.
        return new AmazonAppStore(context, scriptRuntime);
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return AmazonAppStore.class.getSimpleName();
    }

    @Override
    public Object GetPropertyManager(final String aPropertyName, final Object[] params) {
        return null;
    }

    @Override
    public ScriptStack getScope() {
        return (null == scriptRuntime) ? null : scriptRuntime.getStack();
    }

    @ScriptAllowed
    public NativeObjectWrapper getUserData() {
        isAmazonAppStoreInstalled();
        // Cleared before the request so an answer left over from an earlier call is not taken as
        // this one's.
        userDataResponse = null;
        // getUserData returns the request id, which is only logged here; the answer arrives
        // through setUserDataResponse.
        Utils.logLine("XOneAndroidFramework", "GetUserData() requestId: " + PurchasingService.getUserData().toString());

        return waitForUserDataResponse("GetUserData");
    }

    @ScriptAllowed
    public boolean isAmazonAppStoreInstalled() {
        try {
            // Throws NameNotFoundException when no package with that name is installed, which maps
            // to false.
            context.getPackageManager().getApplicationInfo(AMAZON_APP_STORE_PACKAGE_NAME, 0);
            return true;
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @ScriptAllowed
    public NativeObjectWrapper purchase(Object... params) {
        isAmazonAppStoreInstalled();
        Utils.checkArgsPresent("Purchase", params);
        Utils.checkArgCount("Purchase", params, 1);

        // The check below rejects both a null and an empty SKU.
        final String sSKU = StringUtils.asString(params[0]);

        if (TextUtils.isEmpty(sSKU)) {
            throw new IllegalArgumentException("Purchase" + "(): sProductSKU == null");
        }

        // Cleared before the request, as in getUserData, so only the answer to this purchase ends
        // the wait.
        purchaseResponse = null;
        PurchasingService.purchase(sSKU);

        return waitForPurchaseResponse("Purchase");
    }

    /**
     * Each setter stores one SDK answer; the waiting loop sees it on its next check.
     */
    public void setProductDataResponse(final ProductDataResponse aResponse) {
        productDataResponse = aResponse;
    }

    public void setPurchaseResponse(final PurchaseResponse aResponse) {
        purchaseResponse = aResponse;
    }

    public void setPurchaseUpdatesResponse(final PurchaseUpdatesResponse aResponse) {
        purchaseUpdatesResponse = aResponse;
    }

    public void setUserDataResponse(final UserDataResponse aResponse) {
        userDataResponse = aResponse;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "Amazon app store purchase script object";
    }

    @ScriptAllowed
    @Deprecated
    public NativeObjectWrapper validateSKUs(final Object... params) {
        return validateSkus(params);
    }

    @ScriptAllowed
    public NativeObjectWrapper validateSkus(final Object... params) {
        isAmazonAppStoreInstalled();
        Utils.checkArgsPresent("ValidateSKUs", params);
        Utils.checkArgCount("ValidateSKUs", params, 1);

        Object obj = params[0];
        // The argument must be a script array Variable; a single SKU string is rejected.
        if (!(obj instanceof Variable)) {
            throw new IllegalArgumentException("ValidateSKUs" + "(): Function parameter must be an array");
        }

        final Vector<?> productSkus = ((Variable) obj).getItems();

        if (productSkus == null) {
            throw new IllegalArgumentException("ValidateSKUs" + "(): Function parameter must be an array");
        }

        if (productSkus.isEmpty()) {
            throw new IllegalArgumentException("ValidateSKUs" + "(): Array must not be empty");
        }

        // The set drops duplicates, so ["a", "b", "a"] sends two SKUs to the store.
        final Set<String> setSKUs = new HashSet<>(productSkus.size());

        for (int i = 0; i < productSkus.size(); ++i) {
            final String sSKU = StringUtils.asString(productSkus.get(i));

            if (TextUtils.isEmpty(sSKU)) {
                throw new IllegalArgumentException("ValidateSKUs" + "(): Empty SKUs in array");
            }

            setSKUs.add(sSKU);
        }

        // Cleared before the request so a previous product answer cannot satisfy this wait.
        productDataResponse = null;
        PurchasingService.getProductData(setSKUs);

        return waitForProductDataResponse("ValidateSKUs");
    }
}
