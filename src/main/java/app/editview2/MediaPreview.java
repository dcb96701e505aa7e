/*
 * Shows a preview of a media field inside mContainer, as a WebView embed or as a VideoView with a
 * media controller. run() resolves mPath from the field's "path" property when none was given.
 * Authorities containing "youtube" or "ooyala" then get a WebView loaded through loadEmbed; other
 * paths get a VideoView fed by URI or path. Listeners attached in run send touches, clicks, errors
 * and preparation back into the instance methods, which share mWebView, mVideoView and mTimer. A
 * Timer hides the video controller 3 seconds after a touch shows it, with view changes posted
 * through runOnUiThread.
 */
package app.editview2;

import app.ui.AspectVideoView;
import app.webview.ErrorWebViewClient;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.field.uri.FieldUriUtils;
import app.util.StringUtils;
import app.util.ValueConverter;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** Cuerpo del Runnable que gestiona la ventana de previsualización de video o embed */
public final class MediaPreview implements Runnable {

    public final WeakReference<ActivityHost2> mActivity;
    public final IXoneObject ObjEdit;
    /**
     * Shared list supplied by the caller; run adds its WebView only if it is not already in the
     * list.
     */
    public final List<WebView> mWebViews;
    public final ViewGroup mContainer;
    public final String mNode;
    /**
     * When true, web view touches are consumed, the web view is disabled and video autoplay is
     * skipped.
     */
    public final boolean mDisabled;
    public final boolean mAutoPlay;
    public final boolean mKeepAspectRatio;
    /**
     * Not final: run replaces it with the resolved field URI when it arrives null or empty.
     */
    public String mPath;
    /**
     * Created on the first touch that shows the controller, then cancelled and set to null when
     * the controller is hidden. A cancelled Timer cannot schedule again, so the null makes the
     * next show create a new one.
     */
    public Timer mTimer;
    public VideoView mVideoView;
    public WebView mWebView;

    public MediaPreview(ActivityHost2 a, IXoneObject objEdit, List<WebView> webViews, ViewGroup container,
                        String node, boolean disabled, boolean autoPlay, String path,
                        boolean keepAspectRatio) {

        mActivity = new WeakReference<>(a);
        ObjEdit = objEdit;
        mWebViews = webViews;
        mContainer = container;
        mNode = node;
        mDisabled = disabled;
        mAutoPlay = autoPlay;
        mPath = path;
        mKeepAspectRatio = keepAspectRatio;
    }

    /**
     * Unknown codes are logged as their numbers. Returning true tells MediaPlayer the error was
     * handled, so the completion listener is not called for it.
     */
    public static boolean onVideoError(MediaPlayer mp, int nWhat, int nExtra) {
        StringBuilder sMsg = new StringBuilder();

        sMsg.append("Video file preview error. nWhat == ");

        switch (nWhat) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                sMsg.append("MEDIA_ERROR_SERVER_DIED");
                break;

            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                sMsg.append("MEDIA_ERROR_UNKNOWN");
                break;

            default:
                sMsg.append(nWhat);
                break;
        }

        sMsg.append(" nExtra == ");

        switch (nExtra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                sMsg.append("MEDIA_ERROR_IO");
                break;

            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                sMsg.append("MEDIA_ERROR_MALFORMED");
                break;

            case MediaPlayer.MEDIA_ERROR_SYSTEM:
                sMsg.append("MEDIA_ERROR_SYSTEM");
                break;

            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                sMsg.append("MEDIA_ERROR_TIMED_OUT");
                break;

            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                sMsg.append("MEDIA_ERROR_UNSUPPORTED");
                break;

            default:
                sMsg.append(nExtra);
                break;
        }

        Utils.logMessage("XOneAndroidFramework", sMsg);

