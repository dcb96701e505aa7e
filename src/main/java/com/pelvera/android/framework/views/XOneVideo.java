/*
 * Shows one video field of a data object as a ConstraintLayout holding the player, an optional
 * background image and a right-aligned bar with play and delete buttons, and exposes playback
 * calls to scripts. createView or Refresh stores the host, data object and sizing arguments, takes
 * propName from the page field, then runs setupView or refreshView. Those reread the field's
 * properties from the data object and set visibility, layout and buttons. When playerMode is 1 the
 * player itself is built by a MediaPreview posted to the front of the host's UI handler queue. The
 * script methods then find that player by view id and post VideoView calls to the UI thread,
 * returning defaults or doing nothing when no VideoView child exists.
 */
package com.pelvera.android.framework.views;

import androidx.core.content.res.ResourcesCompat;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.PropertyNamed;
import app.core.WebViewHost;
import app.editview2.MediaPreview;
import app.error.Throwables;
import app.field.uri.FieldUriUtils;
import app.image.ViewLayoutHelper;
import app.util.LocalizationUtils;
import app.util.StringUtils;
import app.util.ValueConverter;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.io.File;
import java.util.List;

import app.page.PageSource;

/**
 * Must be built with a context that is an XoneBaseActivity, because getBaseActivity, enterPipMode
 * and showError cast it. Its application context must implement AppContext, because getApp casts
 * that too.
 */
@ScriptAllowed
public final class XOneVideo extends ConstraintLayout implements IXoneView {

    /**
     * Supplies the UI handler, activity and web-view player list handed to MediaPreview, and is
     * the click listener of both buttons; it is replaced on every createView or Refresh.
     */
    public WebViewHost uiController;
    public String propName;
    /**
     * Recomputed on each setup or refresh; when true the whole view goes GONE and setup returns
     * before background, buttons and player are touched.
     */
    public boolean hidden;
    /**
     * Seeded from the createView or Refresh argument, then possibly switched on by setup; it is
     * also passed to MediaPreview and read by createButton.
     */
    public boolean controlsHidden;
    /**
     * Set only by createView after setupView finishes; Refresh leaves it unchanged.
     */
    public boolean created;
    public boolean autoplay;
    /**
     * When false the layout swallows child touch events at once, and the buttons are hidden on the
     * next setup or refresh.
     */
    public boolean externalEnabled = true;
    public boolean readOnly;
    /**
     * Only the value 1 makes setup post a MediaPreview.
     */
    public int playerMode;
    /**
     * Holds an http, https or rtsp URL string, an absolute file path, or "" when nothing resolves.
     */
    public String videoUrl;
    public String backgroundImage;
    public String foreColor;
    public String videoImage;
    public String deleteImage;
    public boolean keepAspectRatio;


    /**
     * Pixel sizes from the width and height properties; positive values let applyBackground load
     * the image at that size, and negative ones become WRAP_CONTENT in applyLayoutParams.
     */
    public int resolvedWidth;
    public int resolvedHeight;
    /**
     * Caller-supplied sizing inputs that are passed on to Utils.parseSizeScaled and
     * ViewLayoutHelper.applyMargins; the offsets also go to Utils.scaleByPercent.
     */
    public int defaultWidth;
    public int defaultHeight;
    public int widthMargin;
    public int heightMargin;
    public int widthOffset;
    public int heightOffset;

    public IXoneObject dataObject;
    public PageSource viewProperties;
    /**
     * Created together by createButtons and shown or hidden as a pair; setup only toggles them
     * when both are non-null.
     */
    public ImageButton deleteButton;
    public ImageButton playButton;
    /**
     * Built once, on the first createButtons call, and added as a child of this layout.
     */
    public LinearLayout buttonBar;


    /**
     * Only calls super; the view is unusable until createView runs, since dataObject, propName and
     * uiController stay null until then.
     */
    public XOneVideo(Context context) {
        super(context);
    }

