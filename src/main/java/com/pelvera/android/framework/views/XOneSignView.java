/*
 * Shows a signature image stored in one property as the background of a frame, with sign and
 * delete buttons overlaid at the top end. createView resets created and stores the inputs, then
 * applyProperties reads the options, sizes the layout, starts an async ViewImageLoadTask, builds
 * the buttons once and sets visibility. The buttons show while the field is empty; otherwise they
 * stay hidden and a touch fades them in for two seconds. setImage and clearImage write the
 * property and post a reload, and noPictureFlag is shared with button creation.
 */
package com.pelvera.android.framework.views;

import app.task2.ViewImageLoadTask;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.task3.TaskExecutors;

import app.util.StringUtils;

import app.image.ViewLayoutHelper;

import app.anim.AnimationHelper;

import app.core.WebViewHost;
import app.core.ErrorReporter;
import app.core.AppContext;
import app.core.PropertyNamed;

import app.page.PageSource;

import java.io.File;
import java.util.List;

@ScriptAllowed
public final class XOneSignView extends FrameLayout implements IXoneView {
    public WebViewHost viewHost;
    public IXoneObject dataObject;
    public String propName;
    public PageSource pageSource;
    /**
     * Starts from createView's noPicture argument and can only be switched on in applyProperties;
     * it is handed to both buttons.
     */
    public boolean noPictureFlag;
    public int parentWidth;
    public int parentHeight;
    public int maxWidth;
    public int maxHeight;
    /**
     * Background colour applied when applyDrawable receives null.
     */
    public String bgColor;
    public int minWidth;
    public int minHeight;
    public boolean abortOnError;
    public boolean hideNoPicture;
    public ViewGroup signContainer;
    public boolean created;
    /**
     * Read only in applyProperties, so a change through setExternalEnabled takes effect at the
     * next createView or Refresh.
     */
    public boolean externalEnabled = true;

    public XOneSignView(Context context) {
        super(context);
    }

    @Override
    public PropertyNamed getCssItem() {
        return null;
    }

