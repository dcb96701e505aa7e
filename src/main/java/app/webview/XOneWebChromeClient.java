/*
 * Chrome callbacks for an XOneWebView. Console messages go to script handlers registered under
 * "onconsolemessage" for the view's property; when no handler is registered, error-level messages
 * are reported in debuggable builds. The client also handles geolocation prompts, the progress bar
 * and file choosers. Fullscreen video works by swapping a custom view into the activity's content
 * frame. onShowCustomView stores the three view fields and onHideCustomView reads them and resets
 * them to null, so the two calls must come in that order.
 */
package app.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.core.ActivityHost2;
import app.core.ErrorReporter;
import app.errors.WebViewConsoleException;
import app.events.EventArg;
import app.script.ScriptSpec;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnConsoleMessage;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.util.List;

public final class XOneWebChromeClient extends WebChromeClient {

    public final XOneWebView webView;

    /**
     * fullscreenContainer, customView and contentView are non-null only between onShowCustomView
     * and onHideCustomView.
     */
    public FrameLayout fullscreenContainer;

    public View customView;

    public ViewGroup contentView;



    public XOneWebChromeClient(XOneWebView webView) {
        this.webView = webView;

    }

    /**
     * The WebView's context must be an ActivityHost2; any other context makes this cast throw.
     */
    public final ActivityHost2 getHostApp() {
        return (ActivityHost2) getViewContext();
    }

    public Context getViewContext() {
        return this.webView.getContext();
    }

    public final void reportError(Throwable error) {
        if (error == null)
            return;

        // Errors go to the host's log when one is available and to the stack trace otherwise.
        ErrorReporter app = getHostApp();
        if (app != null)
            app.logError(error);
        else {
            error.printStackTrace();
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        ActivityHost2 hostApp = getHostApp();
        IXoneObject dataObject = hostApp.getDataObject();
        String propName = this.webView.getPropName();

        // With no data object there can be no handlers, so the error-reporting branch is taken
        // instead.
        List<ScriptSpec> events =
                dataObject == null
                ? null
                : dataObject.getEventCallback("onconsolemessage", propName);

        if (events != null) {
            String message = consoleMessage.message();
            int lineNumber = consoleMessage.lineNumber();
            String sourceId = consoleMessage.sourceId();
            String messageLevel = consoleMessage.messageLevel().name();

            EventOnConsoleMessage event =
                    new EventOnConsoleMessage(dataObject.getOwnerApp(), dataObject, propName);
            event.message = message;
            event.lineNumber = lineNumber;
            event.sourceId = sourceId;
            event.messageLevel = messageLevel;

            // Handlers receive the event as their single argument named "e".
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

            // The handlers run asynchronously, one after another, so this callback returns before
            // they finish.
            eventCallback.runSeriallyAsyncTask();
        }
        else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            String message = consoleMessage.message();
            int lineNumber = consoleMessage.lineNumber();
            String sourceId = consoleMessage.sourceId();
            StringBuilder stringBuilder = new StringBuilder();

            // An empty message gets a generic text, so the report is never blank. The line number
            // is always added, and the source only when it is known.
            if (TextUtils.isEmpty(message))
                stringBuilder.append("WebView error.");
            else
                stringBuilder.append(message);

            stringBuilder.append("\nIn line number: ");
            stringBuilder.append(lineNumber);
            if (!TextUtils.isEmpty(sourceId)) {
                stringBuilder.append("\nSource ID: ");
                stringBuilder.append(sourceId);
            }

            // Console errors raise a report only in debuggable builds.
            if (Utils.isDebuggable(getViewContext())) {
                WebViewConsoleException consoleException = new WebViewConsoleException(stringBuilder);
                reportError(consoleException);
            }
        }

        // The super result is returned even after dispatching, so handling here never replaces the
        // default console behaviour.
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Every outcome answers the callback, including cancel, so the page is never left waiting.
        // The final false means the choice is not remembered.
        new AlertDialog.Builder(getViewContext())
                .setMessage(origin + " wants to use your location.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.invoke(origin, true, false))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.invoke(origin, false, false))
                .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                .show();
    }

    @Override
    public void onHideCustomView() {
        // Restores the hidden content and removes the fullscreen view. It must follow
        // onShowCustomView, because the three fields are used without null checks.
        customView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        fullscreenContainer.removeView(customView);
        customView = null;
        contentView = null;
        fullscreenContainer = null;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ProgressBar progressBar = this.webView.getProgressBar();
        if (progressBar == null)
            return;

        // At 100 the bar is filled, hidden 50 ms later so the full bar shows briefly, and the page
        // is scrolled to its top.
        if (newProgress == 100) {
            view.post(() -> setProgressSmooth(progressBar, 100));
            view.postDelayed(() -> progressBar.setVisibility(View.GONE), 50L);
            view.scrollTo(0, 0);
        }
        else {
            progressBar.setVisibility(View.VISIBLE);
            // Updates are posted to the view's thread so the bar changes on the UI thread.
            view.post(() -> setProgressSmooth(progressBar, newProgress));
        }
    }

    /**
     * Backward moves are applied at once. Forward moves are animated only on API 24 and later,
     * where the animated overload exists.
     */
    public static void setProgressSmooth(ProgressBar progressBar, int progress) {
        if (progress < progressBar.getProgress())
            progressBar.setProgress(progress);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            progressBar.setProgress(progress, true);
        else
            progressBar.setProgress(progress);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        customView = view;
        customView.setBackgroundColor(Color.BLACK);
        // The fullscreen view is added on top of the activity's content frame and its first child
        // is hidden. That child is restored in onHideCustomView.
        fullscreenContainer = (FrameLayout) webView.getRootView().findViewById(android.R.id.content);
        contentView = (ViewGroup) fullscreenContainer.getChildAt(0);
        contentView.setVisibility(View.GONE);
        customView.setVisibility(View.VISIBLE);
        fullscreenContainer.addView(customView);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Without a current activity it returns false, so the WebView keeps its default chooser
        // behaviour.
        Activity activity = (Activity) xoneApp.getInstance().getCurrentActivity();
        if (activity == null)
            return false;

        XoneBaseActivity app = (XoneBaseActivity) activity;
        //noinspection unchecked
        app.setResultCallback(filePathCallback, Uri[].class);
        activity.startActivityForResult(fileChooserParams.createIntent(), 12666);
        return true;
    }
}