    /**
     * Stacks the theme's selectableItemBackground over the button's current background in a
     * LayerDrawable, so the custom image stays visible under the touch feedback.
     */
    public static void applySelectableBackground(final View button) {
        final TypedArray typedArray = button.getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        try {
            final Drawable selectableItemBackground = typedArray.getDrawable(0);
            final Drawable[] drawables = new Drawable[] {button.getBackground() ,selectableItemBackground};
            final LayerDrawable layerDrawable = new LayerDrawable(drawables);
            button.setBackground(layerDrawable);
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading the drawable
            // throws.
            Utils.recycleTypedArray(typedArray);
        }
    }

    private void applyBackground() {
        // No imgbk property means the current background is left as it is.
        if (TextUtils.isEmpty(backgroundImage)) return;

        final AppContext appContext = getApp();
        final String backgroundPath = FieldUriUtils.resolveFieldUri(appContext.getVersionName(),
                                                                    appContext.getLanguage(),
                                                                    dataObject,
                                                                    propName,
                                                                    backgroundImage);

        // The property value is resolved against version, language and the field first; an empty
        // result also leaves the background untouched.
        if (TextUtils.isEmpty(backgroundPath)) return;

        // Loads at the resolved size only when both dimensions are positive. With a width of 300
        // and a height of -1, for example, the else branch runs.
        if (resolvedWidth > 0 && resolvedHeight > 0) {
            final Drawable drawable = appContext.loadStyledDrawable(backgroundPath,
                                                                    0,
                                                                    resolvedWidth,
                                                                    resolvedHeight,
                                                                    false);
            this.setBackground(drawable);
        } else {
            // Without a usable resolved size, loading is deferred to applyBackgroundPath, which
            // uses getWidth and getHeight as they stand when the posted runnable runs.
            post(() -> applyBackgroundPath(appContext, backgroundPath));
        }
    }

