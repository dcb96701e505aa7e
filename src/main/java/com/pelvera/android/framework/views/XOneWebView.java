/*
 * Hosts an HtmlWebView inside a FrameLayout, configured from the property values of one field of a
 * data object, and exposes navigation, scripting, capture, zoom and printing calls to scripts.
 * createView or Refresh stores the host, data object and size bounds, then runs setupView for a
 * first build or updateView afterwards. setupView reads the properties, builds the inner web view,
 * its clients and an optional progress indicator, and posts configureWebView. configureWebView
 * applies the settings, loads contentUrl unless reloadLocked is set, and registers the "xone"
 * bridge. Most script-facing methods run their *Internal counterpart directly on the main thread,
 * and otherwise route it through TaskExecutors, either waiting for a result or submitting without
 * waiting. Print jobs are kept by name in printJobs so that later calls can query or restart them.
 */
package com.pelvera.android.framework.views;

import app.task2.ViewImageLoadTask;

import app.ui.HtmlWebView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.progressindicator.BaseProgressIndicator;

import app.webview.XOneWebChromeClient;
import app.webview.XOneWebViewClient;

import app.javascript.JsConversions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.webview.XOneWebViewJsBridge;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.task3.TaskExecutors;

import app.util.ValueConverter;
import app.util.StringUtils;

import app.error.Throwables;

import app.image.ViewLayoutHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeArray;

import app.listeners.DownloadHandler;

import app.core.Disposable;
import app.core.WebViewHost;
import app.core.Floatable;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.PropertyNamed;

import app.page.PageSource;

@ScriptAllowed
public final class XOneWebView extends FrameLayout implements IXoneView, Floatable, View.OnTouchListener, View.OnKeyListener, Disposable {

    /**
     * Filled by splitLinkExtensions from the "handle-links-ext" property. It is null when that
     * property splits into no pieces.
     */
    public String handleLinkExtensions[] = null;
    public boolean handleLinks = true;
    public String linkHandlerCallbackNode;
    /**
     * Set on every createView and Refresh. configureWebView calls its handleClick, so it must be
     * set before that posted call runs.
     */
    public WebViewHost viewHost;
    public IXoneObject dataObject;
    public PageSource binding;
    /**
     * Starts from the value passed to createView or Refresh. setupView and updateView can only
     * turn it on, when external input is disabled or the property is locked, and never turn it
     * off.
     */
    public boolean locked;
    /**
     * The four bounds are passed unchanged to Utils.parseSizeScaled and
     * ViewLayoutHelper.applyMargins. widthScale and heightScale go to Utils.scaleByPercent when
     * the layout size is set.
     */
    public int widthMin;
    public int heightMin;
    public int widthMax;
    public int heightMax;
    public int widthScale;
    public int heightScale;
    /**
     * Cleared at the start of createView and set only at the end of setupView. A hidden binding or
     * a missing web view feature leaves it false, so the next Refresh runs a full createView again
     * instead of updateView.
     */
    public boolean created;
    /**
     * Credentials read from the "webview-password" and "webview-username" properties on each setup
     * and update, and nulled by dispose.
     */
    public String password;
    public String userName;
    public String userAgent;
    public String webViewAuthDialogTitle;
    public String errorImage;
    /**
     * Stays null until setupView builds it, and stays null when the binding is hidden or the
     * device lacks web view support. Every *Internal method therefore checks it first.
     */
    public HtmlWebView innerWebView;
    public boolean enableBackKey = false;
    public String propName;
    public DownloadHandler downloadListener;
    /**
     * Created in setupView but attached to innerWebView only later, inside configureWebView.
     */
    public XOneWebViewClient webViewClient;
    public XOneWebChromeClient webChromeClient;
    /**
     * When true, configureWebView, updateView and reload skip loading. load, loadFile and
     * loadContent ignore it.
     */
    public boolean reloadLocked;
    public boolean zoomControls = true;
    public Handler uiHandler;
    /**
     * Turned into a lock in setupView and updateView: false forces locked to true.
     */
    public boolean externalEnabled = true;
    public boolean floating;
    /**
     * Character encoding used only when loadContent renders non-URL text as HTML. It defaults to
     * "UTF-8".
     */
    public String encoding;
    /**
     * Raw value of the bound field. loadContent treats it as a URL when it parses as one and as
     * HTML otherwise.
     */
    public String contentUrl;
    /**
     * Passed to setInitialScale in configureWebView. The "zoom" property falls back to 1 when it
     * is missing or not numeric.
     */
    public int zoom;
    /**
     * Created only when "show-progress-bar" is true, with range 0 to 100 and initially GONE.
     */
    public BaseProgressIndicator progressBar;
    /**
     * Raw map from job name to PrintJob, created on the first startPrintJob. Reusing a name
     * replaces the earlier job, which then can no longer be queried.
     */
    public HashMap printJobs;

    /**
     * Only builds the empty layout. The view stays unusable until createView runs.
     */
    public XOneWebView(Context context) {
        super(context);
    }

    /**
     * Splits on semicolons. For example, "pdf;doc" gives ["pdf", "doc"]. An empty string gives a
     * one-element array holding "". A string made only of separators, such as ";;", gives an empty
     * array, because String.split drops trailing empty pieces, and that case returns null.
     */
    public static String[] splitLinkExtensions(final String extensions) {
        if (extensions == null)
            return null;
        final String[] extensionArray = extensions.split(";");
        if (extensionArray.length == 0)
            return null;
        return extensionArray;
    }