        return true;
    }

    /**
     * nSource picks the page: 0 wraps the HTML-encoded URL in a shockwave-flash embed, 1 builds an
     * embed from the URL's embedCode query value, and anything else loads the URL directly. The
     * web view client is set only after loading has been started.
     */
    public static void loadEmbed(WebView webView, String sUrl, int nSource, int autoPlay, WebViewClient webClient) {
        if (webView == null) {
            return;
        }
        WebSettings webSettings = webView.getSettings();
        if (webSettings == null) {
            return;
        }

        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setLoadWithOverviewMode(true);

        // Turns on zoom, JavaScript, plugins and wide viewport before any content is loaded.
        webView.setInitialScale(2);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

        if (nSource == 0) {
            webView.loadData("<!DOCTYPE html>" +
                    "<html>" +
                    "<head>" +
                    "<meta charset=\"utf-8\">" +
                    "</head>" +
                    "<body style=\"margin:0; pading:0; background-color: black;\">" +
                    "<embed style=\"width:100%; height:100%\" src=\"./FLVPlayer.swf?fullscreen=true&video=" + TextUtils.htmlEncode(sUrl) + "\" autoplay=\"true\" quality=\"high\" bgcolor=\"#000000\" name=\"VideoPlayer\" align=\"middle\" allowScriptAccess=\"*\" allowFullScreen=\"true\" type=\"application/x-shockwave-flash\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\"></embed>" +
                    "</body>" +
                    "</html>", "text/html", "utf-8");
        } else if (nSource == 1) {
            StringBuilder sHtml = new StringBuilder();

            sHtml.append("<!DOCTYPE html>")
                    .append("<html>")
                    .append("<head>")
                    .append("<meta charset=\"utf-8\">")
                    .append("</head>")
                    .append("<body style=\"margin:0; pading:0; background-color: black;\">")
                    .append("<embed style=\"width:100%; height:100%\" ")
                    .append("src=\"")
                    .append(TextUtils.htmlEncode(sUrl))
                    .append("\" ")
                    .append("bgcolor='#000000' " +
                            "name='ooyalaPlayer_2wsyk_h3edkka8' " +
                            "align='middle' " +
                            "play='true' " +
                            "loop='false' " +
                            "allowscriptaccess='always' " +
                            "allowfullscreen='true' " +
                            "type='application/x-shockwave-flash' ")
                    .append("flashvars='&embedCode=");

            // get parameters embedCode
            try {
                // Example: a query "a=1&embedCode=xyz" makes sUrl "xyz". A URL with no query makes
                // getQuery return null, and the resulting exception is caught, so the full URL
                // stays in use.
                URI uri = new URI(sUrl);

                final String[] pairs = uri.getQuery().split("&");
                String[] keyValue;
                for (String pair : pairs) {
                    keyValue = pair.split("=");
                    if (keyValue[0].equalsIgnoreCase("embedcode") &&
                            keyValue.length > 1) {
                        sUrl = keyValue[1];
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sHtml.append(TextUtils.htmlEncode(sUrl))
                    .append("&videoPcode=OOYALA_PCODE' >")
                    .append("</embed>")
                    .append("</body>")
                    .append("</html>");

            webView.loadData(sHtml.toString(), "text/html", "utf-8");
        } else {
            // Example: "v?x=1" loads "v?x=1&autoplay=0" and "v" loads "v?autoplay=0" when the mode
            // is 0.
            if (sUrl.indexOf("?") > 0) {
                webView.loadUrl(sUrl + "&autoplay=" + autoPlay);
            } else {
                webView.loadUrl(sUrl + "?autoplay=" + autoPlay);
            }

        }

        webView.setWebViewClient(webClient);
    }

    /**
     * While the host is busy any existing controller is removed. Otherwise a controller is created
     * once, tagged with ViewIds.mediaController and attached to the video view, or an existing one
     * is just shown again.
     */
    public void addMediaController(ViewGroup container, VideoView videoView) {
        ViewGroup.LayoutParams layoutParams;
        ActivityHost2 a;

        MediaController mediaController = container.findViewById(ViewIds.mediaController);
        a = getActivity();
        if (a != null && a.isBusy()) {
            if (mediaController != null) {
                container.removeView((View) mediaController);
            }
        } else if (mediaController == null) {
            mediaController = new MediaController(videoView.getContext());
            mediaController.setVisibility(View.VISIBLE);
            mediaController.setId(ViewIds.mediaController);

            videoView.setMediaController(mediaController);

            // addView throws if the child already has a parent, so the controller is detached from
            // any parent it may have before it is added.
            android.view.ViewParent viewParent = mediaController.getParent();
            if (viewParent instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) viewParent;
                viewGroup.removeView((View) mediaController);
            }

            // Inside a ConstraintLayout the controller spans the full width and is pinned to the
            // bottom; other containers get LinearLayout params.
            if (container instanceof ConstraintLayout) {
                ConstraintLayout.LayoutParams cLayoutParams = new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                cLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

                layoutParams = cLayoutParams;
            } else {
                layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            container.addView(mediaController, layoutParams);
        } else {
            mediaController.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A host that is closing counts as absent, so callbacks arriving during shutdown do nothing.
     */
    @Nullable
    public ActivityHost2 getActivity() {
        final ActivityHost2 a = mActivity.get();

        return a == null ? null : (a.isClosing() ? null : a);
    }

    /**
     * Returning mDisabled makes a disabled preview consume every touch before the WebView sees it.
     */
    public boolean handleTouch(View view, android.view.MotionEvent motionEvent) {
        return mDisabled;
    }

    /**
     * Reacts only to clicks on the container itself, and only once a WebView exists. mAutoPlay
     * decides whether the embed is loaded again; the autoplay mode only goes into the URL.
     */
    public void onContainerClick(int nType, int autoPlay, ErrorWebViewClient webClient, View view) {
        if (view == mContainer && mWebView != null) {
            mContainer.setBackgroundResource(0);
            if (mAutoPlay) {
                try {
                    loadEmbed(mWebView, mPath, nType, autoPlay, webClient);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mWebView.setVisibility(View.VISIBLE);
            } else {
                mWebView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onPrepared(android.media.MediaPlayer mediaPlayer) {
        if (mVideoView != null) {
            // seekTo takes milliseconds, so this positions the video 100 ms in once it is
            // prepared.
            mVideoView.seekTo(100);
        }
    }

    /**
     * Toggles the last child of the video's FrameLayout parent. Showing it schedules this method
     * again 3000 ms later on the timer thread, which finds the child visible and hides it. Returns
     * false in every case, so the touch still reaches the VideoView.
     */
    public boolean onVideoTouch(View view, MotionEvent motionEvent) {
        if (mVideoView == null) return false;
        if (view != mVideoView) return false;
        View mediaController;
        ActivityHost2 a;
        ViewParent viewParent = mVideoView.getParent();

        if (viewParent instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) viewParent;
            int nCount = frameLayout.getChildCount();
            // The video view itself is one child, so at least two are needed before there is a
            // controller to toggle.
            if (nCount <= 1) return false;
            a = getActivity();
            if (a == null) return false;
            final View controller = mediaController = frameLayout.getChildAt(nCount - 1);
            // Synchronized because both the UI thread and the timer thread call in and share
            // mTimer.
            synchronized (this) {
                if (mediaController.getVisibility() == View.GONE) {
                    a.runOnUiThread(() -> controller.setVisibility(View.VISIBLE));
                    if (mTimer == null) {
                        mTimer = new Timer();
                    }
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            onVideoTouch(mVideoView, null);
                        }
                    }, 3000);
                } else {
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    a.runOnUiThread(() -> controller.setVisibility(View.GONE));
                }
            }
        }

        return false;
    }

    @Override
    public void run() {
        int nSource;
        ActivityHost2 a = getActivity();

        try {
            if (a == null) return;

            if (a instanceof XoneBaseActivity) {
                XoneBaseActivity xa = (XoneBaseActivity) a;

                // An XoneBaseActivity that refuses to update its last focused view stops the
                // preview before anything is shown.
                if (!xa.updateLastFocusedView2()) return;
            }

            if (mContainer == null) {
                return;
            }

            a.showToast(mNode);
            a.setSelectedView(null);

            if (TextUtils.isEmpty(mNode))	{
                return;
            }
            if (StringUtils.isNullOrEmpty(mPath))
            {
                // Try to resolve the file.
                AppContext ctx = xoneApp.getAppContext();
                // The path is resolved from the field's "path" property together with the app's
                // version name and language.
                String sVersion = ctx.getVersionName();
                String sUserLang = ctx.getLanguage();
                mPath = FieldUriUtils.resolveFieldUri(sVersion, sUserLang, ObjEdit, mNode, ObjEdit.FieldPropertyValue(mNode, "path"));
            }

            String sAuthority = FieldUriUtils.getUriAuthority(mPath);

            // Only authorities containing "youtube" or "ooyala" take the web branch, so nSource
            // here is 0 or 1.
            if (!TextUtils.isEmpty(sAuthority) && (sAuthority.contains("youtube") || sAuthority.contains("ooyala"))) {
                mWebView = (WebView) mContainer.findViewById(ViewIds.webView);
                if (mWebView == null) {
                    // A new WebView is inserted at index 0 so the container's other children are
                    // drawn over it.
                    mWebView = new WebView((Context) a);
                    mContainer.addView(mWebView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                    mWebView.setId(ViewIds.webView);
                }

                // Touches pass through handleTouch, which consumes them when the preview is
                // disabled.
                mWebView.setOnTouchListener((view, motionEvent) -> handleTouch(view, motionEvent));

                mWebView.setTag(mNode);
                if (mWebViews != null && !mWebViews.contains(mWebView)) {
                    mWebViews.add(mWebView);
                }
                // The autoplay-mode property is read as an int, with 0 passed as the fallback, and
                // appended to the URL as the autoplay parameter.
                int autoPlay = ValueConverter.toIntOr(ObjEdit.FieldPropertyValue(mNode, "autoplay-mode"), 0);
                if (sAuthority.contains("youtube")) {
                    nSource = 0;
                } else if (sAuthority.contains("ooyala")) {
                    nSource = 1;
                } else {
                    nSource = 2;
                }

                final ErrorWebViewClient webClient = new ErrorWebViewClient(ObjEdit, mNode, mContainer);
                final int numType = nSource;
                loadEmbed(mWebView, mPath, nSource, autoPlay, webClient);

                mWebView.requestFocus();
                mWebView.setVisibility(View.VISIBLE);
                mWebView.setEnabled(!mDisabled);

                mContainer.setClickable(true);
                // A later click on the container shows the web view again, reloading the embed
                // first when mAutoPlay is set.
                mContainer.setOnClickListener(view -> onContainerClick(numType, autoPlay, webClient, view));

                return;
            } else {
                // An existing VideoView is reused as it stands. A new AspectVideoView gets the
                // aspect-ratio setting and the error listener; a reused view gets neither from
                // this code.
                View container = mContainer.findViewById(ViewIds.videoView);
                if (container instanceof VideoView) {
                    mVideoView = (VideoView) container;
                } else {
                    AspectVideoView aspectVideoView = new AspectVideoView((Context) a);
                    mVideoView = aspectVideoView;
                    aspectVideoView.setKeepAspectRatio(mKeepAspectRatio);
                    mVideoView.setOnErrorListener((mp, nWhat, nExtra) -> onVideoError(mp, nWhat, nExtra));

                    ViewGroup.LayoutParams layoutParams;

                    if (mContainer instanceof ConstraintLayout) {
                        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                        lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                        lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

                        layoutParams = lp;
                    } else {
                        layoutParams = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                    mVideoView.setId(ViewIds.videoView);

                    // When there is a preview overlay, the video takes the overlay's index, so the
                    // overlay stays drawn above it.
                    container = mContainer.findViewById(ViewIds.previewOverlay);
                    if (container != null) {
                        int nPosition = mContainer.indexOfChild(container);
                        mContainer.addView(mVideoView, nPosition, layoutParams);
                    } else {
                        mContainer.addView(mVideoView, layoutParams);
                    }
                }

                // A parsable URI is used directly. An empty path hides the video and any
                // controller and shows the placeholder. Any other path is handed to setVideoPath
                // as it is.
                Uri uri = FieldUriUtils.parseUri(mPath);
                if (uri != null) {
                    mVideoView.setVideoURI(uri);
                } else if (TextUtils.isEmpty(mPath)) {
                    mVideoView.setVisibility(View.GONE);
                    MediaController mediaController;

                    mediaController = mContainer.findViewById(ViewIds.mediaController);
                    if (mediaController != null) {
                        mediaController.setVisibility(View.GONE);
                    }

                    mContainer.setBackgroundResource(Drawables.videoPlaceholder);

                    return;
                } else {
                    mVideoView.setVideoPath(mPath);
                }

                // The background is cleared only once a video source has been set.
                mContainer.setBackgroundResource(0);

                addMediaController(mContainer, mVideoView);

                mVideoView.setOnTouchListener((view,event)->onVideoTouch(view,event));
                mVideoView.setOnPreparedListener(mediaPlayer -> onPrepared(mediaPlayer));

                mVideoView.requestFocus();
                mVideoView.setVisibility(View.VISIBLE);

                // Playback starts on its own only when the preview is enabled and autoplay was
                // requested.
                if (!mDisabled) {
                    if (mAutoPlay) {
                        mVideoView.start();
                    }
                }
            }
        } catch (Exception e) {
            a.logError(e);
        }
    }
}