    /**
     * Full setup run by createView. It rereads every field property, then applies layout and
     * visibility, then the background, then the buttons, and finally starts the preview player.
     */
    private void setupView() {
        final AppContext appContext = getApp();
        autoplay = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "autoplay"), false);
        videoUrl = getVideoFileOrUrl();
        backgroundImage = dataObject.FieldPropertyValue(propName, "imgbk");
        foreColor = dataObject.FieldPropertyValue(propName, "forecolor");
        videoImage = dataObject.FieldPropertyValue(propName, "img-video");
        deleteImage = dataObject.FieldPropertyValue(propName, "img-delete");
        readOnly = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "readonly"), false);
        // The sizes are in pixels, scaled by Utils.parseSizeScaled from the property text with the
        // default size and margin as fallbacks.
        resolvedWidth = Utils.parseSizeScaled(this.getContext(), dataObject.FieldPropertyValue(propName, "width"), appContext.getVersionCode(), defaultWidth, widthMargin);
        resolvedHeight = Utils.parseSizeScaled(this.getContext(), dataObject.FieldPropertyValue(propName, "height"), appContext.getStackSize(), defaultHeight, heightMargin);
        // Unlike autoplay and readonly, keep-aspect-ratio defaults to true when the property is
        // absent.
        keepAspectRatio = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "keep-aspect-ratio"), true);
        hidden = ViewLayoutHelper.isPropertyHidden(dataObject, viewProperties, propName);
        // externalEnabled reflects the last setExternalEnabled call. Once controlsHidden is true these lines never reset it; only createView or Refresh assign it
        // afresh.
        if (!controlsHidden) controlsHidden = !externalEnabled;
        if (!controlsHidden) controlsHidden = ViewLayoutHelper.isPropertyLocked(dataObject, viewProperties, propName);

        // Margins and layout params are applied before the hidden check, so even a hidden view
        // gets its size. applyLayoutParams needs the view to already have layout params.
        ViewLayoutHelper.applyMargins(this, dataObject, propName, defaultWidth, defaultHeight, widthMargin, heightMargin, widthOffset, heightOffset);
        applyLayoutParams();

        // The same propName tag is put on each button by createButton.
        this.setTag(propName);

        // A hidden view skips the background, the buttons and MediaPreview, and never reaches the
        // final VISIBLE call.
        if (hidden) {
            this.setVisibility(View.GONE);

            if (deleteButton != null && playButton != null) {
                deleteButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            }

            return;
        }

        // The background is applied before the buttons are built, so it sits on this layout behind
        // the button bar.
        applyBackground();
        // A read-only field hides any existing buttons and never creates them, whatever
        // controlsHidden says.
        if (readOnly) {
            if (deleteButton != null && playButton != null) {
                deleteButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            }
        } else {
            if (!controlsHidden) {
                // Buttons are created only when both are missing. If just one exists, neither
                // branch runs and visibility is left as it was.
                if (deleteButton == null && playButton == null) {
                    createButtons();

                    // createButton leaves new buttons GONE only when controlsHidden is set, which
                    // is false here, so these calls just confirm VISIBLE.
                    deleteButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                } else if (deleteButton != null && playButton != null) {
                    deleteButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (deleteButton != null && playButton != null) {
                    deleteButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                }
            }
        }

        // Player mode 1 builds the preview player on the UI handler
        if (playerMode == 1)
            uiController.getUiHandler().postAtFrontOfQueue(new MediaPreview(uiController.getXoneActivity(),
                                                                            dataObject,
                                                                            uiController.getWebViewVideoPlayers(),
                                                                            this,
                                                                            propName,
                                                                            controlsHidden,
                                                                            autoplay,
                                                                            videoUrl,
                                                                            keepAspectRatio));
        // Also undoes a GONE left by an earlier run in which the field was hidden.
        this.setVisibility(View.VISIBLE);
    }

    /**
     * Rerun of setupView for Refresh. It doesn't reread keep-aspect-ratio or set the view tag, so
     * MediaPreview gets the keepAspectRatio left by the last setupView, or false if none ran.
     */
    private void refreshView() {
        final AppContext appContext = getApp();
        autoplay = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "autoplay"), false);
        videoUrl = getVideoFileOrUrl();
        backgroundImage = dataObject.FieldPropertyValue(propName, "imgbk");
        foreColor = dataObject.FieldPropertyValue(propName, "forecolor");
        videoImage = dataObject.FieldPropertyValue(propName, "img-video");
        deleteImage = dataObject.FieldPropertyValue(propName, "img-delete");
        readOnly = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "readonly"), false);

        // Sizes here are parsed against the application context instead of the view's own context.
        resolvedWidth = Utils.parseSizeScaled((Context) appContext, dataObject.FieldPropertyValue(propName, "width"), appContext.getVersionCode(), defaultWidth, widthMargin);
        resolvedHeight = Utils.parseSizeScaled((Context) appContext, dataObject.FieldPropertyValue(propName, "height"), appContext.getStackSize(), defaultHeight, heightMargin);

        hidden = ViewLayoutHelper.isPropertyHidden(dataObject, viewProperties, propName);
        if (!controlsHidden) controlsHidden = !externalEnabled;
        if (!controlsHidden) controlsHidden = ViewLayoutHelper.isPropertyLocked(dataObject, viewProperties, propName);
        ViewLayoutHelper.applyMargins(this, dataObject, propName, defaultWidth, defaultHeight, widthMargin, heightMargin, widthOffset, heightOffset);
        applyLayoutParams();
        // As in setupView, a hidden field returns early and stays GONE.
        if (hidden) {
            this.setVisibility(View.GONE);

            if (deleteButton != null && playButton != null) {
                deleteButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            }

            return;
        }

        applyBackground();
        // A read-only field hides existing buttons and never creates them, as in setupView.
        if (!controlsHidden && !readOnly) {
            if (deleteButton == null && playButton == null) {
                createButtons();

                deleteButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
            } else if (deleteButton != null && playButton != null) {
                deleteButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (deleteButton != null && playButton != null) {
                deleteButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            }
        }

        // Player mode 1 builds the preview player on the UI handler
        if (playerMode == 1)
            uiController.getUiHandler().postAtFrontOfQueue(new MediaPreview(uiController.getXoneActivity(),
                                                                            dataObject,
                                                                            uiController.getWebViewVideoPlayers(),
                                                                            this,
                                                                            propName,
                                                                            controlsHidden,
                                                                            autoplay,
                                                                            videoUrl,
                                                                            keepAspectRatio));

        // Makes the view visible again after an earlier refresh had hidden it.
        this.setVisibility(View.VISIBLE);
    }

    /**
     * Backs getApp, whose cast needs this application context to be an AppContext.
     */
    private Context getAppContext() {
        return this.getContext().getApplicationContext();
    }

    /**
     * Resolves the video source. The path property comes first, then the raw field value. Network
     * schemes are returned as a parsed Uri string, and anything else is looked up as a file across
     * the app's directories.
     */
    private String getVideoFileOrUrl() {
        try {
            // Returns "" before the first createView, while dataObject or propName is still null.
            if (dataObject == null || propName == null) return "";

            final String path = dataObject.FieldPropertyValue(propName, "path");
            final AppContext appContext = getApp();
            final String versionName = appContext.getVersionName();
            final String language = appContext.getLanguage();
            String videoPathUrl = path;

            // For example, an empty path and a field value of "clip.mp4" make "clip.mp4" the
            // candidate, which then goes to the file lookup below.
            if (StringUtils.isEmpty(path)) {
                videoPathUrl = dataObject.GetRawStringField(propName);
            }
            if (TextUtils.isEmpty(videoPathUrl)) return "";

            if (videoPathUrl.startsWith("http://") || videoPathUrl.startsWith("https://") || videoPathUrl.startsWith("rtsp://")) {
                final Uri videoUrl = Uri.parse(videoPathUrl);

                return videoUrl.toString();
            }

            final File videoFile = Utils.getFileFromAllDirectoriesByPathSafe(versionName, language, videoPathUrl);
            // A file that isn't found yields "", the same as an empty field.
            if (videoFile == null) return "";

            return videoFile.getAbsolutePath();
        } catch (Exception e) {
            // Any exception is rethrown through Throwables.propagate rather than returned as "".
            throw Throwables.propagate(e);
        }
    }

    /**
     * Returns the child with id videoView if present, otherwise the one with id videoPlayer
     * (possibly null); the cast to T is unchecked.
     */
    private <T extends View> T getVideoPlayer() {
        final View videoView = findViewById(ViewIds.videoView);
        if (videoView == null) return findViewById(ViewIds.videoPlayer);

        return (T) videoView;
    }

    /**
     * Unlike getVideoPlayer, this returns only a real VideoView; every playback method below
     * depends on it and falls back to a default when it is null.
     */
    private VideoView getVideoView() {
        final View videoView = findViewById(ViewIds.videoView);
        if (videoView instanceof VideoView) return (VideoView) videoView;

        return null;
    }

    /**
     * Sizes this layout, then gives the player child the same final width and height.
     */
    private void applyLayoutParams() {
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // Zero counts as a size here, and only negative values become WRAP_CONTENT; non-negative
        // sizes pass through Utils.scaleByPercent with the offset.
        if (resolvedWidth >= 0) {
            layoutParams.width = Utils.scaleByPercent(resolvedWidth, widthOffset);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (resolvedHeight >= 0) {
            layoutParams.height = Utils.scaleByPercent(resolvedHeight, heightOffset);
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        setLayoutParams(layoutParams);

        final View videoPlayer = getVideoPlayer();
        // Before MediaPreview adds a player, only this layout is sized.
        if (videoPlayer == null) return;

        ViewGroup.LayoutParams videoPlayerLayoutParams = videoPlayer.getLayoutParams();
        // A player without layout params gets new FrameLayout.LayoutParams; existing params are
        // resized in place.
        if (videoPlayerLayoutParams == null) {
            videoPlayerLayoutParams = new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height);
        } else {
            videoPlayerLayoutParams.width = layoutParams.width;
            videoPlayerLayoutParams.height = layoutParams.height;
        }

        videoPlayer.setLayoutParams(videoPlayerLayoutParams);

        // For a VideoView the surface buffer is also fixed to the same width and height values.
        if (videoPlayer instanceof VideoView) {
            final SurfaceHolder holder = ((VideoView) videoPlayer).getHolder();

            if (holder != null) {
                holder.setFixedSize(layoutParams.width, layoutParams.height);
            }
        }
    }

    /**
     * Refreshes an existing view. It stores the same state createView does, then runs refreshView;
     * controlsHidden is reset from the argument, which clears any earlier latch.
     */
    @Override
    public void Refresh(final Context context,
                        final AppContext appContext,
                        final WebViewHost uiController,
                        final IXoneObject dataObject,
                        final PageSource viewProperties,
                        final Boolean controlsHidden,
                        PropertyNamed cssItem,
                        final int defaultWidth,
                        final int defaultHeight,
                        final int widthMargin,
                        final int heightMargin,
                        final int playerMode,
                        List extras,
                        final int widthOffset,
                        final int heightOffset) {


        this.uiController = uiController;
        this.dataObject = dataObject;
        this.viewProperties = viewProperties;
        this.controlsHidden = controlsHidden;
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;
        this.widthMargin = widthMargin;
        this.heightMargin = heightMargin;
        this.playerMode = playerMode;
        this.widthOffset = widthOffset;
        this.heightOffset = heightOffset;

        // propName must be set before refreshView, since every property read is keyed by it.
        propName = viewProperties.getField().getName();
        refreshView();
    }

    /**
     * Returns the existing child with this id if there is one, so repeated calls reuse buttons
     * instead of adding duplicates. Otherwise it builds an ImageButton and appends it to
     * buttonBar, which must already exist.
     */
    public final ImageButton createButton(final int imageWidth,
                                   final int imageHeight,
                                   final int id,
                                   final int defaultImageResourceId) {
        final ImageButton btn = findViewById(id);
        if (btn != null) return btn;

        final Drawable drawable = getButtonDrawable(id, defaultImageResourceId, imageWidth, imageHeight);
        // The foreground colour tints the image with SRC_ATOP. Color.parseColor throws
        // IllegalArgumentException on text it cannot parse.
        if (drawable != null && !StringUtils.isEmpty(foreColor)) {
            drawable.setColorFilter(Color.parseColor(foreColor), PorterDuff.Mode.SRC_ATOP);
        }
        final ImageButton output = new ImageButton(getContext());
        output.setId(id);
        output.setBackground(drawable);
        output.setTag(propName);
        // Both buttons share uiController as their click listener and carry propName as their tag;
        // their ids tell them apart.
        output.setOnClickListener(uiController);

        // When controls are hidden, the button is still added but GONE and is given no size of its
        // own.
        if (controlsHidden) {
            output.setVisibility(View.GONE);
        } else {
            output.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = output.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = imageWidth;
                layoutParams.height = imageHeight;
            } else {
                layoutParams = new ConstraintLayout.LayoutParams(imageWidth, imageHeight);
            }

            output.setLayoutParams(layoutParams);
        }

        // Runs after setBackground so the tinted image becomes the lower layer under the
        // selectable background.
        applySelectableBackground(output);
        buttonBar.addView(output);
        return output;
    }

    /**
     * Builds the bar once, then creates or reuses the play and delete buttons inside it.
     */
    public final void createButtons() {
        final Context context = getContext();
        // The bar fills the layout horizontally with END gravity, so the buttons sit at the
        // trailing edge.
        if (this.buttonBar == null) {
            this.buttonBar = new LinearLayout(context);
            this.buttonBar.setOrientation(LinearLayout.HORIZONTAL);
            this.buttonBar.setId(ViewIds.buttonBar);
            this.buttonBar.setGravity(Gravity.END);
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                ViewGroup.LayoutParams.MATCH_PARENT);
            buttonBar.setLayoutParams(layoutParams);
            this.addView(buttonBar);
        }

        // Button size comes from img-width and img-height, defaulting to 48, and is converted
        // through Utils.dpToPxCtx before use.
        final int imgWidth = XoneBaseActivity.getIntProperty(dataObject, propName, "img-width", 48);
        final int imgHeight = XoneBaseActivity.getIntProperty(dataObject, propName, "img-height", 48);

        final int imgWidthDp = (int) Utils.dpToPxCtx(context, imgWidth);
        final int imgHeightDp = (int) Utils.dpToPxCtx(context, imgHeight);

        // The play button is added first, so it comes before the delete button in the row.
        playButton = createButton(imgWidthDp, imgHeightDp, ViewIds.videoButton, Drawables.playIcon);
        deleteButton =  createButton(imgWidthDp, imgHeightDp, ViewIds.clearValueButton, Drawables.deleteIcon);
    }

    /**
     * First-time setup. It stores the host, data object and sizing arguments, takes propName from
     * the page field, runs setupView, and only then marks the view created.
     */
    @Override
    public void createView(final Context context,
                           final AppContext appContext,
                           final WebViewHost uiController,
                           final IXoneObject dataObject,
                           final PageSource viewProperties,
                           final Boolean hidden,
                           final Boolean isRefresh,
                           final Boolean isCalledFromAppStorage,
                           final Boolean controlsHidden,
                           final PropertyNamed cssItem,
                           final int defaultWidth,
                           final int defaultHeight,
                           final int widthMargin,
                           final int heightMargin,
                           final int playerMode,
                           final List htmlFields,
                           final int widthOffset,
                           final int heightOffset) {

        this.uiController = uiController;
        this.dataObject = dataObject;
        this.viewProperties = viewProperties;
        this.controlsHidden = controlsHidden;
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;
        this.widthMargin = widthMargin;
        this.heightMargin = heightMargin;
        this.playerMode = playerMode;
        this.widthOffset = widthOffset;
        this.heightOffset = heightOffset;
        propName = viewProperties.getField().getName();
        setupView();
        created = true;
    }

    /**
     * Resolves the image path for the app's version and language, localises it with the online
     * state, and loads it as an icon at the given size.
     */
    public final Drawable loadImageDrawable(final String imagePath, final int width, final int height) {
        final AppContext appContext = getApp();
        final Context context = (Context) appContext;
        final String path = Utils.resolveFilePath(context,
                                     appContext.getVersionName(),
                                     appContext.getLanguage(),
                                     imagePath,
                                     false, 2);
        final String localizedPath = LocalizationUtils.localizeFilePath(context, path, appContext.isOnline());

        return appContext.loadIcon(context, localizedPath, 0, width, height);
    }

    /**
     * Posts the activity's enterPipMode to the UI thread and returns true immediately, before that
     * call has run.
     */
    @ScriptAllowed
    public boolean enterPipMode() {
        final XoneBaseActivity activity = getBaseActivity();

        post(activity::enterPipMode);

        return true;
    }

    /**
     * Picks the custom image for the play or delete id, falling back to the bundled resource when
     * loading returns null; any other id gets null.
     */
    public final Drawable getButtonDrawable(final int id, final int defaultImageResourceId, final int width, final int height) {
        if (id == ViewIds.videoButton) {
            final Drawable videoDrawable = loadImageDrawable(videoImage, width, height);
            if (videoDrawable == null) return ResourcesCompat.getDrawable(this.getResources(), defaultImageResourceId, null);

            return videoDrawable;
        } else if (id == ViewIds.clearValueButton) {
            final Drawable deleteDrawable = loadImageDrawable(deleteImage, width, height);
            if (deleteDrawable == null) return ResourcesCompat.getDrawable(this.getResources(), defaultImageResourceId, null);

            return deleteDrawable;
        }

        return null;
    }

    /**
     * Returns the context directly when it is an XoneBaseActivity. Otherwise it unwraps
     * ContextWrapper layers until it reaches an Activity or a context that is not a wrapper.
     */
    public <T extends ActivityHost2> T getActivity() {
        Context context = getContext();

        if (context instanceof XoneBaseActivity) {
            return (T) context;
        } else {
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        return (T) context;
    }

    /**
     * Cast of the application context; throws ClassCastException if the application isn't an
     * AppContext.
     */
    public AppContext getApp() {
        return (AppContext) getAppContext();
    }

    public XoneBaseActivity getBaseActivity() {
        return (XoneBaseActivity) getContext();
    }

    /**
     * No CSS item is kept, so this is always null.
     */
    @Override
    public PropertyNamed getCssItem() {
        return null;
    }

    /**
     * Returns 0 when no VideoView child exists. Otherwise it reads the player synchronously on the
     * calling thread, unlike the posted control methods.
     */
    @ScriptAllowed
    public int getCurrentPosition() {
        final VideoView videoView = getVideoView();
        if (videoView == null) return 0;

        return videoView.getCurrentPosition();
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    /**
     * Returns 0 without a VideoView; otherwise it returns the player's own duration value.
     */
    @ScriptAllowed
    public int getDuration() {
        final VideoView videoView = getVideoView();
        if (videoView == null) return 0;

        return videoView.getDuration();
    }

    @Override
    public String getPropName() {
        return propName;
    }

    /**
     * Logs through the activity when one is found, otherwise prints the stack trace.
     */
    public void showError(Exception ex) {
        XoneBaseActivity oActivity = (XoneBaseActivity) getActivity();

        if (oActivity != null) {
            oActivity.logError(ex);
        } else {
            ex.printStackTrace();
        }
    }

    /**
     * Used by the posted path in applyBackground. It sizes the image from the view's current width
     * and height, and reports load failures through showError instead of throwing.
     */
    public final void applyBackgroundPath(final AppContext appContext, final String backgroundPath) {
        try {
            final Drawable drawable = appContext.loadStyledDrawable(backgroundPath,
                                                                   0,
                                                                   getWidth(),
                                                                   getHeight(),
                                                                   false);
            setBackground(drawable);
        } catch (Exception e) {
            showError(e);
        }
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    /**
     * Returns false without a VideoView as well as when playback is stopped.
     */
    @ScriptAllowed
    public boolean isPlaying() {
        final VideoView videoView = getVideoView();
        if (videoView == null) return false;

        return videoView.isPlaying();
    }

    /**
     * Returning true while disabled takes the whole gesture from the children, so the buttons and
     * the player receive no touches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!externalEnabled) return true;
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * The pause is posted to the UI thread, so this returns before playback actually pauses; it
     * does nothing without a VideoView.
     */
    @ScriptAllowed
    public void pause() {
        final VideoView videoView = getVideoView();
        if (videoView == null) return;

        post(videoView::pause);
    }

    /**
     * Posted like pause, and it does nothing without a VideoView.
     */
    @ScriptAllowed
    public void resume() {
        final VideoView videoView = getVideoView();
        if (videoView == null) return;

        post(videoView::resume);
    }

    /**
     * Checks the argument count against 1, converts the first argument with 0 as the fallback, and
     * posts seekTo. Exceptions inside the posted runnable are printed, not passed back to the
     * script.
     */
    @ScriptAllowed
    public void seek(Object... parameters) {
        Utils.checkArgumentCount("Seek", parameters, 1);

        final int pos = ValueConverter.toIntOr(parameters[0], 0);
        final VideoView videoView = getVideoView();
        if (videoView == null) return;

        post(() -> {
            try {
                videoView.seekTo(pos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Only stores the flag. onInterceptTouchEvent reads it on the next touch, and setup reads it
     * on the next createView or Refresh.
     */
    @Override
    public void setExternalEnabled(boolean externalEnabled) {
        this.externalEnabled = externalEnabled;
    }

    /**
     * Posted to the UI thread; without a VideoView nothing happens.
     */
    @ScriptAllowed
    public void start() {
        final VideoView videoView = getVideoView();
        if (videoView == null) return;

        post(videoView::start);
    }

    /**
     * Posts stopPlayback; like the other controls it is skipped when no VideoView exists.
     */
    @ScriptAllowed
    public void stop() {
        final VideoView videoView = getVideoView();
        if (videoView == null) return;

        post(videoView::stopPlayback);
    }

    /**
     * Posts suspend to the UI thread; like the other controls it is skipped without a VideoView.
     */
    @ScriptAllowed
    public void suspend() {
        final VideoView videoView = getVideoView();
        if (videoView == null) return;

        post(videoView::suspend);
    }
}