    /**
     * Exactly one argument is required, and it must be a script Function or the cast fails. The
     * callback is bound on the global "self" object under this view's property name, with the
     * event name "onpageloaded".
     */
    @ScriptAllowed
    public void setOnPageLoadedCallback(Object...args) {
        Utils.checkArgCount("SetOnPageLoadedCallback", args, 1);
        final Function callback = (Function)args[0];
        if (callback == null)
            throw new IllegalArgumentException("SetOnPageLoadedCallback" + "(): onPageLoaded callback argument cannot be null");
        final IBindable bindable = getSelfObject();
        if (bindable == null)
            throw new IllegalArgumentException("SetOnPageLoadedCallback" + "(): No data object found");

        bindable.bind(false, propName, "onpageloaded", callback);
    }

    /**
     * Stored client certificate choices are cleared first. The callback is handed to the web view
     * client only inside the completion Runnable, after the clearing has finished. selfObject is
     * captured now and may be null.
     */
    @ScriptAllowed
    public void setOnClientCertificateRequest(final Object...args) {
        Utils.checkArgCount("SetOnClientCertificateRequest", args, 1);
        final Function callback = (Function)args[0];
        if (callback == null)
            throw new IllegalArgumentException("SetOnClientCertificateRequest" + "(): onClientCertificateRequest callback argument cannot be null");
        final IXoneObject selfObject = getSelfObject();
        WebView.clearClientCertPreferences(() -> setClientCertificateCallback(selfObject, callback));
    }

    /**
     * Needs webViewClient, which exists only after setupView has built the inner web view.
     */
    public final void setClientCertificateCallback(final IXoneObject selfObject, final Function callback) {
        webViewClient.setScriptCallback(selfObject, callback);

    }

    /**
     * Looks up "self" in the global script scope and returns it only when it is an IXoneObject. A
     * missing scope or any other type gives null.
     */
    private IXoneObject getSelfObject() {
        final ScriptableObject scope = XOneJavascript.getGlobalScope();
        if (scope == null)
            return null;
        final Object object = scope.get("self");
        return object instanceof IXoneObject ? (IXoneObject)object : null;
    }

    /**
     * Reports 0 when there is no inner web view.
     */
    public int getProgressInternal() {
        return innerWebView == null ? 0 : innerWebView.getProgress();
    }

    /**
     * Off the main thread the read is run through callAndWait, so the calling thread blocks until
     * the value comes back.
     */
    @ScriptAllowed
    public int getProgress() {
        return Utils.isMainThread() ? getProgressInternal() : (Integer) TaskExecutors.callAndWait(this::getProgressInternal);
    }

    public boolean canGoBackInternal() {
        return innerWebView == null ? false : innerWebView.canGoBack();
    }

    @ScriptAllowed
    public boolean canGoBack() {
        return Utils.isMainThread() ? canGoBackInternal() : (Boolean) TaskExecutors.callAndWait(this::canGoBackInternal);
    }

    /**
     * A negative step count tests going back, and a positive one tests going forward.
     */
    public boolean canGoBackOrForwardInternal(final int steps) {
        return innerWebView == null ? false : innerWebView.canGoBackOrForward(steps);
    }

    @ScriptAllowed
    public boolean canGoBackOrForward(final Object...args) {
        Utils.checkArgCount("CanGoBackOrForward", args, 1);
        // The step count falls back to 1 when the argument cannot be converted to an int.
        final int steps = ValueConverter.toIntOr(args[0], 1);
        return Utils.isMainThread() ? canGoBackOrForwardInternal(steps) : (Boolean) TaskExecutors.callAndWait(() -> canGoBackOrForwardBoxed(steps));
    }

    /**
     * Boxed form used as the target of the waiting call when off the main thread.
     */
    public final Boolean canGoBackOrForwardBoxed(final int steps) {
        return canGoBackOrForwardInternal(steps);
    }

    public boolean canGoForwardInternal() {
        return innerWebView == null ? false : innerWebView.canGoForward();
    }

    @ScriptAllowed
    public boolean canGoForward() {
        return Utils.isMainThread() ? canGoForwardInternal() : (Boolean) TaskExecutors.callAndWait(this::canGoForwardInternal);
    }

    /**
     * Passing true to clearCache also removes the cached files on disk, not only the in-memory
     * cache.
     */
    public void clearCacheInternal() {
        if (innerWebView == null)
            return;
        innerWebView.clearCache(true);
    }

    /**
     * Off the main thread the clearing is only submitted, so the method may return before the
     * cache is empty.
     */
    @ScriptAllowed
    public void clearCache() {
        if (Utils.isMainThread())
            clearCacheInternal();
        else
            TaskExecutors.submitRunnable(this::clearCacheInternal);
    }

    /**
     * Unlike clearCache, this version waits for the clearing when called off the main thread.
     */
    @ScriptAllowed
    public void clearClientCertificates() {
        if (Utils.isMainThread())
            WebView.clearClientCertPreferences(null);
        else
            TaskExecutors.runAndWait(() -> WebView.clearClientCertPreferences(null));
    }

    public void clearHistoryInternal() {
        if (innerWebView == null)
            return;
        innerWebView.clearHistory();
    }

    /**
     * Like clearCache, this is submitted without waiting when called off the main thread.
     */
    @ScriptAllowed
    public void clearNavigationHistory() {
        if (Utils.isMainThread())
            clearHistoryInternal();
        else
            TaskExecutors.submitRunnable(this::clearHistoryInternal);
    }