    /**
     * Layout params are used without a null check, so the view must already have them when this
     * runs.
     */
    private void applyProperties() {
        String prop_path;

        final boolean hidden = ViewLayoutHelper.isPropertyHidden(this.dataObject, this.pageSource, this.propName);

        // The flag only ever turns on. For example, noPicture false with externalEnabled false
        // gives true, and the lock check is then skipped.
        if (!this.noPictureFlag) {
            this.noPictureFlag = !this.externalEnabled;
        }
        if (!this.noPictureFlag) {
            this.noPictureFlag = ViewLayoutHelper.isPropertyLocked(this.dataObject, this.pageSource, this.propName);
        }

        ViewLayoutHelper.applyMargins(this, this.dataObject, this.propName, this.maxWidth, this.maxHeight, this.minWidth, this.minHeight, this.parentWidth, this.parentHeight);

        String cssWidth = this.dataObject.FieldPropertyValue(this.propName, "width");
        String cssHeight = this.dataObject.FieldPropertyValue(this.propName, "height");

        int computedWidth = Utils.parseSizeScaled(this.getContext(), cssWidth, xoneApp.getInstance().getVersionCode(), this.maxWidth, this.minWidth);
        int computedHeight = Utils.parseSizeScaled(this.getContext(), cssHeight, xoneApp.getInstance().getStackSize(), this.maxHeight, this.minHeight);

        String tmpAbortOnError = this.dataObject.FieldPropertyValue(this.propName, "abort-on-error");
        this.abortOnError = StringUtils.parseBoolean(tmpAbortOnError, false);

        String tmpHideNoPicture = this.dataObject.FieldPropertyValue(this.propName, "hide-no-picture");
        this.hideNoPicture = StringUtils.parseBoolean(tmpHideNoPicture, false);

        this.bgColor = this.dataObject.FieldPropertyValue(this.propName, "bgcolor");

        ViewGroup.LayoutParams imgViewLay = this.getLayoutParams();

        // Same sizing rule as the zoom view: negative means WRAP_CONTENT, otherwise the value is
        // scaled against the parent size.
        if (computedWidth >= 0) {
            imgViewLay.width = Utils.scaleByPercent(computedWidth, this.parentWidth);
        } else {
            imgViewLay.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (computedHeight >= 0) {
            imgViewLay.height = Utils.scaleByPercent(computedHeight, this.parentHeight);
        } else {
            imgViewLay.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        this.setLayoutParams(imgViewLay);
        this.setTag(this.propName);

        // Starts the background load before the buttons exist.
        this.runLoadTask();

        this.createSignViews();

        // Show the sign/delete buttons only while there is no signature yet
        prop_path = this.dataObject.GetRawStringField(this.propName);
        if (TextUtils.isEmpty(prop_path)) {
            this.signContainer.setVisibility(VISIBLE);
        } else {
            this.signContainer.setVisibility(GONE);
        }

        // Replaced on every rebuild, so listeners do not stack.
        this.setOnTouchListener((view, motionEvent) -> this.onSignTouch(view, motionEvent));

        if (hidden) {
            this.setVisibility(GONE);
            this.setBackground(null);
        } else {
            this.setVisibility(VISIBLE);
        }
        // Set last, so isCreated stays false if anything above throws.
        this.created = true;
    }

    /**
     * Posted from clearImage so the task starts on the UI thread; errors are logged instead of
     * thrown.
     */
    private void reloadOnUi() {
        try {
            this.runLoadTask();
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    /**
     * @noinspection rawtypes
     */
    @Override
    public void Refresh(Context context, AppContext appContext, WebViewHost webViewHost, IXoneObject ixo, PageSource pageSource, Boolean runningXOnePkg, PropertyNamed cssItem, int baseX, int baseY, int maxWidth, int maxHeight, int sampleSize, List xOneHelp, int parentWidth, int parentHeight) {
        // Unlike the zoom view, every Refresh rebuilds fully, which resets noPictureFlag.
        this.createView(context, appContext, webViewHost, ixo, pageSource, false, false, false, runningXOnePkg, cssItem, baseX, baseY, maxWidth, maxHeight, sampleSize, xOneHelp, parentWidth, parentHeight);
    }

    /**
     * Does nothing without a data object. Only the image reloads; the button container keeps its
     * current visibility.
     */
    @ScriptAllowed
    public void clearImage() {
        if (this.dataObject == null) {
            return;
        }
        this.dataObject.SetPropertyValue(this.propName, null);
        this.post(this::reloadOnUi);
    }

    /**
     * Refresh's baseX/baseY arrive here as maxWidth/maxHeight, and its maxWidth/maxHeight as
     * minWidth/minHeight. propName always comes from the page source's property.
     */
    @Override
    public void createView(Context context, AppContext appContext, WebViewHost webViewHost, IXoneObject ixo, PageSource pageSource, Boolean designMode, Boolean runningXOnePkg, Boolean pluginMode, Boolean noPicture, PropertyNamed cssItem, int maxWidth, int maxHeight, int minWidth, int minHeight, int sampleSize, List xOneHelp, int parentWidth, int parentHeight) {
        this.created = false;
        this.viewHost = webViewHost;
        this.dataObject = ixo;
        this.pageSource = pageSource;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.propName = pageSource.getProperty().getName();
        this.noPictureFlag = noPicture;
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;

        this.applyProperties();
    }

    /**
     * Reuses a container already found by id, so buttons are built only on the first creation and
     * keep the noPictureFlag from that time.
     */
    public final void createSignViews() {
        this.signContainer = (ViewGroup) findViewById(ViewIds.signButtonsContainer);
        if (null != this.signContainer) {
            return;
        }
        this.signContainer = new LinearLayout(this.getContext());
        this.signContainer.setId(ViewIds.signButtonsContainer);
        android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.TOP | Gravity.END;

        // 5dp converted to pixels and truncated toward zero.
        int dp5 = ((int) Utils.dpToPxCtx(this.getContext(), 5f));
        params.setMargins(dp5, dp5, dp5, dp5);
        this.addView(this.signContainer, params);

        ViewLayoutHelper.createButton(this.signContainer, this.getContext(), this.dataObject, this.viewHost,
                this.propName, ViewIds.signButton, Drawables.signIcon,
                "img-width", "img-height",
                "img-sign",
                this.noPictureFlag, this.maxWidth, this.maxHeight, this.minWidth, this.minHeight);

        ViewLayoutHelper.createButton(this.signContainer, this.getContext(), this.dataObject, this.viewHost,
                this.propName, ViewIds.clearValueButton, Drawables.deleteIcon,
                "img-width", "img-height",
                "img-delete",
                this.noPictureFlag, this.maxWidth, this.maxHeight, this.minWidth, this.minHeight);
    }

    /**
     * Checks the type first, so a Context that is not an ErrorReporter falls back to printing the
     * stack trace.
     */
    public void handleError(final Throwable e) {
        Context context = this.getContext();

        if (context instanceof ErrorReporter) {
            ((ErrorReporter) context).logError(e);
        } else {
            e.printStackTrace();
        }
    }

    @Override
    public IXoneObject getDataObject() {
        return this.dataObject;
    }

    @Override
    public String getPropName() {
        return this.propName;
    }

    /**
     * Acts only while the container is hidden: it fades the container in over 300 ms and schedules
     * fadeOutSign after 2000 ms. Without a host UI handler, the container stays visible. Returns
     * false so the touch is not consumed.
     */
    public final boolean onSignTouch(View v, MotionEvent event) {
        if (GONE != this.signContainer.getVisibility()) {
            return false;
        }
        this.signContainer.setAnimation(AnimationHelper.createAnimation(this.getContext(), "##ALPHA_IN##", 300));
        this.signContainer.setVisibility(VISIBLE);
        if (null != this.viewHost) {
            if (null != this.viewHost.getUiHandler()) {
                this.viewHost.getUiHandler().postDelayed(this::fadeOutSign, 2000);
            }
        }
        return false;
    }

    /**
     * Fades the container out over 1000 ms and hides it.
     */
    public final void fadeOutSign() {
        this.signContainer.setAnimation(AnimationHelper.createAnimation(this.getContext(), "##ALPHA_OUT##", 1000));
        this.signContainer.setVisibility(GONE);
    }

    /**
     * Reads the name from the page source instead of propName; createView sets both from the same
     * property.
     */
    public void runLoadTask() {
        String propertyName = this.pageSource.getProperty().getName();
        new ViewImageLoadTask(this.dataObject, this, propertyName, null, this.hideNoPicture, false, false, this.abortOnError, "cache/media")
                .runExecutor(TaskExecutors.getBackgroundViewLoaderExecutor());
    }

    @Override
    public boolean isCreated() {
        return this.created;
    }

    /**
     * Posted from setImage; errors are logged instead of thrown.
     */
    public final void reloadSafely() {
        try {
            this.runLoadTask();
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
        this.externalEnabled = enabled;
    }

    /**
     * A null drawable leaves the current background in place unless a bgcolor is set.
     */
    public void applyDrawable(Drawable drawable) {
        if (null == drawable) {
            this.applyBackgroundColor();
        } else {
            this.setBackground(drawable);
        }
    }

    /**
     * An unparsable colour falls back to 0, which is fully transparent.
     */
    public final void applyBackgroundColor() {
        if (TextUtils.isEmpty(this.bgColor)) {
            return;
        }
        this.setBackgroundColor(StringUtils.parseColor(this.bgColor, 0));
    }

    /**
     * Takes exactly one argument. The file path is resolved before the data-object check and
     * stored without checking that the file exists; the reload is then posted to the UI thread.
     */
    @ScriptAllowed
    public void setImage(final Object... args) {
        Utils.checkArgsPresent("SetImage", args);
        Utils.checkArgCount("SetImage", args, 1);

        String val = StringUtils.toStringOrDefault(args[0],"");
        xoneApp app = xoneApp.getInstance();

        File file = Utils.getFileFromPathFlagged(app.getVersionName(), app.getLanguage(), val,false);
        if (null == this.dataObject) {
            return;
        }
        this.dataObject.SetPropertyValue(this.propName, file.getAbsolutePath());
        this.post(this::reloadSafely);
    }
}
