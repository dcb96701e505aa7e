/*
 * A horizontal row that shows a data object's field as an attachment: an optional embedded label,
 * an underlined file-name text and attach and delete buttons. The host calls createView or
 * Refresh; both copy their arguments into the public fields, and Refresh builds the view through
 * createView the first time and afterwards only updates it through updateView. Disabled state
 * combines the caller's flag, the external enable flag and the field's lock property. Text changes
 * come from property notifications or script calls and are applied at once on the main thread or
 * posted to the text view otherwise.
 */
package com.pelvera.android.framework.views;

import app.style.FieldStyle;
import app.style.ViewStyler;
import app.ui.DataTextView;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.core.AppContext;
import app.core.ObjectPropertyListener;
import app.core.ScriptObject;
import app.core.PropertyNamed;
import app.core.WebViewHost;
import app.error.Throwables;
import app.image.ViewLayoutHelper;
import app.util.StringUtils;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.page.PageSource;

import java.lang.ref.WeakReference;
import java.util.List;

@ScriptAllowed
public final class XOneAttachment extends LinearLayout implements IXoneView, ObjectPropertyListener
{
    /**
     * Margins passed by the host; they feed size parsing, button creation and padding and are not
     * applied to this view directly.
     */
    public int leftMargin;
    public int topMargin;
    public int rightMargin;
    public int bottomMargin;
    public int innerPadding;
    public List itemList;
    /**
     * Percentages passed to Utils.scaleByPercent when the final layout width and height are set.
     */
    public int widthValue;
    public int heightValue;

    public WebViewHost clickListener;
    public String propName;
    public PropertyNamed cssItem;

    public boolean disabled;
    public IXoneObject dataObject;
    public PageSource viewContext;

    public TextView textView;
    public ImageButton attachButton;
    public ImageButton deleteButton;

    /**
     * Set only after setUpView returns, so a throw during setup leaves it false and the next
     * Refresh builds the view again.
     */
    public boolean created;

    public DataTextView embeddedView;
    /**
     * Read whenever the disabled state is worked out, so a change takes effect at the next
     * createView or Refresh.
     */
    public boolean externalEnabled = true;

    public XOneAttachment(Context context)
    {
        super(context);
    }