    /**
     * Runs from the queue of the inner web view, posted by setupView and setUserAgent. A second
     * run reapplies every setting, reattaches the clients and listeners, reloads the content
     * unless reloadLocked is set, and registers a fresh bridge under the same name.
     */
    public final void configureWebView() {

        try {
            if (innerWebView == null)
                return;
            final WebSettings webSettings = innerWebView.getSettings();
            // The value comes from getProperty, so an unset property yields an empty string, which
            // leaves the system default user agent in place.
            webSettings.setUserAgentString(userAgent);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(zoomControls);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setGeolocationDatabasePath(getContext().getFilesDir().getPath());
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            // Pages may load file URLs, but pages loaded from file URLs may not read other files
            // or other origins.
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);

            innerWebView.setInitialScale(zoom);
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            webSettings.setDomStorageEnabled(true);

            innerWebView.setWebViewClient(webViewClient);
            innerWebView.setWebChromeClient(webChromeClient);
            innerWebView.setEnabled(true);
            innerWebView.setFocusableInTouchMode(true);

            innerWebView.setHorizontalScrollBarEnabled(true);
            innerWebView.setVerticalScrollBarEnabled(true);
            innerWebView.setOnTouchListener(this);

            setVisibility(View.VISIBLE);

            // The first load happens here, after the settings and clients are in place, so the
            // first page already sees them.
            if (!reloadLocked)
                loadContent(contentUrl);

            viewHost.handleClick(this);

            setClickable(true);

            // A click on the outer layout reloads contentUrl through loadContentView rather than
            // loadContent.
            setOnClickListener(v -> loadContentView(v));

            final XOneWebViewJsBridge jsBridge = new XOneWebViewJsBridge(this, getBaseActivity(), dataObject, propName);

            // Registered after the initial load call. The bridge gets this view, the hosting
            // activity, the data object and the property name.
            innerWebView.addJavascriptInterface(jsBridge, "xone");

        } catch (final Exception e) {

            // Any failure while configuring is logged, not thrown, so the view can be left partly
            // configured.
            reportError(e);

        }

    }

    /**
     * A null throwable does nothing. The error is logged through the activity host when the
     * context is one, and printed to the stack trace otherwise.
     */
    public void reportError(final Throwable t) {
        if (t == null)
            return;
        final Context context = getContext();
        if (context instanceof ActivityHost2) {
            final ActivityHost2 h = (ActivityHost2) context;
            h.logError(t);
        } else
            t.printStackTrace();
    }

    /**
     * Called only from createView. It reads every property, sizes the layout, and then builds the
     * child views. It returns early, leaving created false and innerWebView null, when the binding
     * is hidden or web views are unsupported.
     */
    private void setupView() {
        final Context context = getContext();
        setBackgroundColor(0x00000000);

        // Hidden bindings get no web view at all. A later Refresh will try the full build again.
        if (binding.isHidden()) {
            setVisibility(View.GONE);
            return;
        }

        if (!locked)
            locked = !externalEnabled;

        if (!locked)
            locked = ViewLayoutHelper.isPropertyLocked(dataObject, binding, propName);

        {
            ViewLayoutHelper.applyMargins(this, dataObject, propName, widthMin, heightMin, widthMax, heightMax, widthScale, heightScale);
        }

        final int defaultWidth, defaultHeight;

        {
            final AppContext appContext = getApp();
            // The app context's getVersionCode() and getStackSize() values serve as the default
            // width and height passed to parseSizeScaled.
            defaultWidth = appContext.getVersionCode();
            defaultHeight = appContext.getStackSize();
        }

        final String sWidth = getProperty("width");
        final String sHeight = getProperty("height");

        final int requestedWidth = Utils.parseSizeScaled(context, sWidth, defaultWidth, widthMin, widthMax);
        final int requestedHeight = Utils.parseSizeScaled(context, sHeight, defaultHeight, heightMin, heightMax);

        contentUrl = dataObject.GetRawStringField(propName);
        handleLinks = getBooleanProperty("handle-links", true);
        // getProperty returns "" when the property is unset, so splitLinkExtensions receives an
        // empty string rather than null in that case.
        handleLinkExtensions = splitLinkExtensions(getProperty("handle-links-ext"));
        linkHandlerCallbackNode = getProperty("link-handler-callback-node");
        enableBackKey = getBooleanProperty("enable-back-key", false);

        final boolean unescapeCharacters = getBooleanProperty("unescape-characters", false);

        zoomControls = getBooleanProperty("zoom-controls", true);

        userAgent = getProperty("user-agent");

        userName = getProperty("webview-username");
        password = getProperty("webview-password");

        webViewAuthDialogTitle = getProperty("webview-auth-dialog-title");
        encoding = getPropertyOr("encoding", "UTF-8");

        final boolean scaleToFit = getBooleanProperty("scales-to-fit", false);

        zoom = ValueConverter.toIntOr(getProperty("zoom"), 1);
        errorImage = getProperty("image-error");

        // The error image load starts on the background view-loader executor before the inner web
        // view exists.
        if (!TextUtils.isEmpty(errorImage))
            new ViewImageLoadTask(dataObject, this, propName, "image-error", false, false, false, false, "cache/media").runExecutor(TaskExecutors.getBackgroundViewLoaderExecutor());

        final boolean showProgressBar = getBooleanProperty("show-progress-bar", false);
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // A negative parsed size means WRAP_CONTENT. Otherwise the size is scaled by widthScale
        // through scaleByPercent.
        if (requestedWidth >= 0)
            layoutParams.width = Utils.scaleByPercent(requestedWidth, widthScale);
        else
            layoutParams.width = LayoutParams.WRAP_CONTENT;

        if (requestedHeight >= 0)
            layoutParams.height = Utils.scaleByPercent(requestedHeight, heightScale);
        else
            layoutParams.height = LayoutParams.WRAP_CONTENT;

        setLayoutParams(layoutParams);

        setTag(propName);

        // Stops after the layout has been sized, so the outer view still takes its space when no
        // web view can be built.
        if (!hasWebViewFeature())
            return;

        innerWebView = new HtmlWebView(context);

        innerWebView.setScaleToFit(scaleToFit);
        innerWebView.setUnescapeCharacters(unescapeCharacters);
        innerWebView.setLocked(locked);

        // Lets onKey handle the back key for the inner web view.
        innerWebView.setOnKeyListener(this);

        downloadListener = new DownloadHandler(this);
        innerWebView.setDownloadListener(downloadListener);

        final FrameLayout.LayoutParams innerWebViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        innerWebViewLayoutParams.gravity = Gravity.FILL;
        innerWebViewLayoutParams.setMargins(0, 0, 0, 0);

        webViewClient = new XOneWebViewClient(this);
        webChromeClient = new XOneWebChromeClient(this);

        // The web view is added before the progress indicator, so the FrameLayout draws the
        // indicator on top of the page.
        addView(innerWebView);

        if (showProgressBar) {
            progressBar = new LinearProgressIndicator(context);

            // ProgressBar.setMin exists only from API 26 (Android O), so older releases keep the
            // default minimum of 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                progressBar.setMin(0);
            }

            // A range of 0 to 100 matches the range of WebView.getProgress.
            progressBar.setMax(100);
            progressBar.setProgress(0);

            progressBar.setIndicatorColor(Color.parseColor("#7100F8"));
            progressBar.setTrackColor(Color.parseColor("#DCBAFF"));

            final FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            progressBar.setLayoutParams(progressParams);
            progressBar.setVisibility(View.GONE);

            addView(progressBar);
        }

        // Configuration is deferred to the web view's queue, while created becomes true right
        // away, before that configuration has run.
        innerWebView.post(this::configureWebView);

        created = true;
    }

    /**
     * Reads the named property of this view's field and converts it, using the default when it is
     * missing. Any exception is rethrown through Throwables.propagate.
     */
    public final boolean getBooleanProperty(final String propertyName, final boolean defaultValue) {
        try {
            return StringUtils.toBooleanOr(dataObject.FieldPropertyValue(propName, propertyName), defaultValue);

        } catch (Exception ex) {

            throw Throwables.propagate(ex);

        }
    }

    /**
     * Unset properties come back as "" rather than null, which is why callers test them with
     * TextUtils.isEmpty.
     */
    public final String getProperty(final String propertyName) {
        return getPropertyOr(propertyName, "");
    }

    public final String getPropertyOr(final String propertyName, final String defaultValue) {
        try {
            return StringUtils.toStringOr(dataObject.FieldPropertyValue(propName, propertyName), defaultValue);

        } catch (Exception ex) {

            throw Throwables.propagate(ex);

        }
    }

    /**
     * Called from Refresh once the view exists. It re-reads only the lock, margins, size, error
     * image name, content URL and credentials. Link handling, user agent, zoom, encoding and the
     * progress bar keep the values from setupView.
     */
    private void updateView() {
        final Context context = getContext();
        if (binding.isHidden()) {
            setVisibility(View.GONE);
            // Hiding also blanks the page, whatever reloadLocked says.
            loadContent("about:blank");
            return;
        } else
            setVisibility(View.VISIBLE);

        if (!locked)
            locked = !externalEnabled;

        if (!locked)
            locked = ViewLayoutHelper.isPropertyLocked(dataObject, binding, propName);

        // Pushes the recomputed lock to the inner view when one exists.
        if (innerWebView != null)
            innerWebView.setLocked(locked);
        
        {
            ViewLayoutHelper.applyMargins(this, dataObject, propName, widthMin, heightMin, widthMax, heightMax, widthScale, heightScale);
        }

        errorImage = getProperty("image-error");

        final String sWidth = getProperty("width");
        final String sHeight = getProperty("height");

        final int defaultWidth, defaultHeight;

        {
            final AppContext appContext = getApp();
            defaultWidth = appContext.getVersionCode();
            defaultHeight = appContext.getStackSize();
        }

        final int requestedWidth = Utils.parseSizeScaled(context, sWidth, defaultWidth, widthMin, widthMax);
        final int requestedHeight = Utils.parseSizeScaled(context, sHeight, defaultHeight, heightMin, heightMax);

        contentUrl = dataObject.GetRawStringField(propName);
        userName = getProperty("webview-username");
        password = getProperty("webview-password");

        final ViewGroup.LayoutParams layoutParams = getLayoutParams();

        if (requestedWidth >= 0)
            layoutParams.width = Utils.scaleByPercent(requestedWidth, widthScale);
        else
            layoutParams.width = LayoutParams.WRAP_CONTENT;

        if (requestedHeight >= 0)
            layoutParams.height = Utils.scaleByPercent(requestedHeight, heightScale);
        else
            layoutParams.height = LayoutParams.WRAP_CONTENT;

        setLayoutParams(layoutParams);
        // Reloads even when contentUrl has not changed.
        if (!reloadLocked)
            loadContent(contentUrl);
    }

    /**
     * Empty scripts and a missing web view are ignored. The result callback is null, so any result
     * is discarded.
     */
    public void evaluateScript(final String script) {
        if (TextUtils.isEmpty(script))
            return;
        if (innerWebView == null)
            return;
        innerWebView.evaluateJavascript(script, null);
    }

    /**
     * Target of the submitted Runnable. It re-enters loadContent, which tests the thread again.
     */
    public final void loadContentOnUi(final String content) {
        loadContent(content);
    }

    public void loadContent(final String content) {

        if (innerWebView == null)
            return;

        if (Utils.isMainThread()) {
            if (URLUtil.isValidUrl(content))
                innerWebView.loadUrl(content);
            else
                innerWebView.loadDataWithBaseURL(null, content, "text/html", encoding, null);
        } else
            // Off the UI thread the load is dispatched again through the executors
            TaskExecutors.submitRunnable(() -> loadContentOnUi(content));
    }

    /**
     * Click handler. Any non-empty contentUrl goes to loadUrl without the URL test that
     * loadContent makes. An empty one loads an empty HTML page.
     */
    public final void loadContentView(final View v) {

        if (!TextUtils.isEmpty(contentUrl))
            innerWebView.loadUrl(Uri.parse(contentUrl).toString());
        else
            innerWebView.loadData("", "text/html", "utf-8");
        innerWebView.setVisibility(View.VISIBLE);

    }

    /**
     * Only the host, data object, binding, lock, size bounds and scales are stored. The property
     * name comes from the binding definition, and the UI handler comes from the host.
     */
    @Override
    public void createView(final Context context, final AppContext app, final WebViewHost viewHost, final IXoneObject dataObject, final PageSource binding, final Boolean fullRefresh, final Boolean visibilityOnly, final Boolean locator, final Boolean locked, final PropertyNamed cssItem, final int widthMin, final int heightMin, final int widthMax, final int heightMax, final int colspan, final List controlItems, final int widthScale, final int heightScale) {
        created = false;

        this.viewHost = viewHost;
        this.dataObject = dataObject;
        this.binding = binding;
        this.locked = locked;
        this.widthMin = widthMin;
        this.heightMin = heightMin;
        this.widthMax = widthMax;
        this.heightMax = heightMax;
        this.widthScale = widthScale;
        this.heightScale = heightScale;

        propName = binding.getDefinition().getName();
        uiHandler = viewHost.getUiHandler();

        setupView();
    }

    /**
     * Before the first successful build, this falls back to a full createView with all three flags
     * false. After it, this stores the new arguments and runs the lighter updateView.
     */
    @Override
    public void Refresh(final Context context, final AppContext app, final WebViewHost viewHost, final IXoneObject dataObject, final PageSource binding, final Boolean locked, final PropertyNamed cssItem, final int widthMin, final int heightMin, final int widthMax, final int heightMax, final int colspan, final List controlItems, final int widthScale, final int heightScale) {

        if (!isCreated()) {
            createView(context, app, viewHost, dataObject, binding, false, false, false, locked, cssItem, widthMin, heightMin, widthMax, heightMax, colspan, controlItems, widthScale, heightScale);
            return;
        }

        this.viewHost = viewHost;
        this.dataObject = dataObject;
        this.binding = binding;
        this.locked = locked;
        this.widthMin = widthMin;
        this.heightMin = heightMin;
        this.widthMax = widthMax;
        this.heightMax = heightMax;
        this.widthScale = widthScale;
        this.heightScale = heightScale;

        updateView();
    }

    /**
     * Negative values go back and positive values go forward. No bounds check is made here.
     */
    public void goBackOrForward(final int delta) {
        if (innerWebView == null)
            return;
        innerWebView.goBackOrForward(delta);
    }

    @ScriptAllowed
    public void goBack(final Object...args) {
        Utils.checkArgRange("GoBack", args, 0, 1);
        // The step count defaults to 1 and is negated. For example, GoBack() gives -1 and
        // GoBack(3) gives -3.
        final int delta = Utils.getArgInt(args, 0, 1) * -1;
        if (Utils.isMainThread())
            goBackOrForward(delta);
        else
            TaskExecutors.submitRunnable(() -> goBackStep(delta));
    }

    @ScriptAllowed
    public void goForward(final Object...args) {
        Utils.checkArgRange("GoForward", args, 0, 1);
        final int delta = Utils.getArgInt(args, 0, 1);
        if (Utils.isMainThread())
            goBackOrForward(delta);
        else
            TaskExecutors.submitRunnable(() -> goForwardStep(delta));
    }

    public final void goBackStep(final int delta) {
        goBackOrForward(delta);
    }

    public final void goForwardStep(final int delta) {
        goBackOrForward(delta);
    }

    /**
     * Without a web view this returns 0, which cannot be told apart from the first history entry.
     */
    public int getCurrentHistoryIndexInternal() {
        return innerWebView == null ? 0 : innerWebView.copyBackForwardList().getCurrentIndex();
    }

    @ScriptAllowed
    public int getCurrentHistoryIndex() {
        if (Utils.isMainThread())
            return getCurrentHistoryIndexInternal();
        final Integer result = (Integer) TaskExecutors.callAndWait(this::getCurrentHistoryIndexInternal);
        // A null result from the waiting call is reported as 0.
        return result == null ? 0 : result;
    }

    /**
     * getHistoryInternal returns null without a web view, and that null is passed unchanged to
     * listToScriptable.
     */
    @ScriptAllowed
    public NativeArray getHistory() {
        if (Utils.isMainThread())
            return JsConversions.listToScriptable(getHistoryInternal());
        final List<String> result = (List<String>) TaskExecutors.callAndWait(this::getHistoryInternal);
        return JsConversions.listToScriptable(result);
    }

    /**
     * Works on a copy of the back/forward list and collects each entry's original URL, that is,
     * the URL before any redirects, from index 0 upwards.
     */
    public List<String> getHistoryInternal() {
        if (innerWebView == null)
            return null;
        final WebBackForwardList webBackForwardList = innerWebView.copyBackForwardList();
        final int size = webBackForwardList.getSize();
        final List<String> result = new ArrayList<>();
        for (int i = 0; i < size; ++i)
            result.add(webBackForwardList.getItemAtIndex(i).getOriginalUrl());
        return result;
    }

    public final void startPrintJobOnUi(final String jobName) {
        startPrintJob(jobName);
    }

    /**
     * An empty or missing name is replaced by five random letters. The job is started on the UI
     * thread, waiting when called from elsewhere, and the final name is returned for use with
     * getPrintJobStatus and restartPrintJob.
     */
    @ScriptAllowed
    public String addPrintJob(final Object...args) {
        final String jobName = (String) Utils.getArgOr(args, 0, "");
        final String finalJobName = TextUtils.isEmpty(jobName) ? Utils.randomLetters(5) : jobName;
        if (Utils.isMainThread())
            startPrintJob(finalJobName);
        else
            TaskExecutors.runAndWait(() -> startPrintJobOnUi(finalJobName));
        return finalJobName;
    }

    /**
     * Runs on the calling thread. It returns "not_found" when no jobs exist or the name is
     * unknown, and otherwise maps the job state to a word, with "unknown" for any other state. For
     * example, a job just sent to the printer and reported as queued gives "queued".
     */
    @ScriptAllowed
    public String getPrintJobStatus(final Object...args) {
        Utils.checkArgsPresent("GetPrintJobStatus", args);
        Utils.checkArgCount("GetPrintJobStatus", args, 1);
        final String jobName = StringUtils.toStringOr(args[0], "");
        if (TextUtils.isEmpty(jobName))
            throw new IllegalArgumentException("GetPrintJobStatus" + "(): Job name argument cannot be empty");
        if (printJobs == null || printJobs.isEmpty())
            return "not_found";
        final PrintJob printJob = (PrintJob)printJobs.get(jobName);
        if (printJob == null)
            return "not_found";
        switch (printJob.getInfo().getState()) {
            case PrintJobInfo.STATE_BLOCKED:
                return "blocked";
            case PrintJobInfo.STATE_CANCELED:
                return "cancelled";
            case PrintJobInfo.STATE_COMPLETED:
                return "completed";
            case PrintJobInfo.STATE_CREATED:
                return "created";
            case PrintJobInfo.STATE_FAILED:
                return "failed";
            case PrintJobInfo.STATE_QUEUED:
                return "queued";
            case PrintJobInfo.STATE_STARTED:
                return "started";
            default:
                return "unknown";
        }
    }

    @ScriptAllowed
    public String getTitle() {
        return Utils.isMainThread() ? getTitleInternal() : (String) TaskExecutors.callAndWait(this::getTitleInternal);
    }

    @ScriptAllowed
    public String getUrl() {
        return Utils.isMainThread() ? getUrlInternal() : (String) TaskExecutors.callAndWait(this::getUrlInternal);
    }

    public String getTitleInternal() {
        // Both getters return null when there is no inner web view.
        return innerWebView == null ? null : innerWebView.getTitle();
    }

    public String getUrlInternal() {
        return innerWebView == null ? null : innerWebView.getUrl();
    }

    public final Boolean pageDownBoxed(final boolean withTop) {
        return pageDownInternal(withTop);
    }

    /**
     * The flag is passed to WebView.pageDown, where true jumps to the end of the page instead of
     * moving one page. The result tells whether the page scrolled.
     */
    public boolean pageDownInternal(final boolean withTop) {
        return innerWebView == null ? false : innerWebView.pageDown(withTop);
    }

    @ScriptAllowed
    public boolean pageDown(final Object...args) {
        Utils.checkArgRange("PageDown", args, 0, 1);
        final boolean withTop = Utils.getArgBoolean(args, 0, false);
        return Utils.isMainThread() ? pageDownInternal(withTop) : (Boolean) TaskExecutors.callAndWait(() -> pageDownBoxed(withTop));
    }

    @ScriptAllowed
    public void reload() {
        if (reloadLocked)
            return;

        // The "javascript:" string passes URLUtil's URL test, so loadContent hands it to loadUrl,
        // which makes the page reload itself.
        loadContent("javascript:window.location.reload(true);");
    }

    /**
     * Drops only these references. The inner web view, its clients, print jobs and lock flags are
     * left in place.
     */
    @Override
    public void dispose() {
        handleLinkExtensions = null;
        linkHandlerCallbackNode = null;
        userName = null;
        password = null;
        dataObject = null;
        propName = null;
        contentUrl = null;
    }

    /**
     * The flag affects later setup and update passes. It also sets the inner view's lock directly,
     * apart from the property lock computed there.
     */
    @Override
    public void setExternalEnabled(final boolean enabled) {
        externalEnabled = enabled;
        if (innerWebView != null)
            innerWebView.setLocked(!enabled);
    }

    @ScriptAllowed
    public void lockReload() {
        reloadLocked = true;
    }

    @ScriptAllowed
    public void unlockReload() {
        reloadLocked = false;
    }

    /**
     * An unknown name, or an empty job map, is ignored silently.
     */
    @ScriptAllowed
    public void restartPrintJob(final Object...args) {
        Utils.checkArgsPresent("RestartPrintJob", args);
        Utils.checkArgCount("RestartPrintJob", args, 1);
        final String jobName = StringUtils.toStringOr(args[0], "");
        if (TextUtils.isEmpty(jobName))
            throw new IllegalArgumentException("RestartPrintJob" + "(): Job name argument cannot be empty");
        if (printJobs == null || printJobs.isEmpty())
            return;
        final PrintJob printJob = (PrintJob)printJobs.get(jobName);
        if (printJob != null)
            printJob.restart();
    }

    /**
     * Checks run in this order: argument count, empty script, missing web view, then calling
     * thread. Callers on the UI thread are rejected. From other threads the call blocks until the
     * "javascript:" URL has been loaded, and no result is returned.
     */
    @ScriptAllowed
    public void runScript(final Object...args) {
        Utils.checkArgsPresent("RunScript", args);
        Utils.checkArgCount("RunScript", args, 1);
        final String script = StringUtils.toStringValue(args[0]);
        if (TextUtils.isEmpty(script))
            throw new IllegalArgumentException("RunScript" + "(): Error, sScriptText == null");
        final HtmlWebView webView = getInnerWebView();
        if (webView == null)
            throw new NullPointerException("RunScript" + "(): Error, cannot find inner webview in view hierarchy");

        if (Utils.isMainThread())
            throw new IllegalStateException("RunScript" + "(): Cannot be invoked on the UI thread");
        TaskExecutors.runAndWait(() -> webView.loadUrl("javascript:" + script));

    }

    /**
     * The new user agent is stored before the checks, so it is kept even when the call then
     * throws. The settings are reapplied by a posted configureWebView, which the method does not
     * wait for.
     */
    @ScriptAllowed
    public void setUserAgent(final Object...args) {
        Utils.checkArgsPresent("SetUserAgent", args);
        Utils.checkArgCount("SetUserAgent", args, 1);
        userAgent = StringUtils.toStringOr(args[0], "");
        if (getInnerWebView() == null)
            throw new NullPointerException("SetUserAgent" + "(): Error, cannot find inner webview in view hierarchy");
        if (Utils.isMainThread())
            throw new IllegalStateException("SetUserAgent" + "(): Cannot be invoked on the UI thread");

        innerWebView.post(this::configureWebView);

    }

    @ScriptAllowed
    public void load(final Object...args) {
        Utils.checkArgsPresent("Load", args);
        Utils.checkArgCount("Load", args, 1);
        // Passed straight to loadContent, so URLs are navigated and other text is rendered as
        // HTML, ignoring reloadLocked.
        final String contentUrl = StringUtils.toStringOr(args[0], null);
        loadContent(contentUrl);
    }

    @ScriptAllowed
    public void loadFile(final Object...args) throws IOException {
        Utils.checkArgsPresent("LoadFile", args);
        Utils.checkArgCount("LoadFile", args, 1);
        final String sFile = StringUtils.toStringOr(args[0], null);
        if (TextUtils.isEmpty(sFile))
            throw new IllegalArgumentException("LoadFile" + "(): Empty file path");

        final AppContext appContext = getApp();
        // The path is resolved through the app context's getVersionName() and getLanguage()
        // values. A missing file throws before anything is loaded.
        final File file = Utils.getFileFromPathFlagged(appContext.getVersionName(), appContext.getLanguage(), sFile, false);
        if (!file.exists())
            throw new IllegalArgumentException("LoadFile" + "(): File does not exist");

        // A ".js" file is read as UTF-8 and run in the current page as a "javascript:" URL,
        // waiting until it is done, and is refused on the UI thread. Any other file is loaded by
        // its URI. For example, "init.js" runs in the current page, while "page.html" replaces it.
        if (TextUtils.equals(Utils.getFileExtension(file), "js")) {
            if (Utils.isMainThread())
                throw new IllegalStateException("LoadFile" + "(): Cannot be invoked on the UI thread");
            final String content = Utils.readFileText(file, "UTF-8").toString();
            final HtmlWebView webView = getInnerWebView();
            if (webView == null)
                return;
            TaskExecutors.runAndWait(() -> webView.loadUrl("javascript:" + content));
        } else
            loadContent(Utils.getFileUri((Context) getApp(), file).toString());
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    @ScriptAllowed
    public boolean pageUp(final Object...args) {
        Utils.checkArgRange("PageUp", args, 0, 1);
        // True makes WebView.pageUp jump to the top instead of moving one page.
        final boolean withTop = Utils.getArgBoolean(args, 0, false);
        return Utils.isMainThread() ? pageUpInternal(withTop) : (Boolean) TaskExecutors.callAndWait(() -> pageUpBoxed(withTop));
    }

    public final Boolean pageUpBoxed(final boolean withTop) {
        return pageUpInternal(withTop);
    }

    public boolean pageUpInternal(final boolean withTop) {
        return innerWebView == null ? false : innerWebView.pageUp(withTop);
    }

    /**
     * The file name defaults to a random UUID with ".png" and is resolved to a path first,
     * throwing IOException when none results. Without a web view it then returns silently. The
     * capture is taken on the UI thread, drawn into a bitmap of the full picture size, and written
     * as PNG.
     */
    @ScriptAllowed
    public void saveCapture(final Object...args) throws IOException {
        Utils.checkArgRange("SaveCapture", args, 0, 1);
        final String filePath;
        {
            final String fileName = Utils.getArgString(args, 0, null);
            final String finalName = TextUtils.isEmpty(fileName) ? UUID.randomUUID().toString() + ".png" : fileName;
            final AppContext appContext = getApp();

            filePath = Utils.resolveLowerCasePathOfType(appContext.getVersionName(), appContext.getLanguage(), finalName, 1);

            if (TextUtils.isEmpty(filePath))
                throw new IOException("SaveCapture" + "(): Cannot obtain capture file path");
        }

        if (innerWebView == null)
            return;

        Bitmap bitmap = null;
        FileOutputStream outputStream = null;
        final File file = new File(filePath);

        try {

            final Picture picture = Utils.isMainThread() ? innerWebView.capturePicture() : (Picture) TaskExecutors.callAndWait(innerWebView::capturePicture);

            if (picture == null)
                throw new IOException("SaveCapture" + "(): Cannot obtain WebView capture");

            final int width = picture.getWidth();
            final int height = picture.getHeight();

            // A picture with zero width or height makes createBitmap throw
            // IllegalArgumentException.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(bitmap);
            picture.draw(canvas);
            outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

        } finally {
            Utils.closeQuietly(outputStream);
            Utils.recycleBitmap(bitmap);
        }
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * Expects the UI thread, which addPrintJob arranges. The print adapter is named after the job,
     * default print attributes are used, and the returned job is recorded under its name.
     */
    public void startPrintJob(final String jobName) {
        if (innerWebView == null)
            return;
        final PrintManager printManager = (PrintManager)getContext().getSystemService(Context.PRINT_SERVICE);
        final PrintDocumentAdapter printAdapter = innerWebView.createPrintDocumentAdapter(jobName);
        final PrintJob printJob = printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
        if (printJobs == null)
            printJobs = new HashMap();
        printJobs.put(jobName, printJob);
    }

    public void stopLoadingInternal() {
        if (innerWebView == null)
            return;
        innerWebView.stopLoading();
    }

    @ScriptAllowed
    public void stopLoading() {
        if (Utils.isMainThread())
            stopLoadingInternal();
        else
            TaskExecutors.submitRunnable(this::stopLoadingInternal);
    }

    public void zoomByInternal(final float factor) {
        // A zero factor is ignored, and zoomBy turns any argument it cannot convert into zero.
        if (factor == 0 || innerWebView == null)
            return;
        innerWebView.zoomBy(factor);
    }

    @ScriptAllowed
    public void zoomBy(final Object...args) {
        Utils.checkArgsPresent("ZoomBy", args);
        Utils.checkArgCount("ZoomBy", args, 1);
        final float factor = ValueConverter.toFloatOr(args[0], 0f);
        if (Utils.isMainThread())
            zoomByInternal(factor);
        else
            TaskExecutors.submitRunnable(() -> zoomByFloat(factor));
    }

    public final void zoomByFloat(final float factor) {
        zoomByInternal(factor);
    }

    public void zoomInInternal() {
        if (innerWebView == null)
            return;
        innerWebView.zoomIn();
    }

    @ScriptAllowed
    public void zoomIn() {
        if (Utils.isMainThread())
            zoomInInternal();
        else
            TaskExecutors.submitRunnable(this::zoomInInternal);
    }

    public void zoomOutInternal() {
        if (innerWebView == null)
            return;
        innerWebView.zoomOut();
    }

    @ScriptAllowed
    public void zoomOut() {
        if (Utils.isMainThread())
            zoomOutInternal();
        else
            TaskExecutors.submitRunnable(this::zoomOutInternal);
    }

    public String[] getHandleLinkExtensions() {
        return handleLinkExtensions;
    }

    public boolean getHandleLinks() {
        return handleLinks;
    }

    public String getLinkHandlerCallbackNode() {
        return linkHandlerCallbackNode;
    }

    /**
     * Devices that are not watches are assumed to support web views. On a watch the package
     * manager's web view feature flag decides.
     */
    public final boolean hasWebViewFeature() {
        final Context context = (Context) getApp();
        if (!Utils.isWatch(context))
            return true;
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
    }

    /**
     * True when the data object has an "onwebviewmessage" callback registered for this view's
     * property.
     */
    public boolean hasMessageCallback() {
        return dataObject.getEventCallback("onwebviewmessage", propName) != null;
    }

    /**
     * The cast fails when the view was created with a context that is not an XoneBaseActivity.
     */
    public XoneBaseActivity getBaseActivity() {
        return (XoneBaseActivity)getContext();
    }

    public String getErrorImage() {
        return errorImage;
    }

    public String getPassword() {
        return password;
    }

    public String getUserName() {
        return userName;
    }

    public DownloadHandler getDownloadListener() {
        return downloadListener;
    }

    public HtmlWebView getInnerWebView() {
        return innerWebView;
    }

    public AppContext getApp() {
        return xoneApp.getAppContext();
    }

    /**
     * Every touch that reaches this layout asks the parent chain not to intercept, so scrolling
     * ancestors do not take gestures meant for the page.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Blanks the page while the view is detached. Reattaching does not load the content again by
     * itself.
     */
    @Override
    public void onDetachedFromWindow() {
        if (innerWebView != null)
            innerWebView.loadUrl("about:blank");
        super.onDetachedFromWindow();
    }

    /**
     * Registered on the inner web view in configureWebView. For that view it blocks parent
     * interception and returns false so the web view still handles the touch. For other views it
     * only requests focus on down and up.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (v == innerWebView) {
            getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }

        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            if (!v.hasFocus()) {
                v.requestFocus();
            }
        }
        return false;
    }

    /**
     * Registered on the inner web view in setupView. Only a back key-down with enableBackKey set
     * and history available is consumed, by going back one page. Everything else returns false and
     * travels on, so back still reaches its default handler once the history is exhausted.
     */
    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {

        if (!enableBackKey)
            return false;

        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return false;

        if (keyCode != KeyEvent.KEYCODE_BACK)
            return false;

        final WebView webView = (WebView)v;

        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    public String getWebViewAuthDialogTitle() {
        return webViewAuthDialogTitle;
    }

    /**
     * Returns null when there is no inner web view or the page has no icon.
     */
    public Bitmap getFaviconInternal() {
        return innerWebView == null ? null : innerWebView.getFavicon();
    }

    /**
     * The favicon is always fetched through callAndWait, whatever the calling thread. Without an
     * icon the method returns null and writes nothing. Otherwise the icon is written as PNG to a
     * resolved path, defaulting to a random UUID name, and the absolute path is returned.
     */
    @ScriptAllowed
    public String getFavicon(final Object...args) throws IOException {
        Utils.checkArgRange("SaveCapture", args, 0, 1);
        FileOutputStream outputStream = null;
        {
            final String fileName = Utils.getArgString(args, 0, null);
            final String finalName = TextUtils.isEmpty(fileName) ? UUID.randomUUID().toString() + ".png" : fileName;

            final AppContext appContext = getApp();
            final String filePath = Utils.resolveLowerCasePathOfType(appContext.getVersionName(), appContext.getLanguage(), finalName, 1);

            if (TextUtils.isEmpty(filePath))
                throw new IOException("SaveCapture" + "(): Cannot obtain favicon file path");

            try {

                final Bitmap icon = (Bitmap) TaskExecutors.callAndWait(this::getFaviconInternal);
                if (icon == null)
                    return null;

                final File file = new File(filePath);
                outputStream = new FileOutputStream(file);
                icon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                return file.getAbsolutePath();
            } finally {
                Utils.closeQuietly(outputStream);
            }
        }
    }

    /**
     * Null unless "show-progress-bar" was true during setupView.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    public boolean isFloating() {
        return floating;
    }

    @Override
    public void setFloating(final boolean floating) {
        this.floating = floating;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public PropertyNamed getCssItem() {
        return null;
    }

    @Override
    public String getPropName() {
        return propName;
    }
}
