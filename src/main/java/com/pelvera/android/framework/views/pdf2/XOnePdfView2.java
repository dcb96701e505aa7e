/*
 * Shows a PDF in a ViewPager2, with a floating page counter, and takes the PDF path from a bound
 * field of a data object. The first Refresh calls createView, which reads the width, height,
 * orientation and ignore-load-errors field properties, builds the pager and counter, sizes the
 * view and loads the file. Later Refresh calls and property-change notifications reload from the
 * field. loadFile hashes the file with SHA-1 and reopens the adapter only when the hash changes.
 * Tapping the counter opens a jump-to-page dialog, and script-callable methods load a path, step
 * pages, jump to a page and report the page count.
 */
package com.pelvera.android.framework.views.pdf2;

import app.core.AppContext;
import app.core.ErrorReporter;
import app.core.ObjectBinding;
import app.core.ObjectPropertyListener;
import app.core.PropertyNamed;
import app.core.WebViewHost;
import app.error.Throwables;
import app.image.ViewLayoutHelper;
import app.page.PageSource;
import app.style.FieldStyle;
import app.util.StringUtils;
import app.util.ValueConverter;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;

import pdf.view.PageChangeListenerAdapter;
import pdf.view.PdfPageAdapter;
import pdf.view.XOnePdfPageListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@ScriptAllowed
public class XOnePdfView2 extends LinearLayout implements IXoneView,
        IXoneViewInfo, ObjectPropertyListener, View.OnClickListener {
    public IXoneObject dataObject;
    public ObjectBinding xoneViewInfo;
    public String propName;
    /**
     * Set only at the end of a non-hidden createView; while it is false, every Refresh calls
     * createView again.
     */
    public boolean created;
    /**
     * Read from the "ignore-load-errors" field property, default false; only loadPdfFromField
     * consults it, not loadPdf.
     */
    public boolean ignoreLoadErrors;
    public int minWidth;
    public int minHeight;
    public int maxWidth;
    public int maxHeight;
    /**
     * Raw size strings from the field's "width" and "height" properties; applyLayoutSize treats
     * empty as "-2".
     */
    public String widthProp;
    public String heightProp;

    public PageSource objectInfo;
    /**
     * Refresh stores it only when it is a FieldStyle; createView never stores it.
     */
    public PropertyNamed cssItem;
    public int widthOffset;
    public int heightOffset;
    public ViewPager2 pager;
    public TextView paginationView;
    /**
     * SHA-1 of the last opened file; null until the first load, so the first existing file is
     * always opened.
     */
    public String loadedContent;

    /**
     * The pager is built here so scripts can query it early, but it joins the view tree only in
     * createView.
     */
    public XOnePdfView2(final Context context) {
        super(context);
        initPager();
    }

    public static void updatePaginationLabel(final XOnePdfView2 view, final int position) {
        view.updatePaginationText(position);
    }

    /**
     * Reads the raw string of the bound property; checked exceptions are rethrown unchecked.
     */
    private String getFieldValue() {
        try {
            return dataObject.GetRawStringField(propName);
        } catch (final Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Sends errors to the context when it is an ErrorReporter, otherwise prints the stack trace.
     */
    private void reportError(final Throwable throwable) {
        final Context context = getContext();

        if (context instanceof ErrorReporter) {
            final ErrorReporter reporter = (ErrorReporter) context;

            reporter.logError(throwable);
        } else {
            throwable.printStackTrace();
        }
    }

    /**
     * Orientation and the page-change callback are set later, in createView.
     */
    private void initPager() {
        final Context context = getContext();
        final PdfPageAdapter adapter = new PdfPageAdapter(context);

        pager = new ViewPager2(context);
        pager.setBackgroundColor(Color.WHITE);
        pager.setAdapter(adapter);
    }

    /**
     * Each size is parsed scaled against the screen dimension with the min and max limits, then
     * adjusted by its offset through Utils.scaleByPercent. Layout params are written only when
     * they exist and differ, so an unchanged size triggers no new layout.
     */
    private void applyLayoutSize() {
        final Context context = getContext();
        final xoneApp application = xoneApp.getInstance();
        final int width = Utils.parseSizeScaled(context, StringUtils.nonEmptyOr(widthProp, "-2"),
                application.getScreenWidth(), minWidth, maxWidth);
        final int height = Utils.parseSizeScaled(context, StringUtils.nonEmptyOr(heightProp, "-2"),
                application.getScreenHeight(), minHeight, maxHeight);
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();

        if (layoutParams != null) {
            final int newWidth = Utils.scaleByPercent(width, widthOffset);
            final int newHeight = Utils.scaleByPercent(height, heightOffset);

            if (layoutParams.width != newWidth || layoutParams.height != newHeight) {
                layoutParams.width = newWidth;
                layoutParams.height = newHeight;
                setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Stores the new object and limits and rebinds propName. The first time, it hands off to
     * createView. After that it only toggles visibility by the hidden rule and reloads; the size
     * is not recomputed.
     */
    @Override
    public void Refresh(final Context context,
                        final AppContext appContext, final WebViewHost webViewHost,
                        final IXoneObject dataObject, final PageSource objectInfo,
                        final Boolean animations, final PropertyNamed cssItem,
                        final int minWidth, final int minHeight,
                        final int maxWidth, final int maxHeight,
                        final int zIndex, final List cssFiles,
                        final int widthOffset, final int heightOffset) {
        final String dataBinding;

        this.dataObject = dataObject;
        this.objectInfo = objectInfo;

        if (cssItem instanceof FieldStyle) {
            this.cssItem = cssItem;
        }
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.widthOffset = widthOffset;
        this.heightOffset = heightOffset;

        dataBinding = objectInfo.getBinding().getName();
        propName = dataBinding;

        if (!created) {
            createView(getContext(), appContext, webViewHost, dataObject, objectInfo,
                    false, false, false, animations, cssItem,
                    minWidth, minHeight, maxWidth, maxHeight,
                    zIndex, cssFiles, widthOffset, heightOffset);
        } else {
            if (ViewLayoutHelper.isPropertyHidden(dataObject, objectInfo, dataBinding)) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
                loadPdfFromField();
            }
        }
    }

    @Override
    public void notifyPropertyChanged(final IXoneObject dataObject, final String propId) {
        // Reloads whatever property changed; loadFile's hash check skips reopening identical
        // content.
        loadPdfFromField();
    }

    @Override
    public void createView(final Context context,
                           final AppContext appContext, final WebViewHost webViewHost,
                           final IXoneObject dataObject, final PageSource objectInfo,
                           final Boolean value, final Boolean value1, final Boolean value2,
                           final Boolean animations, final PropertyNamed cssItem,
                           final int minWidth, final int minHeight,
                           final int maxWidth, final int maxHeight,
                           final int zIndex, final List cssFiles,
                           final int widthOffset, final int heightOffset) {
        this.dataObject = dataObject;
        this.objectInfo = objectInfo;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.widthOffset = widthOffset;
        this.heightOffset = heightOffset;
        propName = objectInfo.getBinding().getName();

        // A hidden field builds nothing and leaves created false, so a later Refresh retries the
        // whole build.
        if (ViewLayoutHelper.isPropertyHidden(dataObject, objectInfo, propName)) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            widthProp = fieldProperty("width");
            heightProp = fieldProperty("height");

            final ViewGroup group = new FrameLayout(context);
            final FrameLayout.LayoutParams params;
            final GradientDrawable drawable;
            final String orientation;
            final int orientationCode;

            pager.registerOnPageChangeCallback(new PageChangeListenerAdapter(new XOnePdfPageListener(this)));

            orientation = fieldProperty("orientation");
            ignoreLoadErrors = StringUtils.toBooleanOr(fieldProperty("ignore-load-errors"), false);
            // Only the exact value "vertical" gives vertical paging; null or any other text gives
            // horizontal.
            orientationCode = TextUtils.equals(orientation, "vertical") ? ViewPager2.ORIENTATION_VERTICAL :
                    ViewPager2.ORIENTATION_HORIZONTAL;

            pager.setOrientation(orientationCode);

            paginationView = new TextView(getContext());
            paginationView.setGravity(Gravity.CENTER);
            paginationView.setTextColor(Color.WHITE);
            // The counter is 100 px wide and wrap-content high, anchored bottom-right with 10 px
            // margins.
            params = new FrameLayout.LayoutParams(100, FrameLayout.LayoutParams.WRAP_CONTENT);
            paginationView.setOnClickListener(this);

            // The pager is added before the counter, so the FrameLayout draws the counter on top
            // of the pages.
            group.addView(pager);

            params.setMargins(0, 0, 10, 10);
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            paginationView.setLayoutParams(params);
            group.addView(paginationView);

            addView(group);

            // A translucent black gradient with rounded corners keeps the white counter text
            // readable over any page.
            drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x70000000, 0x60000000});
            drawable.setCornerRadius(10f);
            paginationView.setBackground(drawable);

            // Sizing runs before loading. created is set last, so an exception from loading leaves
            // it false and the next Refresh runs createView again.
            applyLayoutSize();

            loadPdfFromField();

            created = true;
        }
    }

    /**
     * Needs dataObject and propName already set; checked exceptions are rethrown unchecked.
     */
    public final String fieldProperty(final String name) {
        try {
            return dataObject.FieldPropertyValue(propName, name);
        } catch (final Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    @Override
    public PropertyNamed getCssItem() {
        return cssItem;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    /**
     * Returns 0 when the pager has no adapter.
     */
    @ScriptAllowed
    @Keep
    public int getPageCount() {
        final PdfPageAdapter adapter = (PdfPageAdapter) pager.getAdapter();

        return adapter == null ? 0 : adapter.getItemCount();
    }

    public TextView getPaginationTextView() {
        return paginationView;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    /**
     * Built once, on first call, from the propName and dataObject current at that moment; later
     * rebinding does not rebuild it.
     */
    @Override
    public ObjectBinding getXoneViewInfo() {
        if (xoneViewInfo == null) {
            xoneViewInfo = new ObjectBinding("prop", propName, dataObject);
        }

        return xoneViewInfo;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    /**
     * An empty or null field value leaves the current document in place. The path is resolved with
     * the app's version name and language; failures propagate unless ignoreLoadErrors is set.
     */
    public final void loadPdfFromField() {
        final String pdfPath = getFieldValue();

        if (!TextUtils.isEmpty(pdfPath)) {
            final AppContext appContext = (AppContext) getContext().getApplicationContext();
            final String versionName = appContext.getVersionName();
            final String language = appContext.getLanguage();
            final File pdfFile;

            try {
                pdfFile = Utils.getFileFromPathFlagged(versionName, language, pdfPath, false);
                loadFile(pdfFile);
            } catch (final Exception ex) {
                if (!ignoreLoadErrors) {
                    throw Throwables.propagate(ex);
                }
            }
        }
    }

    /**
     * A null, missing or non-regular file is ignored without error. Each call hashes the whole
     * file before deciding whether to reopen it.
     */
    public final void loadFile(final File pdfFile) {
        if (pdfFile != null && pdfFile.exists() && pdfFile.isFile()) {
            final String sha1Content = Utils.sha1OfFile(pdfFile);

            if (!TextUtils.equals(loadedContent, sha1Content)) {
                final PdfPageAdapter pageAdapter;

                loadedContent = sha1Content;
                pageAdapter = (PdfPageAdapter) pager.getAdapter();

                if (pageAdapter != null) {
                    pageAdapter.open(pdfFile);
                    // The pager stays on its page for a new document: the counter shows the new total
                    if (paginationView != null) post(() -> updatePaginationText(pager.getCurrentItem()));
                }
            }
        }
    }

    /**
     * Position is zero-based, so position 0 of a 12-page document shows "1/12". Needs
     * paginationView, which exists only after createView.
     */
    public final void updatePaginationText(final int position) {
        final int total = getPageCount();

        getPaginationTextView().setText(position + 1 + "/" + total);
    }

    @ScriptAllowed
    @Keep
    public void loadPdf(final Object... args) {
        Utils.checkArgsPresent("LoadPdf", args);
        Utils.checkArgCount("LoadPdf", args, 1);

        final String path = StringUtils.toStringOr(args[0], null);

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("LoadPdf" + "(): Empty PDF path argument");
        } else {
            final AppContext appContext = (AppContext) getContext().getApplicationContext();
            final File pdfFile;

            pdfFile = Utils.getFileFromPathFlagged(appContext.getVersionName(), appContext.getLanguage(), path, false);
            loadFile(pdfFile);
        }
    }

    /**
     * Jumps without animation by scrolling the RecyclerView directly; the page is zero-based.
     */
    public final void scrollToPage(final int page) {
        // The pager's first child is its internal RecyclerView
        final RecyclerView recycler = (RecyclerView) pager.getChildAt(0);

        recycler.scrollToPosition(page);
    }

    @ScriptAllowed
    @Keep
    public boolean nextPage() {
        final ViewPager2 pager = this.pager;
        final int currentPage;

        if (pager == null) {
            return false;
        } else {
            currentPage = pager.getCurrentItem();
            this.pager.setCurrentItem(currentPage + 1);
        }

        return true;
    }

    /**
     * Only the counter opens the dialog, and errors while building it are reported instead of
     * thrown.
     */
    @Override
    public void onClick(final View v) {
        try {
            if (v == paginationView) {
                showGotoDialog();
            }
        } catch (final Exception ex) {
            reportError(ex);
        }
    }

    /**
     * In input mode the typed number is one-based: "3" with 10 pages becomes index 2. Out-of-range
     * values throw, and non-numeric text makes parseInt throw. Spinner positions are already
     * zero-based because the labels start at page 1. These exceptions are raised from the dialog
     * button, outside onClick's error reporting.
     */
    public final void onGotoPageSelected(final boolean input,
                                         final Spinner spinner,
                                         final EditText editText,
                                         final DialogInterface dialogInterface,
                                         final int option) {
        if (!input) {
            setPage(spinner.getSelectedItemPosition());
        } else {
            final String text = editText.getText().toString();
            final int index = Integer.parseInt(text) - 1;
            final int max = getPageCount();

            if (index < 0 || index >= max) {
                throw new UnsupportedOperationException("No se encuentra en el rango 0- " + max);
            }

            setPage(index);
        }
    }

    @ScriptAllowed
    @Keep
    public boolean previousPage() {
        final ViewPager2 pager = this.pager;
        final int currentPage;

        if (pager == null) {
            return false;
        } else {
            currentPage = pager.getCurrentItem();
            this.pager.setCurrentItem(currentPage - 1);
        }

        return true;
    }

    @Override
    public void setExternalEnabled(final boolean value) {

    }

    /**
     * Both widgets are always created, but only the one matching "pdf-goto-page" is shown. The
     * callback receives both and reads the one that matches the mode.
     */
    public void showGotoDialog() {
        final Context context = getContext();
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle("Saltar...");

        final Spinner spinner = new Spinner(context);
        final EditText editText = new EditText(context);
        final String option = dataObject.FieldPropertyValue(propName, "pdf-goto-page");
        final boolean input = TextUtils.equals(option, "input");

        if (input) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);

            dialog.setView(editText);
        } else {
            final LinearLayout layout = new LinearLayout(context);
            final int numberOfPages = getPageCount();
            final List<String> pages = new ArrayList<>();

            // One spinner entry per page, counted when the dialog opens.
            for (int i = 0; i < numberOfPages; i++) {
                pages.add("Página " + (i + 1));
            }

            spinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, pages));
            layout.setGravity(Gravity.CENTER);
            layout.addView(spinner);

            dialog.setView(layout);
        }

        dialog.setPositiveButton("Saltar", (dialog_, option_) -> onGotoPageSelected(input, spinner, editText,
                dialog_, option_));
        dialog.setNegativeButton("Cancelar", (dialog_, id) -> dialog_.cancel());

        dialog.show();
    }

    @ScriptAllowed
    @Keep
    public void setPage(final Object... args) {
        Utils.checkArgsPresent("SetPage", args);
        Utils.checkArgCount("SetPage", args, 1);

        final int page = ValueConverter.toInt(args[0]);

        post(() -> scrollToPage(page));
    }
}