    /**
     * Needs dataObject and viewContext already stored, which createView does before calling it.
     */
    private void setUpView()
    {
        final xoneApp app = xoneApp.getInstance();

        // The external flag keeps the value last given to setExternalEnabled; it starts true.

        propName = viewContext.getFieldNode()
                              .getName();
        // The field name is the tag, so the view can be found by the property it shows.
        setTag(propName);

        String labelWidth = dataObject.FieldPropertyValue(propName, "labelwidth");
        // A label width of zero or below means no embedded label; a positive value creates or
        // shows one.
        int nLabelWidth = Utils.decodeInt(labelWidth, 10);
        boolean isFieldVisible = ViewLayoutHelper.isPropertyHidden(dataObject, viewContext, propName);
        // Disabled becomes true if any of the caller's flag, a false external flag or the field's
        // lock property holds; later checks run only while it is still false.
        if (!disabled)
            disabled = !externalEnabled;
        if(!disabled)
            disabled = ViewLayoutHelper.isPropertyLocked(dataObject, viewContext, propName);

        ViewLayoutHelper.applyMargins(this, dataObject, propName, leftMargin, topMargin, rightMargin, bottomMargin, widthValue, heightValue);

        // Script objects get no style handling. Otherwise a given style is evaluated against the
        // object, unless styles are reloading; with no style, or during a reload, a new FieldStyle
        // is built from the field node.
        if (!(dataObject instanceof ScriptObject))
        {
            if ((null != cssItem) && !(xoneApp.getInstance().isReloadingStyles()))
            {
                if (cssItem instanceof FieldStyle)
                    ViewStyler.applyEvaluatedAttributes(dataObject, (FieldStyle) cssItem, propName);
            }
            else
                cssItem = new FieldStyle(dataObject, viewContext.getFieldNode(), 1);
        }

        embeddedView = findViewById(ViewIds.embeddedLabel);

        // The label is looked up by id first so that setting the view up again reuses it rather
        // than adding a second one.
        if ((nLabelWidth > 0) && (null == embeddedView))
        {
            embeddedView = new DataTextView(getContext());
            embeddedView.setEmbedded(true);
            embeddedView.setId(ViewIds.embeddedLabel);
            LayoutParams params =
                new LayoutParams(LayoutParams.WRAP_CONTENT,
                                 LayoutParams.WRAP_CONTENT);

            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            addView(embeddedView, params);
            embeddedView.createView(getContext(), app, clickListener, dataObject, viewContext, false, false, false, disabled, cssItem, leftMargin, topMargin, rightMargin, bottomMargin, innerPadding, itemList, widthValue, heightValue);
            //noinspection ConstantConditions
            embeddedView.setTag(null);
        }
        else if (nLabelWidth > 0)
        {
            //noinspection ConstantConditions
            embeddedView.setVisibility(View.VISIBLE);
            //noinspection ConstantConditions
            embeddedView.Refresh(getContext(), app, clickListener, dataObject, viewContext, disabled, cssItem, leftMargin, topMargin, rightMargin, bottomMargin, innerPadding, itemList, widthValue, heightValue);
        }
        else if (null != embeddedView)
            embeddedView.setVisibility(GONE);

        // A blank width or height falls back to "-2", the value of
        // ViewGroup.LayoutParams.WRAP_CONTENT.
        String sTemp = dataObject.FieldPropertyValue(propName, "width");

        int nWidth =
            Utils.parseSizeScaled(getContext(),
                                        StringUtils.defaultIfBlank(sTemp, "-2"),
                                        app.getBaseWidth(),
                                        leftMargin, rightMargin);

        sTemp = dataObject.FieldPropertyValue(propName, "height");

        int nHeight =
            Utils.parseSizeScaled(getContext(),
                                        StringUtils.defaultIfBlank(sTemp, "-2"),
                                        app.getBaseHeight(),
                                        topMargin, bottomMargin);

        //noinspection UnnecessaryLocalVariable
        int resultHeight = nHeight;
        // The text view is made before the buttons so it comes first in the row and its text
        // decides whether the delete button shows.
        createTextView(dataObject, cssItem, disabled, resultHeight);

        attachButton = ViewLayoutHelper.createButton(this,
                                                     getContext(),
                                                     dataObject,
                                                     clickListener,
                                                     propName,
                                                     ViewIds.browseButton,
                                                     Drawables.attachIcon,
                                                     "img-att-width",
                                                     "img-att-height",
                                                     "img-att",
                                                     disabled,
                                                     leftMargin, topMargin, rightMargin, bottomMargin);

        deleteButton = ViewLayoutHelper.createButton(this,
                                                     getContext(),
                                                     dataObject,
                                                     clickListener,
                                                     propName,
                                                     ViewIds.clearImageButton,
                                                     Drawables.deleteIcon,
                                                     "img-width",
                                                     "img-height",
                                                     "img-delete",
                                                     disabled,
                                                     leftMargin, topMargin, rightMargin, bottomMargin);

        // With no file name there is nothing to delete, so the delete button starts hidden.
        if (textView.getText() == null || TextUtils.isEmpty(textView.getText().toString()))
        {
            deleteButton.setVisibility(View.GONE);
        }

        if (cssItem instanceof FieldStyle)
            applyCssItem((FieldStyle) cssItem);

        // The flag is true when the field is hidden, and the row is then removed from layout.
        if (isFieldVisible)
        {
            setVisibility(View.GONE);
        }
        else
        {
            setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = getLayoutParams();

            // Width and height are scaled by the host's percentages; existing layout params are
            // changed in place so the parent's params type is kept.
            if (null == params)
                params =
                    new LayoutParams(Utils.scaleByPercent(nWidth, widthValue),
                                     Utils.scaleByPercent(resultHeight, heightValue));
            else
            {
                params.width =
                    Utils.scaleByPercent(nWidth, widthValue);
                params.height = Utils.scaleByPercent(resultHeight, heightValue);
            }

            setLayoutParams(params);
        }
    }

    /**
     * Runs on every Refresh after creation. The text is set as the raw field value, without the
     * underline createTextView adds.
     */
    private void updateView()
    {
        if (null != textView)
        {
            //noinspection ConstantConditions
            textView.setText(dataObject.GetRawStringField(propName));
            updateLayoutParams(dataObject, leftMargin, topMargin, rightMargin, bottomMargin, widthValue, heightValue);
        }

        if (null != embeddedView)
            embeddedView.Refresh(getContext(), xoneApp.getInstance(), clickListener, dataObject, viewContext, disabled, cssItem, leftMargin, topMargin, rightMargin, bottomMargin, innerPadding, itemList, widthValue, heightValue);

        //noinspection UnnecessaryLocalVariable
        boolean isFieldVisible = ViewLayoutHelper.isPropertyHidden(dataObject, viewContext, propName);

        if (isFieldVisible)
            setVisibility(View.GONE);
        else
            setVisibility(View.VISIBLE);
        // Disabled is worked out again from the stored flag before the buttons are shown or hidden
        // to match it.
        updateDisabled(disabled);
        updateButtons();
    }

