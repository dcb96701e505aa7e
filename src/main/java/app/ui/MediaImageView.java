package app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import app.resources.ThemeUtils;

/**
 * Composite view that holds both a ProgressBar and an ImageView,
 * showing one or the other depending on loading state.
 *
 * <p>
 * Layout structure (horizontal LinearLayout):
 * <pre>
 *   MediaImageView (LinearLayout HORIZONTAL, CENTER gravity)
 *     ├── ProgressBar  (indeterminate, hidden by default)
 *     └── ImageView    (hidden by default)
 * </pre>
 * Callers invoke {@link #showImageView()} to reveal the ImageView,
 * which returns the ImageView for drawable assignment.
 */
public final class MediaImageView extends LinearLayout
{

    public ImageView imageView;
    public ProgressBar progressBar;

    /**
     * Constructs the MediaImageView and initializes sub-views.
     *
     * @param context Context for view creation.
     */
    public MediaImageView(Context context)
    {
        super(context);
        setupViews();
    }



    /**
     * Sets the size of the image and progress bar (width/height).
     *
     * @param width     Width string.
     * @param height    Height string.
     * @param maxWidth  Maximum allowed width in pixels.
     * @param maxHeigth Maximum allowed height in pixels.
     */
    public void setImageSize(String width, String height,int maxWidth,int maxHeigth)
    {
        xoneApp app= xoneApp.getInstance();
        Context context = app;
        int viewWidth=app.getViewWidth();
        int viewHeight=app.getViewHeight();
        int imgWidth = Utils.parseSizeWithDefault(context,width,viewWidth,0,maxWidth,LayoutParams.WRAP_CONTENT);
        int imgHeight = Utils.parseSizeWithDefault(context,height,viewHeight,0,maxHeigth,LayoutParams.WRAP_CONTENT);

        // The spinner and the image get the same size, so switching between them keeps the cell's
        // size. The params exist because setupViews added both children with params.
        ViewGroup.LayoutParams pLp = progressBar.getLayoutParams();
        pLp.width   = imgWidth;
        pLp.height  = imgHeight;
        progressBar.setLayoutParams(pLp);

        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width   = imgWidth;
        lp.height  = imgHeight;
        imageView.setLayoutParams(lp);
    }



    /**
     * Hides the ImageView. If not on the main thread, posts the change to the UI thread.
     */
    public void hideImage() {
        // Safe to call from any thread; off the main thread the change is posted and happens
        // later.
        if (imageView == null) return;

        if (Utils.isMainThread()) hideImageNow();
        else post(this::hideImageNow);
    }

    /**
     * Hides the ProgressBar. If not on the main thread, posts the change to the UI thread.
     */
    public void hideProgress() {
        if (progressBar == null) return;

        if (Utils.isMainThread()) hideProgressNow();
        else post(this::hideProgressNow);
    }


    /**
     * Returns the inner ImageView for direct access.
     *
     * @return The ImageView, or null before {@link #setupViews()} is called.
     */
    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Creates and attaches the ProgressBar and ImageView as child views.
     * The layout params are set to horizontal, center-aligned LinearLayout.
     */
    public final void setupViews() {
        // Every instance gets the same id.
        setId(ViewIds.mediaImage);

        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The progress bar uses a themed context so the spinner follows the app theme.
        progressBar = new ProgressBar(ThemeUtils.createThemedContext(getContext()));
        // Both children start GONE; callers must show the spinner or the image. Call this once, as
        // each call adds two more children.
        progressBar.setVisibility(GONE);
        progressBar.setIndeterminate(true);
        addView(progressBar, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        imageView = new ImageView(getContext());
        imageView.setVisibility(GONE);
        addView(imageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public final void hideImageNow() {
        if (imageView != null) imageView.setVisibility(GONE);
    }

    public final void hideProgressNow() {
        if (progressBar != null) progressBar.setVisibility(GONE);
    }

    public final void showImageNow() {
        if (imageView != null) imageView.setVisibility(VISIBLE);
    }

    public final void showProgressNow() {
        if (progressBar != null) progressBar.setVisibility(VISIBLE);
    }

    /**
     * Shows the ImageView and returns it for drawable assignment.
     * If already on the main thread, executes immediately; otherwise posts to the UI thread.
     *
     * @return The ImageView, or null if called before {@link #setupViews()}.
     */
    public @Nullable ImageView showImageView()
    {
        // The view is returned at once even when showing it is posted, so a drawable may be set
        // before it becomes visible.
        if (imageView == null) return null;

        if (Utils.isMainThread())
        {
            showImageNow(); return imageView;
        } else
        {
            post(this::showImageNow);
            return imageView;
        }
    }

    /**
     * Shows the ProgressBar (indicating loading in progress).
     * If not on the main thread, posts the change to the UI thread.
     * No-op if progressBar is null.
     */
    public void showProgress() {
        if (progressBar == null) return;

        if (Utils.isMainThread()) showProgressNow();
        else post(this::showProgressNow);
    }

}
