/*
 * When a page fails to load, it checks whether the data object defines an "image-error" property
 * for the configured property name. If it does, a background task loads that image into the host
 * view, and the WebView is hidden and emptied. Link navigation always stays inside the same
 * WebView.
 */
package app.webview;

import app.task2.ViewImageLoadTask;
import app.task3.TaskExecutors;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvera.interfaces.IXoneObject;

public final class ErrorWebViewClient extends WebViewClient {
    public final IXoneObject dataObject;
    public final String propName;
    public final View hostView;


    public ErrorWebViewClient(IXoneObject dataObject, String propName, View hostView) {
        this.dataObject = dataObject;
        this.propName = propName;
        this.hostView = hostView;
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);

        // With no property name there is nothing to look up, so the error is left to the default
        // handling.
        if(!TextUtils.isEmpty(propName)){
            try {
                String errorMessage = dataObject.FieldPropertyValue(propName, "image-error");
                if(!TextUtils.isEmpty(errorMessage)){
                    ViewImageLoadTask task = new ViewImageLoadTask(dataObject, hostView, propName, "image-error", false, false, false,
                            false, "cache/media");
                    task.runExecutor(TaskExecutors.getBackgroundViewLoaderExecutor());
                    webView.setVisibility(View.GONE);
                    // Loading empty HTML clears the failed page so that it cannot reappear if the
                    // view is shown again.
                    webView.loadData("", "text/html", "utf-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and returning true keeps every link inside this WebView instead of
        // handing it to another app.
        view.loadUrl(url);
        return true;
    }
}
