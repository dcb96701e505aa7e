/*
 * Bridges JavaScript in an XOneWebView to the app through @JavascriptInterface methods. A page can
 * pass a base64 blob to the view's download listener, or post a message that is parsed into a
 * script value. That message is then dispatched to the owner object's "onwebviewmessage" callbacks
 * registered under eventName. The callback list is fetched once at construction.
 */
package com.pelvera.android.framework.webview;

import app.events.EventArg;
import app.javascript.JsConversions;
import app.listeners.DownloadHandler;
import app.util.JsonUtils;
import app.util.ValueConverter;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnWebViewMessage;
import com.pelvera.interfaces.IXoneObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XOneWebViewJsBridge {
    public final XOneWebView webView;
    public final XoneBaseActivity activity;
    public final IXoneObject ownerObject;
    public final String eventName;
    /**
     * Fetched once in the constructor; when it is null, sendMessage does nothing.
     */
    public final List eventCallbacks;

    public XOneWebViewJsBridge(final XOneWebView webView,
                               final XoneBaseActivity activity,
                               final IXoneObject ownerObject,
                               final String eventName) {
        this.webView = webView;
        this.activity = activity;
        this.ownerObject = ownerObject;
        this.eventName = eventName;
        this.eventCallbacks = ownerObject.getEventCallback("onwebviewmessage", eventName);
    }

    /**
     * Tries, in order, a JSON object, a JSON array, a number, and finally the raw string. For
     * example, "{\"a\":1}" gives a script object, "[1,2]" a script array, "42" the Double 42.0,
     * and "hello" stays "hello". Null input gives null.
     */
    public static Object parseJsonValue(final String jsonValue) {
        final Object value;
        final JSONObject jsonObject;
        final JSONArray jsonArray;
        final Double number;

        if (jsonValue == null) {
            value = null;
        } else if ((jsonObject = JsonUtils.parseJsonObjectOrNull(jsonValue)) != null) {
            value = JsConversions.jsonObjectToScriptable(jsonObject);
        } else if ((jsonArray = JsonUtils.parseJsonArray(jsonValue)) != null) {
            value = JsConversions.jsonArrayToScriptable(jsonArray);
        } else if ((number = ValueConverter.parseDoubleOr(jsonValue, null)) != null) {
            value = number;
        } else {
            value = jsonValue;
        }

        return value;
    }

    @JavascriptInterface
    @Keep
    public void onDataBlobReceived(final String content) {
        if (!TextUtils.isEmpty(content)) {
            final XOneWebView webView = this.webView;

            if (webView != null) {
                final DownloadHandler listener = webView.getDownloadListener();

                if (listener != null) {
                    listener.saveBase64File(content);
                }
            }
        }
    }

    @JavascriptInterface
    @Keep
    public void sendMessage(final String jsonMessage) {
        if (eventCallbacks == null) {
            return;
        }

        final Object value = parseJsonValue(jsonMessage);
        final EventOnWebViewMessage event = new EventOnWebViewMessage(ownerObject.getOwnerApp(),
                ownerObject, eventName, value);
        final Object[] arguments = {new EventArg("e", event)};

        new EventCallbackTask.Builder()
                .setActivity(activity)
                .setDataObject(ownerObject)
                .setHandler(activity.getHandler())
                .setEventHolders(eventCallbacks)
                .setArguments(arguments)
                .build()
                .runSeriallyAsyncTask();
    }
}
