/*
 * A WebView that remembers the last loaded HTML or URL in html and preprocesses HTML before
 * loading it. scaleToFit adds a viewport meta tag, unescapeCharacters turns the markup into plain
 * text, and content that does not start with <html> is wrapped in a full document. Setting locked
 * drops touches and hides the vertical scroll bar.
 */
package app.ui;

import android.content.Context;
import android.text.Html;
import android.view.MotionEvent;
import android.webkit.WebView;

public final class HtmlWebView extends WebView {
    public boolean locked;
    public boolean scaleToFit;
    public boolean unescapeCharacters;
    public String html;

    public HtmlWebView(final Context context) {
        super(context);
    }


    public final void wrapHtml(final boolean centered) {
        final StringBuilder sb = new StringBuilder("<html>");
        if (centered)
            sb.append("<head><meta name='viewport' content='initial-scale=1.0, width=device-width'></head>");
        sb.append("<body>").append(html).append("</body></html>");
        html = sb.toString();
    }

    @Override
    public void loadData(final String data, final String mimeType, final String encoding) {
        html = data;
        // The injection needs a literal <html> tag. Content without one gets its viewport from
        // wrapHtml instead.
        if (scaleToFit && !html.contains("meta name=\"viewport\""))
            html = html.replaceFirst("<html>", "<html><head><meta name='viewport' content='initial-scale=1.0, width=device-width'></head>");
        // Html.fromHtml strips the tags, so the result is plain text, which is then wrapped below.
        if (unescapeCharacters)
            html = Html.fromHtml(html).toString();
        if (!html.startsWith("<html>"))
            wrapHtml(scaleToFit);

        super.loadUrl("about:blank");
        super.loadData(html, mimeType, encoding);
    }

    @Override
    public void loadUrl(final String url) {
        html = url;
        super.loadUrl(url);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While locked, touches are reported as unhandled and never reach the WebView.
        return !locked && super.onTouchEvent(ev);
    }

    public void setLocked(final boolean locked) {
        this.locked = locked;
        setVerticalScrollBarEnabled(!locked);
    }

    public void setScaleToFit(final boolean scale) {
        scaleToFit = scale;
    }

    public void setUnescapeCharacters(final boolean unescape) {
        unescapeCharacters = unescape;
    }
}
