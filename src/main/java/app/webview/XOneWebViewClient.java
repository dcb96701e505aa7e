/*
 * Web view client for an XOneWebView. It serves local files for URLs containing ##APP_PATH##/ or
 * ##FILES_PATH##/ and decides whether links open inside the view, go to a script node, or go to
 * another app. It dispatches "onpageloaded" and "onpageerror" to the data object's script handlers
 * and answers HTTP auth and client-certificate requests. setScriptCallback supplies the
 * certificate callback together with the object that is bound as "self" while that callback runs.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;
import app.editview2.ExecuteNodeTask;
import app.events.EventArg;
import app.ui.dialogs.HttpAuthDialog;

import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.framework.webview.ScriptClientCertRequest;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnPageError;
import com.pelvera.android.script.events.EventOnPageLoadFinished;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public final class XOneWebViewClient extends WebViewClient {

    public final XOneWebView webView;

    /**
     * Set by setScriptCallback; while null, client-certificate requests get the default handling.
     */
    public Function jsCallback;

    /**
     * Bound to "self" during callJsFunction. This is separate from the WebView's own data object,
     * which is used for the page events.
     */
    public IXoneObject dataObject;

    public XOneWebViewClient(XOneWebView webView) {
        this.webView = webView;
    }

    public final ActivityHost2 getHostApp(){
        return (ActivityHost2) this.webView.getContext();
    }

    public void setScriptCallback(IXoneObject dataObject, Function callback){
        this.dataObject = dataObject;
        this.jsCallback = callback;
    }

    /**
     * The application context must be an AppContext. A null path becomes "", which makes the paths
     * below relative.
     */
    public static String getAppPath(WebView view){
        String result;

        Context context = view.getContext();
        Context app = context.getApplicationContext();

        result = ((AppContext)app).getAppPath();

        if (result == null)
            result = "";

        return result;
    }

    public static List findEventCallbacks(IXoneObject dataObject, String propName,
                                           String eventName) {
        return dataObject == null
                ? null
                : dataObject.getEventCallback(eventName, propName);
    }

    public final File resolveFile(WebView view, String filename) {
        File result;
        File base;

        int relativeIndex = filename.indexOf("##APP_PATH##/");
        if (relativeIndex >= 0) {
            // 13 is the length of "##APP_PATH##/", so the substring starts right after the marker.
            relativeIndex += 13;

            String relativeUrl = filename.substring(relativeIndex);
            base = new File(getAppPath(view), "");
            result = new File(getAppPath(view), relativeUrl);
        } else {
            int fileIndex = filename.indexOf("##FILES_PATH##/");
            if (fileIndex >= 0) {
                // 15 is the length of "##FILES_PATH##/".
                fileIndex += 15;

                String relativeUrl = filename.substring(fileIndex);
                base = new File(getAppPath(view), "files");
                result = new File(getAppPath(view), "files/" + relativeUrl);
            } else {
                base = null;
                result = null;
            }
        }

        if (result == null)
            return null;
        else if (!isInsideFolder(base, result))
            return null;
        else if (result.exists() && result.isFile() && result.canRead())
            return result;
        else
            return null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so "##FILES_PATH##/../x" resolves outside
     * the files folder and is refused. Adding a trailing separator stops a sibling such as
     * "files2" from matching "files". An I/O error counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;
            return filePath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Any error while serving a local file falls back to the default loading, so a broken
        // lookup never blocks the page.
        try {  // Serve ##APP_PATH## and ##FILES_PATH## URLs from local files
            WebResourceResponse response = resolveRequest(view, request);
            if (response != null)
                return response;

            return super.shouldInterceptRequest(view, request);
        } catch (Exception e) {
            e.printStackTrace();
            return super.shouldInterceptRequest(view, request);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        try {
            WebResourceResponse response = buildLocalResponse(view, url);
            if (response != null)
                return response;

            return super.shouldInterceptRequest(view, url);
        } catch (Exception e) {
            e.printStackTrace();
            return super.shouldInterceptRequest(view, url);
        }
    }

    public final WebResourceResponse resolveRequest(WebView view, WebResourceRequest request)
            throws IOException {

        if (request == null)
            return null;

        Uri uri = request.getUrl();
        if (uri == null)
            return null;

        String filename = uri.toString();
        if (filename == null)
            return null;

        return buildLocalResponse(view, filename);
    }

    /**
     * Reads the whole file into memory. The MIME type is left empty and the encoding is set to
     * UTF-8.
     */
    public final WebResourceResponse buildLocalResponse(WebView view, String filename)
            throws IOException {

        if (TextUtils.isEmpty(filename))
            return null;

        File file = resolveFile(view, filename);
        if (file == null)
            return null;

        byte[] data = Utils.readFileBytes(file);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        return new WebResourceResponse("", "UTF-8", inputStream);
    }

    @Override
    public void onPageFinished(WebView webView, String s) {
        if(this.webView != null) {
            // Defines a page-level sendMessage(sData) that forwards to xone.sendMessage, so pages
            // can call it once loading has finished.
            if (this.webView.hasMessageCallback()) {
                String sendMessageFunction = "function sendMessage(sData) { xone.sendMessage(sData); }";
                this.webView.evaluateScript(sendMessageFunction);
            }

            try {
                IXoneObject dataObject = this.webView.getDataObject();
                // "onpageloaded" handlers get an event that carries the finished URL.
                List events = findEventCallbacks(dataObject, this.webView.getPropName(),
                        "onpageloaded");
                if (events != null) {
                    ActivityHost2 hostApp = getHostApp();

                    EventOnPageLoadFinished event =
                            new EventOnPageLoadFinished(dataObject.getOwnerApp(), dataObject,
                                    this.webView.getPropName(), s);

                    Object[] args =
                            new Object[] {
                                    new EventArg("e", event)
                            };

                    EventCallbackTask eventCallback
                            = new EventCallbackTask.Builder()
                            .setActivity(hostApp)
                            .setDataObject(dataObject)
                            .setHandler(hostApp.getHandler())
                            .setEventHolders(events)
                            .setArguments(args)
                            .build();

                    eventCallback.runSeriallyAsyncTask();
                }
            } catch (Exception e) {
                handleError(e);
            }
        }

    }

    /**
     * Errors go to the host's log when one is available and to the stack trace otherwise.
     */
    public final void handleError(Throwable t) {
        if (t == null)
            return;

        ErrorReporter app = getHostApp();
        if (app != null)
            app.logError(t);
        else
            t.printStackTrace();
    }

    public final void runLinkHandlerCallback(String url) {
        // The URL is the node's only argument, and the node runs on a new thread started here.
        Object[] args = new Object[] { url };
        XoneBaseActivity activity = (XoneBaseActivity) webView.getContext();

        ExecuteNodeTask.startThread(
                activity,
                webView.getDataObject(),
                webView.getUiHandler(),
                webView.getLinkHandlerCallbackNode(),
                0,
                false,
                args,
                null).start();
    }

    public final void loadUrlWithProgress(WebView view, String url) {
        // Showing the bar is posted to the view's thread, and onProgressChanged hides it again.
        ProgressBar progressBar = this.webView.getProgressBar();
        if (progressBar != null)
            this.webView.post(() -> progressBar.setVisibility(View.VISIBLE));

        view.loadUrl(url);
    }

    public final void openExternalUrl(String url) {
        if (url == null) {
            Utils.logLine("AppFramework",
                    "doOpenUrl(): Empty url argument");
            return;
        }

        // The URL opens through ACTION_VIEW from the current activity. If startActivity throws,
        // the exception reaches the caller.
        Context context = xoneApp.getInstance().getCurrentActivity();
        if (context == null) {
            Utils.logLine("AppFramework",
                    "doOpenUrl(): Cannot open url " + url + ", activity is null");
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        try {
            // An error image set on the view means the failed page is hidden and cleared, as in
            // ErrorWebViewClient.
            String errorImage = this.webView.getErrorImage();
            if (!TextUtils.isEmpty(errorImage)) {
                webView.setVisibility(View.GONE);
                webView.loadData("", "text/html", "utf-8");
            }

            IXoneObject dataObject = this.webView.getDataObject();
            // "onpageerror" handlers get the error code, description and failing URL in the event.
            List events = findEventCallbacks(dataObject, this.webView.getPropName(), "onpageerror");
            if (events != null) {
                ActivityHost2 hostApp = getHostApp();

                EventOnPageError event =
                        new EventOnPageError(dataObject.getOwnerApp(),
                                dataObject, this.webView.getPropName(), errorCode, description, failingUrl);

                Object[] args =
                        new Object[] {
                                new EventArg("e", event)
                        };

                EventCallbackTask eventCallback
                        = new EventCallbackTask.Builder()
                        .setActivity(hostApp)
                        .setDataObject(dataObject)
                        .setHandler(hostApp.getHandler())
                        .setEventHolders(events)
                        .setArguments(args)
                        .build();

                eventCallback.runSeriallyAsyncTask();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Functions with a parent scope see the data object as "self" only during the call. The
     * previous value is restored in finally, even when the call throws.
     */
    public final void callJsFunction(Object function, Object... args) {
        if (function == null)
            return;

        Scriptable parentScope = null;
        if(function instanceof Function) {
            parentScope = ((Function)function).getParentScope();
        }

        if(parentScope == null){
            XOneJavascript.invokeOnObject(function, args);
        }
        else {
            // Temporarily expose the data object as "self" while the callback runs
            Object oldKey = ScriptableObject.getProperty(parentScope, "self");
            ScriptableObject.putProperty(parentScope, "self", dataObject);
            try {
                XOneJavascript.invokeOnObject(function, args);
            }finally {
                ScriptableObject.putProperty(parentScope, "self", oldKey);
            }
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView view,
            ClientCertRequest request) {

        if (this.jsCallback == null) {
            super.onReceivedClientCertRequest(view, request);
            return;
        }

        // The script callback is responsible for answering the request. If it throws, the request
        // is cancelled so the page does not wait; that cancel is guarded because the callback may
        // already have answered.
        try {
            ScriptClientCertRequest scriptRequest = new ScriptClientCertRequest(request);
            callJsFunction(this.jsCallback, scriptRequest);
        } catch (Exception e) {
            handleError(e);
            try {
                request.cancel();
            } catch (Exception ignored) {
                // The request may already have been answered by the callback
            }
        }
    }

    /**
     * Matches by suffix on the whole URL, so a query string after the extension prevents a match.
     */
    public final boolean hasHandledExtension(String url) {
        if (TextUtils.isEmpty(url))
            return false;

        String[] extensions = this.webView.getHandleLinkExtensions();
        if (extensions == null)
            return false;

        for (String extension : extensions) {
            if (url.endsWith(extension))
                return true;
        }

        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Links are chosen in this order: a link-handler node takes every URL; handleLinks loads
        // every URL inside the view; with no extension list every URL opens externally; otherwise
        // only URLs ending in a listed extension open externally and the rest load inside.
        try {
            String linkHandlerCallbackNode = webView.getLinkHandlerCallbackNode();

            if (!TextUtils.isEmpty(linkHandlerCallbackNode)) {
                runLinkHandlerCallback(url);
                return true;
            }
            else if (webView.getHandleLinks()) {
                loadUrlWithProgress(view, url);
                return true;
            }

            String[] handleLinkExtensions = this.webView.getHandleLinkExtensions();
            if(handleLinkExtensions == null) {
                openExternalUrl(url);
                return true;
            }

            if (hasHandledExtension(url))
                openExternalUrl(url);
            else {
                loadUrlWithProgress(view, url);
            }

            return true;
        } catch(Exception e) {
            handleError(e);
            return false;
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView webView, final HttpAuthHandler handler, final String host, final String realm)
    {
        String userName = this.webView.getUserName();
        String password = this.webView.getPassword();

        // Without stored credentials the user is asked in a dialog. The title defaults to a
        // resource string filled with the host and realm.
        if(TextUtils.isEmpty(userName) && TextUtils.isEmpty(password)) {
            final Context context = this.webView.getContext();
            String dialogTitle = this.webView.getWebViewAuthDialogTitle();

            if(TextUtils.isEmpty(dialogTitle))
                dialogTitle = context.getResources().getString(StringIds.webViewAuthTitle, host, realm);

            new HttpAuthDialog(context, dialogTitle, handler).show();
        }
        else{
            // Stored credentials are used once and then cleared, so a second challenge, such as
            // after a rejected password, shows the dialog.
            handler.proceed(userName, password);
            this.webView.setUserName(null);
            this.webView.setPassword(null);
        }

    }
}