    /**
     * With no object the answer is false. With no owner collection the debug mode flag decides;
     * otherwise the collection's "scale-fontsize" property does, with debug mode as the default
     * for an empty or unreadable value.
     */
    private static boolean shouldScaleFont(IXoneObject dataObject)
    {
        if (null == dataObject)
            return false;

        AppContext applicationContext = dataObject.getOwnerApp()
                                                  .getAndroidApp();
        IXoneCollection dataCollection = dataObject.getOwnerCollection();

        if (null == dataCollection)
            return applicationContext.isDebugMode();

        String sValue = dataCollection.CollPropertyValue("scale-fontsize");

        return StringUtils.toBoolean(sValue, applicationContext.isDebugMode());
    }

    private void applyTextColor(int color)
    {
        textView.setTextColor(color);
    }

    /**
     * The attach button shows only when enabled; the delete button shows only when enabled and a
     * file name is present.
     */
    private void updateButtons()
    {
        if (null != attachButton)
        {
            if (disabled)
                attachButton.setVisibility(View.GONE);
            else
                attachButton.setVisibility(View.VISIBLE);
        }

        if (null == deleteButton)
            return;

        if (disabled)
            deleteButton.setVisibility(View.GONE);
        else
        {
            // textView is dereferenced here, so this relies on createTextView having run whenever
            // a delete button exists.
            if (textView.getText() == null || TextUtils.isEmpty(textView.getText().toString()))
            {
                deleteButton.setVisibility(View.GONE);
            }
            else
            {
                deleteButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void Refresh(Context viewContext,
                        AppContext appContext,
                        WebViewHost clicker,
                        IXoneObject dataObject,
                        PageSource fieldController,
                        Boolean disabled,
                        PropertyNamed cssItem,
                        int leftMargin,
                        int topMargin,
                        int rightMargin,
                        int bottomMargin,
                        int innerPadding,
                        List items,
                        int percentWidth,
                        int percentHeight)
    {
        this.clickListener = clicker;
        this.dataObject = dataObject;
        this.viewContext = fieldController;
        // Unlike createView, Refresh stores cssItem even when it is null.
        this.disabled = disabled;
        this.cssItem = cssItem;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;
        this.innerPadding = innerPadding;
        this.itemList = items;
        this.widthValue = percentWidth;
        this.heightValue = percentHeight;

        if (!isCreated())
            createView(getContext(),
                       appContext,
                       clicker, dataObject, fieldController,
                       false, false, false,
                       disabled, cssItem,
                       leftMargin, topMargin, rightMargin, bottomMargin,
                       innerPadding, items,
                       percentWidth, percentHeight);
        else
            updateView();
    }

    /**
     * The text view always shows propName, whichever field changed.
     */
    @Override
    public void notifyPropertyChanged(IXoneObject dataObject, String fieldName)
    {
        // Notifications that arrive before the view is built are dropped.
        if (textView == null) return;

        try
        {
            String text = dataObject.GetRawStringField(propName);

            if (Utils.isMainThread())
                textView.setText(text);
            else
            {
                // Off the main thread the update is posted, and the weak reference keeps a queued
                // update from holding on to the text view.
                final WeakReference<TextView> wrTextView = new WeakReference<>(textView);
                post(() -> Utils.setWeakText(wrTextView, text));
            }
        }
        catch(Exception e)
        {
            // Any failure while reading the field is rethrown as an unchecked exception.
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void createView(Context viewContext,
                           AppContext appContext,
                           WebViewHost clicker,
                           IXoneObject dataObject,
                           PageSource fieldController,
                           Boolean forForm,
                           Boolean toolBox,
                           Boolean forGroup,
                           Boolean disabled,
                           PropertyNamed cssItem,
                           int leftMargin,
                           int topMargin,
                           int rightMargin,
                           int bottomMargin,
                           int innerPadding,
                           List items,
                           int percentWidth,
                           int percentHeight)
    {

        this.clickListener = clicker;
        this.dataObject = dataObject;
        this.viewContext = fieldController;

        this.disabled = disabled;
        // A null style keeps the one stored before, so a later Refresh with null is what clears
        // it.
        if (null != cssItem)
            this.cssItem = cssItem;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;
        this.innerPadding = innerPadding;
        this.itemList = items;
        this.widthValue = percentWidth;
        this.heightValue = percentHeight;

        setUpView();
        created = true;
    }

    @Override
    public PropertyNamed getCssItem()
    {
        return cssItem;
    }

    @Override
    public IXoneObject getDataObject()
    {
        return dataObject;
    }

    @ScriptAllowed
    @Keep
    public String getInputType(Object... cxArgs)
    {
        // Returns "password" while the password transformation is active; otherwise the name that
        // ViewStyler gives the current input type.
        return textView.getTransformationMethod() instanceof PasswordTransformationMethod
               ? "password"
               : ViewStyler.inputTypeName(textView.getInputType());
    }

    @Override
    public String getPropName()
    {
        return propName;
    }

    public final void applyCssItem(FieldStyle cssItem)
    {
        String sBottomPadding = cssItem.bottomPadding;
        String sTopPadding = cssItem.topPadding;
        String sLeftPadding = cssItem.leftPadding;
        String sRightPadding = cssItem.rightPadding;

        // With all four paddings empty the text view keeps its current padding.
        if (TextUtils.isEmpty(sLeftPadding) && TextUtils.isEmpty(sTopPadding) && TextUtils.isEmpty(sRightPadding) && TextUtils.isEmpty(sBottomPadding))
            return;

        // Padding goes on the text view, not on the row.
        ViewLayoutHelper.applyPadding(xoneApp.getInstance(), getContext(), textView, sLeftPadding,
                                      sTopPadding,
                                      sRightPadding,
                                      sBottomPadding,
                                      leftMargin, topMargin, rightMargin, bottomMargin);
    }

    @Override
    public boolean isCreated()
    {
        return created;
    }

    public final void createTextView(IXoneObject dataObject, PropertyNamed cssItem, boolean disabled, int height)
    {
        // An empty value shows as empty text; any other value is underlined across its full
        // length.
        String text = dataObject.GetRawStringField(propName);

        // An existing text view with this id is reused and only its text is replaced; a new one is
        // created only when none is found.
        textView = findViewById(ViewIds.fileNameView);

        if (null != textView)
        {
            if (TextUtils.isEmpty(text))
                textView.setText("");
            else
            {
                SpannableString content = new SpannableString(text);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                textView.setText(content);
            }
        }
        else
        {
            textView = new TextView(getContext());
            textView.setPadding(0, 0, 0, 0); // there is a margin in the label by default
            textView.setId(ViewIds.fileNameView);

            // A height of zero or more fills the row's height; a negative one such as the default
            // -2 wraps the text. Weight 1 lets the text take the space the buttons leave.
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                              height >= 0
                                              ? ViewGroup.LayoutParams.MATCH_PARENT
                                              : ViewGroup.LayoutParams.WRAP_CONTENT);

            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            params.weight = 1;
            textView.setEnabled(!disabled);
            textView.setFocusableInTouchMode(true);
            addView(textView, params);

            if (TextUtils.isEmpty(text))
                textView.setText("");
            else
            {
                SpannableString content = new SpannableString(text);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                textView.setText(content);
            }
        }

        textView.setGravity(Gravity.START);

        if (cssItem instanceof FieldStyle)
            ViewStyler.applyFieldStyle(getContext(), this, textView, (FieldStyle) cssItem, !disabled, shouldScaleFont(this.dataObject), xoneApp.getInstance().getAppPath());

        textView.setOnClickListener(clickListener);
        textView.setFocusableInTouchMode(true);
    }

    public final void setHintText(String sText)
    {
        //noinspection ConstantConditions
        textView.setHint(sText);
    }

    public final void showPassword()
    {
        textView.setTransformationMethod(new PasswordTransformationMethod());
    }

    public final void hidePassword()
    {
        textView.setTransformationMethod(null);
    }

    /**
     * Applies the same three-way rule as setUpView, in the same order.
     */
    public final void updateDisabled(boolean disabled)
    {
       //noinspection ConstantConditions
       this.disabled = disabled;

        if (!this.disabled)
            this.disabled = !externalEnabled;
        if (!this.disabled)
            this.disabled = ViewLayoutHelper.isPropertyLocked(dataObject, viewContext, propName);
    }

    @Override
    public void setExternalEnabled(boolean isEnabled)
    {
        externalEnabled = isEnabled;
    }

    @ScriptAllowed
    @Keep
    public void setHint(Object... cxArgs)
    {
        Utils.checkArgCount("SetHint", cxArgs, 1);
        String str = StringUtils.getArgString(cxArgs, 0, "");

        // Posted to the text view's queue, so the hint appears on the UI thread after this call
        // returns.
        textView.post(() -> setHintText(str));
    }

    @ScriptAllowed
    @Keep
    public void setInputType(Object... cxArgs)
    {
        Utils.checkArgCount("SetInputType", cxArgs, 1);
        String str = StringUtils.getArgString(cxArgs, 0, "");

        // Only an EditText takes an input type; for any other view, or an empty name, the call
        // does nothing.
        if (!TextUtils.isEmpty(str) && (textView instanceof EditText))
        {
            final EditText editCombo = (EditText) textView;
            //noinspection ConstantConditions
            Integer inputType;
            // "password" only switches on masking and keeps the current input type; any other name
            // first removes masking and then must resolve to an input type.
            if (TextUtils.equals(str, "password"))
            {
                textView.post(this::showPassword);
                return;
            }
            else
            {
                textView.post(this::hidePassword);
                inputType = ViewStyler.inputTypeFromName(str);
                if (null == inputType)
                    throw new IllegalArgumentException("SetInputType(): Input type " + str + " not recognized");
            }
            // The caret goes after the current text; for "abc" it is placed at position 3.
            final int selPos = Utils.getTextOrDefault(editCombo, "").length();
            
            textView.post(() -> XoneBaseActivity.setInputTypeAndSelection(editCombo, inputType, selPos));
        }
    }

    @ScriptAllowed
    @Keep
    public void setText(Object... cxArgs)
    {
        Utils.checkArgRange("SetText", cxArgs, 0, 1);
        // Takes zero or one argument; with none the text is set to null.
        String str = StringUtils.toStringOr(Utils.getArgOr(cxArgs, 0, null), null);

        if (null == textView) return;

        if (Utils.isMainThread())
            textView.setText(str);
        else
        {
            final WeakReference<TextView> wrTextView = new WeakReference<>(textView);
            textView.post(() -> Utils.setWeakText(wrTextView, str));
        }
    }

    @ScriptAllowed
    @Keep
    public void setTextForecolor(Object... cxArgs)
    {
        Utils.checkArgCount("SetTextForecolor", cxArgs, 1);
        Object  color = Utils.getArgOr(cxArgs, 0, null);
        if (null == color)
            throw new IllegalArgumentException ("SetTextForecolor(): Color value cannot be null");
        int colorValue;
        // Strings go through Color.parseColor, for example "#FF0000"; numbers are used as their
        // int value. Arguments are checked before the text view is, so a bad color throws even
        // when no view exists.
        if (color instanceof CharSequence) colorValue = Color.parseColor(color.toString());
        else if (color instanceof Number) colorValue = ((Number) color).intValue();
        else throw new IllegalArgumentException
                ("SetTextForecolor(): Unknown argument of type " + color.getClass().getSimpleName());

        if (null == textView) return;

        if (Utils.isMainThread())
            textView.setTextColor(colorValue);
        else
        {
            final int finalColorValue = colorValue;
            textView.post(() -> applyTextColor(finalColorValue));
        }
    }

    /**
     * Repeats the width and height calculation of setUpView, so both paths give the same size for
     * the same field properties.
     */
    public final void updateLayoutParams(IXoneObject dataObject, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int width, int height)
    {
        String sTemp = dataObject.FieldPropertyValue(propName, "width");

        sTemp = StringUtils.defaultIfBlank(sTemp, "-2");
        String sHeight = dataObject.FieldPropertyValue(propName, "height");
        sHeight = StringUtils.defaultIfBlank(sHeight, "-2");

        int nWidth =
            Utils.parseSizeScaled(getContext(), sTemp, xoneApp.getInstance().getBaseWidth(),
                                        leftMargin, rightMargin);

        int nHeight =
            Utils.parseSizeScaled(getContext(), sHeight, xoneApp.getInstance().getBaseHeight(),
                                        topMargin, bottomMargin);

        ViewGroup.LayoutParams params = getLayoutParams();

        if (null == params)
            params =
                new LayoutParams(Utils.scaleByPercent(nWidth, width),
                                 Utils.scaleByPercent(nHeight, height));
        else
        {
            params.width =
                    Utils.scaleByPercent(nWidth, width);
            params.height =
                    Utils.scaleByPercent(nHeight, height);
        }

        setLayoutParams(params);
    }
}
