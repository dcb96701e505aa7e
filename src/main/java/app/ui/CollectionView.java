/*
 * Builds and refreshes the view for one collection item, laying its cells out in horizontal rows
 * and nested frame groups. bind stores the collection, the data object, the ordered cell list and
 * the size and scale limits, then calls buildCells. buildCells walks the cells and places each one
 * through resolveRow, which uses createRow, or ensureRow with findParentRow and buildLayoutParams.
 * It then adds a text cell, with an optional label, or an image cell. Frame groups are tagged with
 * frameTag keys and their names are kept in frameTags, so populate can later restyle groups and
 * update the existing tagged text and image views in place. Because of this, populate depends on
 * bind having run first.
 */
package app.ui;

import app.task2.ImageLoadTask;

import app.style.FrameStyle;
import app.style.FieldStyle;
import app.style.ImageItem;
import app.style.ViewStyler;

import app.image.DrawableHelper;
import app.image.ViewLayoutHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import app.util.StringUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.core.AppContext;
import app.core.PropertyNamed;
import app.core.ScriptObject;

import app.css.CssStyle;

/**
 * Row view of a collection that lays out the cells of a data object
 * inside nested frame groups.
 */
public final class CollectionView extends LinearLayout
{
    /**
     * Source of the collection-level properties read through CollPropertyValue: label-ongrid,
     * cell-selected-bgcolor, cell-selected-forecolor and scale-fontsize. It is set in bind.
     */
    public IXoneCollection collection;
    /**
     * Names of the frame groups that ensureRow created. A name is added only when no group with
     * its frameTag key was found, and refreshFrames walks this list to restyle the groups.
     */
    public final List<String> frameTags = new ArrayList<>();
    /**
     * Data object the cells were built from. buildCells, buildLayoutParams and frame key lookups
     * read its variables and subtitle.
     */
    public ScriptObject dataSource;
    /**
     * Pixel limits passed to the size parsers for frame margins, frame padding and image sizes.
     */
    public int maxWidth,maxHeight;
    /**
     * Percentage applied through Utils.scaleByPercent to every horizontal size and margin of a
     * frame group.
     */
    public int widthScale;
    /**
     * Percentage applied through Utils.scaleByPercent to every vertical size and margin of a frame
     * group.
     */
    public int heightScale;
    /**
     * CssStyle entries in display order. Each name is looked up as a variable of the data object,
     * and its level decides when a new row starts.
     */
    public List cells;

    public CollectionView(Context context)
    {
        super(context);
    }

     /**
      * Returns the shared application instance typed as AppContext. It supplies the visibility
      * flag, page title, sizes and other values used for styling.
      */
     private AppContext getApp()
     {
         return(xoneApp.getInstance());
     }

    @SuppressWarnings("deprecation")
    public void populate(ScriptObject scriptDo,List cells)
    {
        // Frame groups are restyled first, from the new object's FrameStyle variables, before the
        // cell contents change.
        refreshFrames(scriptDo);
        for(CssStyle css : (List<CssStyle>)cells)
        {
            String toBind = css.getName();
            if (isImageCell(scriptDo.findVariable(toBind))) {
                updateImageCell(scriptDo.findVariable(toBind));
            }
            else {
                // Any variable that is not an IMG or PH type must be a FieldStyle, or this cast
                // throws ClassCastException.
                FieldStyle fieldStyle = (FieldStyle)scriptDo.findVariable(toBind);
                updateLabel(fieldStyle.getRawString(),css.getName(),fieldStyle);
            }
        }
        // The row background and border are recomputed last, from the new object's description,
        // read-only state, column and depth.
        applyCellStyle(scriptDo);
    }


    /**
     * Wraps one field in its own child layout inside the row. That layout holds an optional label
     * and the text cell, is padded from the field's margins, and is sized from the field's width
     * and height strings.
     */
    public final void addCellView(LinearLayout row,FieldStyle gridText,CssStyle css)
    {
        LinearLayout rowChildLayout = new LinearLayout(getContext());
        row.addView(rowChildLayout,-2, -2);

        // The tag is first set to 0 and then replaced by that value plus textFieldSize, so it ends
        // up equal to textFieldSize; for example, 12 gives a tag of 12.
        rowChildLayout.setTag(Integer.valueOf(0));
        rowChildLayout.setTag(Integer.valueOf(((Integer)rowChildLayout.getTag()).intValue() + gridText.textFieldSize));

        String format = gridText.controlType;

        // The label appears only when the collection's label-ongrid value parses as true, with
        // true passed as the fallback, and the field has a positive label width in pixels.
        if (StringUtils.parseBoolean(collection.CollPropertyValue("label-ongrid"),true)  && gridText.labelWidthPx > 0) {
            rowChildLayout.addView(createLabel(gridText),-2, -2);
        }
        // The "TL" control type adds no text cell, so the child layout then holds at most the
        // label.
        boolean bImage = format.equals("TL");
        if (!bImage)
        {
            // Control types starting with "D" have their raw string formatted as a date first.
            // Tagging the view with the cell name lets updateLabel find it again.
            View cellView = createTextCell(rowChildLayout, format.startsWith("D") ? Utils.formatDateObject(getContext(), gridText.getRawString(), format) : gridText.getRawString(), css.getName(), gridText);
            // The left padding falls back to 3 when the margin is not set. The other three sides
            // fall back to the text view's own padding.
            rowChildLayout.setPadding(Utils.computeDimension(this.getContext(),gridText.leftMargin,3), Utils.computeDimension(this.getContext(), gridText.topMargin, cellView.getPaddingTop()),
                                      Utils.computeDimension(this.getContext(),gridText.rightMargin,cellView.getPaddingRight()),
                                      Utils.computeDimension(this.getContext(), gridText.bottomMargin, cellView.getPaddingBottom()));
        }
        // The context must be an XoneBaseActivity, since the maximum screen sizes come from it;
        // any other context makes this cast throw.
        XoneBaseActivity activity = (XoneBaseActivity)this.getContext();
        xoneApp container = xoneApp.getInstance();
        int viewWidth = container.getViewWidth();
        int viewHeight = container.getViewHeight();
        int contentWidthMax = activity.getMaxScreenWidth();
        int contentHeightMax = activity.getMaxScreenHeight();
        // Width and height strings that cannot be resolved fall back to WRAP_CONTENT.
        int width = Utils.parseSizeWithDefault(activity,gridText.width,viewWidth,contentWidthMax,contentHeightMax,LinearLayout.LayoutParams.WRAP_CONTENT);
        int height = Utils.parseSizeWithDefault(activity,gridText.height,viewHeight,contentWidthMax,contentHeightMax,LinearLayout.LayoutParams.WRAP_CONTENT);
        rowChildLayout.setLayoutParams(new LinearLayout.LayoutParams(width,height));
    }


    /**
     * Gives the whole row a vertical gradient background with rounded corners and a border. The
     * colors come from a comma-separated list chosen by the description and the read-only state.
     * The stroke width and padding both come from getDepth, so the content sits inside the border.
     */
    public final void applyCellStyle(ScriptObject cDo)
    {
        Integer defaultColor = Integer.valueOf(-1);
        Vector colors = new Vector();
        String description = cDo.getDescription();
        String[] colorValues = null;
        // With no description, a read-only object uses cell-selected-bgcolor when it is set.
        // Otherwise the row is plain "#FFFFFF" while the app reports isVisibleNow, or it uses the
        // page title's comma list.
        if (TextUtils.isEmpty(description))
        {
            String selectedColor = collection.CollPropertyValue("cell-selected-bgcolor");
            if ((cDo.isReadOnly()) && (!android.text.TextUtils.isEmpty(selectedColor))) {
                colorValues = selectedColor.split(",");
            } else if (getApp().isVisibleNow())
            {
                colorValues = new String[1];
                colorValues[0] = "#FFFFFF";
            }
            else
            {
                colorValues = getApp().getPageTitle().split(",");
            }
        }
        else
        {
            // With a description, a read-only object still prefers cell-selected-bgcolor;
            // otherwise the description itself is the color list.
            String selectedColor = collection.CollPropertyValue("cell-selected-bgcolor");
            if ((cDo.isReadOnly()) && (!android.text.TextUtils.isEmpty(selectedColor)))
            {
                colorValues = selectedColor.split(",");
            }
            else
            {
                colorValues = description.split(",");
            }
        }
        // A column value of 0 means no border color was given, so the task id is used in its
        // place.
        int borderColor = cDo.getColumn();
        if (borderColor == 0) {
            borderColor = getApp().getTaskId();
        }
        int[] gradientColors;
        try
        {
            // Parsing stops at the first bad entry and adds the default in its place, keeping the
            // colors parsed before it. For example, "#FF0000,bad" gives red followed by the
            // default.
            for (String s : colorValues) {
                colors.add(Color.parseColor(s));
            }
        }
        catch (Exception ex)
        {
            colors.add(defaultColor);
        }
        if (colors.isEmpty()) {
            colors.add(defaultColor);
        }
        // A single color is paired with the instance id's color, or with itself when that id is
        // empty, so the gradient has at least two stops. For example, "#00FF00" alone becomes
        // green to green.
        if (colors.size() == 1)
        {
            if (TextUtils.isEmpty(getApp().getInstanceId()))
            {
                colors.add((Integer)colors.get(0));
            }
            else
            {
                colors.add(Color.parseColor(getApp().getInstanceId()));
            }
        }
        gradientColors = new int[colors.size()];
        for (int i = 0; i < colors.size(); i++) {
            gradientColors[i] = ((Integer)colors.get(i)).intValue();
        }
        GradientDrawable gdk = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        int color = borderColor;
        // Read-only objects ignore the column color for the border and use blue, unless
        // cell-selected-forecolor parses as a color. If it fails to parse, the border stays blue.
        if (cDo.isReadOnly())
        {
            String selectedForeColor = collection.CollPropertyValue("cell-selected-forecolor");
            color = Color.BLUE;
            if (!TextUtils.isEmpty(selectedForeColor))
            {
                try
                {
                    color = Color.parseColor(selectedForeColor);
                }
                catch (Exception ex2) {}
            }
        }
        // All corners get a 4 px radius, and shape 0 is GradientDrawable.RECTANGLE.
        gdk.setCornerRadii(new float[] { 4.0F, 4.0F, 4.0F, 4.0F, 4.0F, 4.0F, 4.0F, 4.0F });
        gdk.setCornerRadius(4.0F);
        gdk.setShape(0);
        gdk.setStroke(cDo.getDepth(), color);
        this.setBackground(gdk);
        this.setPadding(cDo.getDepth(), cDo.getDepth(), cDo.getDepth(), cDo.getDepth());
    }


    /**
     * Builds the key that frame groups are tagged with and found by, as "##FRAME##|subtitle|tag";
     * for example, subtitle "A" and tag "F1" give "##FRAME##|A|F1". ensureRow, buildLayoutParams,
     * findParentRow and refreshFrames all rely on this format. If reading the subtitle throws, the
     * bare tag is returned.
     */
    public final String frameTag(ScriptObject cDo, String tag) {
        try {
            return "##FRAME##|" + cDo.getSubtitle() + "|" + tag;
        } catch (Exception ex) {
            return tag;
        }
    }


    @NonNull
    public final TextView createLabel(FieldStyle fieldStyle)
    {
        // The label is inflated from the shared label layout, styled, and then shown on a single
        // line with the field's format text. A label width of 0 hides it instead.
        String lbl = fieldStyle.getFormatText();
        Integer labelWidthPx = fieldStyle.labelWidthPx;
        TextView labelView = (TextView)View.inflate(this.getContext(),LayoutIds.labelLayout,null);
        AppContext app = getApp();
        // Font scaling follows the collection's scale-fontsize value, and the app's debug flag is
        // the fallback when that value does not parse.
        boolean scaleFontSize=StringUtils.parseBoolean(collection.CollPropertyValue("scale-fontsize"), app.isDebugMode());
        ViewStyler.applyLabelStyleEvaluated(labelView,fieldStyle,app.isLoaded(),scaleFontSize,null);

        if (labelWidthPx.equals(Integer.valueOf(0))) {
            labelView.setVisibility(View.GONE);
        }
        else {
            labelView.setVisibility(View.VISIBLE);
            labelView.setMaxLines(1);
            labelView.setText(lbl);
        }
        return labelView;
    }



    @NonNull
    @SuppressWarnings("deprecation")
    public final TextView createTextCell(@NonNull LinearLayout parent, String value, String tag, FieldStyle fieldStyle)
    {
        // Reuses a TextView already tagged with the cell name inside the parent, otherwise creates
        // one with weight 1. It then applies the width in ems and formats the value by control
        // type.
        boolean bNotChecked = false;
        TextView txt = (TextView)parent.findViewWithTag(tag);
        if (txt == null)
        {
            txt = new TextView(this.getContext());
            txt.setTag(tag);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.weight = 1F;
            parent.addView(txt,lp);
        }
        // The width is two ems less than fieldSize; for example, a fieldSize of 10 gives 8 ems.
        txt.setEms(fieldStyle.fieldSize-2);

        // Default text styling is applied only while the app does not report isVisibleNow.
        if (!getApp().isVisibleNow())
        {
            ViewStyler.applyTextStyleDefault(this.getContext(),txt,fieldStyle,false,false);
        }
        String format = fieldStyle.controlType;
        // An empty control type is treated as "T", which falls through to plain left-aligned text.
        if (TextUtils.isEmpty(format))
        {
            format = "T";
        }
        switch(format) {
            // "NC" draws a checked or unchecked icon from the raw string and shows no text. A
            // string that does not parse counts as unchecked.
            case "NC":
                txt.setGravity(Gravity.TOP | Gravity.LEFT);
                String rawValue = fieldStyle.getRawString();
                this.setCheckIcon(txt,StringUtils.parseBoolean(rawValue,bNotChecked));
                break;
            case "THTML":
                txt.setText(Html.fromHtml(value));
                txt.setGravity(Gravity.LEFT);
                break;
            default:
                // "N" followed by digits fixes the number of fraction digits using the default
                // locale. For example, "N2" with a raw value of 3.5 gives "3.50", with a
                // locale-dependent separator. If the suffix is not a number, the value is shown
                // unchanged. All N types are right-aligned.
                if (format.startsWith("N")) {
                    if (!"N".equals(format)) {
                        try {
                            int number_digits = Integer.parseInt(format.substring(1));
                            DecimalFormat decimal = (DecimalFormat) NumberFormat.getInstance();
                            decimal.setMinimumFractionDigits(number_digits);
                            decimal.setMaximumFractionDigits(number_digits);
                            value = decimal.format(fieldStyle.getRawValue());
                        } catch (Exception ex) {}
                    }
                    txt.setText(value);
                    txt.setGravity(Gravity.RIGHT);
                } else {
                    txt.setText(value);
                    txt.setGravity(Gravity.LEFT);
                }
                break;
        }
        // Hidden fields are removed from layout with GONE, not INVISIBLE, so they take no space.
        if (fieldStyle.disableVisible)
        {
            txt.setVisibility(View.GONE);
        }
        else
        {
            txt.setVisibility(View.VISIBLE);
        }
        return(txt);
    }


    public final void buildCells() {
        // Requires bind to have set dataSource and cells. A negative row value is clamped to a
        // minimum height of 0.
        this.setMinimumHeight(Math.max(dataSource.getRow(),0));
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setTag(dataSource.getHint());
        applyCellStyle(dataSource);
        CssStyle prevCell = null;
        // Image cells get view ids counting up from 1000, one per image, in cell order.
        int imgId = 1000;
        int pos = 0;
        LinearLayout currentRow = null;
        for(CssStyle css : (List<CssStyle>)cells) {
            int prevLevel;
            // pos is 1-based. It is passed on as the level argument, so the first cell (pos 1)
            // always opens a new row in createRow.
            pos++;
            String cloneName = css.getName();
            if (prevCell != null) {
                prevLevel = prevCell.getLevel();
            } else {
                prevLevel = 0;
            }
            int level = css.getLevel();
            // A new row starts when a cell's level rises above the previous cell's level, which
            // counts as 0 for the first cell. For example, levels 1, 1, 2 give true, false, true.
            boolean bExpanded = level > prevLevel;

            LayoutPair pair=   resolveRow(this,currentRow,pos,dataSource,cloneName,bExpanded);
            LinearLayout rowParent=pair.second;
            // When ensureRow reused an existing group without a current row, first is null, so the
            // content row becomes the current row.
            currentRow = pair.first!=null?pair.first:rowParent;

            if (isImageCell(dataSource.findVariable(cloneName)))
            {
                View imageView = createImageCell(rowParent,(ImageItem)(dataSource.findVariable(cloneName)),css.getName());
                imageView.setId(imgId++);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_VERTICAL;
                rowParent.addView(imageView, lp);
            }
            else
            {
                FieldStyle fieldStyle = (FieldStyle)dataSource.findVariable(cloneName);
                addCellView(rowParent,fieldStyle,css);
            }
            prevCell=css;
        }
    }


    public final void setCheckIcon(@NonNull TextView chkText,boolean bIsChecked)
    {
        // The icon is sized to the height of "()" at the view's text size plus the font spacing;
        // for example, 14 + 5 = 19 px square. The bitmap is scaled to that size and set as the
        // background, and a single space is set as the text.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),bIsChecked ? Drawables.checkedIcon : Drawables.uncheckedIcon);
        Rect rect = Utils.measureTextBounds("()",Paint.Align.LEFT,chkText.getTextSize(),chkText.getTypeface());
        float fFontSpacing = Utils.measureFontSpacing(Paint.Align.LEFT,chkText.getTextSize(),chkText.getTypeface());
        int imgSize = rect.height() + (int)fFontSpacing;
        chkText.setEms(1);
        chkText.setMaxHeight(imgSize);
        chkText.setMaxWidth(imgSize);
        chkText.setBackground(new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, imgSize, imgSize, false)));
        chkText.setVisibility(View.VISIBLE);
        chkText.setText(" ");
    }

    /**
     * Constructs the {@link LinearLayout.LayoutParams} of a frame group.
     *
     * <p>If the frame has a parent frame whose group is found in {@code baseBar}, the size of
     * that group replaces {@code parentWidth}/{@code parentHeight}. Width, height and all four
     * margins are resolved against these sizes and scaled by their respective scale factors.
     *
     * @param baseBar      The view searched for the parent frame's group.
     * @param frameStyle   The {@link FrameStyle} providing both dimension strings and margins.
     * @param parentWidth  Fallback parent width in pixels.
     * @param parentHeight Fallback parent height in pixels.
     * @return A fully-populated {@link LinearLayout.LayoutParams} instance.
     */
    @NonNull
    public final LinearLayout.LayoutParams buildLayoutParams(LinearLayout baseBar, FrameStyle frameStyle, int parentWidth, int parentHeight) {
        int w, h;
        
        // Check if there's a parent frame defined that acts as 100% size context
        if (!TextUtils.isEmpty(frameStyle.frame)) 
        {
             // The parent group's layout params become the reference size. If that group uses
             // WRAP_CONTENT (-2) or MATCH_PARENT (-1), those negative values become the reference.
             LinearLayout groupView = baseBar.findViewWithTag(frameTag(dataSource, frameStyle.frame));
             if (groupView != null) {
                 w = groupView.getLayoutParams().width;
                 h = groupView.getLayoutParams().height;
             } else {
                 w = parentWidth;
                 h = parentHeight;
             }
        } 
        else 
        {
             w = parentWidth;
             h = parentHeight;
        }
        
        // A missing width or height becomes "-2", which is WRAP_CONTENT, before parsing against
        // the reference size.
        int width = Utils.parseSize(this.getContext(), ViewStyler.firstNonEmpty(frameStyle.width, String.valueOf(-2)), w);
        int height = Utils.parseSize(this.getContext(), ViewStyler.firstNonEmpty(frameStyle.height, String.valueOf(-2)), h);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.scaleByPercent(width, widthScale), Utils.scaleByPercent(height, heightScale));
        // Horizontal margins use the width reference, maxWidth and widthScale, while vertical
        // margins use the height reference, maxHeight and heightScale.
        lp.setMargins(
                Utils.scaleByPercent(Utils.parseSizeScaled(getContext(), frameStyle.lMargin, getApp().getVersionCode(), w, maxWidth), widthScale),
                Utils.scaleByPercent(Utils.parseSizeScaled(getContext(), frameStyle.tMargin, getApp().getStackSize(), h, maxHeight), heightScale),
                Utils.scaleByPercent(Utils.parseSizeScaled(getContext(), frameStyle.rMargin, getApp().getVersionCode(), w, maxWidth), widthScale),
                Utils.scaleByPercent(Utils.parseSizeScaled(getContext(), frameStyle.bMargin, getApp().getStackSize(), h, maxHeight), heightScale));
        return lp;
    }


    /**
     * Holds a pair of LinearLayouts: the outer row container and the inner row child.
     * Returned by row-management helpers so callers can work with both levels.
     */
    public static class LayoutPair {
        /**
         * May be null when ensureRow reused an existing group and was given no current row.
         * buildCells then uses second instead.
         */
        public final LinearLayout first;
        public final LinearLayout second;

        public LayoutPair(LinearLayout first, LinearLayout second) {
            this.first = first;
            this.second = second;
        }
    }


    /**
     * Ensures a frame group container exists for the given {@code frame} name within
     * {@code thisView}, creating and registering it if needed.
     * A new root-level group is placed in a new row, in the last row of its parent,
     * or in the current row; a new nested group is placed in the content row of its
     * parent frame, which is resolved recursively.
     *
     * @param thisView     the root vertical LinearLayout
     * @param baseBar      The current row
     * @param frame        The frame name to create or retrieve
     * @param newLine      When {@code true}, a new content row is added to the frame
     * @param level        Position of the cell being placed
     * @param scriptDo     The root ScriptObject (for getVariable)
     * @param frameHeight  Fallback parent height for the frame's layout params
     * @param depth        Nesting depth of the frame (0 = root)
     * @param parentWidth  Fallback parent pixel width for the frame's padding
     * @param parentHeigth Fallback parent pixel height for the frame's padding
     * @return LayoutPair.first = the (possibly updated) main row,
     *         LayoutPair.second = the content row inside the frame (where children are added)
     */
    public final LayoutPair ensureRow(LinearLayout thisView, LinearLayout baseBar, String frame, boolean newLine, int level, ScriptObject scriptDo, int frameHeight, int depth, int parentWidth, int parentHeigth)
    {
        // Stays equal to the row passed in unless a new root-level group needs a row of its own.
        LinearLayout mainBar = baseBar;
        // The screen width in pixels is passed to buildLayoutParams as the parent width for a new
        // group.
        int max_width = this.getContext().getResources().getDisplayMetrics().widthPixels;

        // Cells with no frame name go straight into a plain row.
        if (TextUtils.isEmpty(frame)) {
            return createRow(thisView,baseBar,newLine,level);
        }

        // frame must name a FrameStyle variable of scriptDo.
        FrameStyle frameStyle = (FrameStyle)scriptDo.getVariable(frame);
        String frameKey = frameTag(scriptDo,frame);
        LinearLayout groupView = null;
        // bNewLine comes from the frame's own newline setting and decides whether a new root group
        // gets a fresh row. The newLine parameter instead decides whether a new content row is
        // added inside the group.
        boolean bNewFrame=false,bNewLine=frameStyle.newline;
        groupView = (LinearLayout)thisView.findViewWithTag(frameKey);
        AppContext app= getApp();
        Context context = this.getContext();
        int viewWidth=app.getVersionCode();
        int viewHeight=app.getStackSize();

        if (groupView == null)
        {
            bNewFrame=true;
            // Recording the name lets refreshFrames find and restyle this group for later data
            // objects.
            frameTags.add(frame);
            groupView = (LinearLayout)View.inflate(context,LayoutIds.cellLayout,null);
            groupView.setTag(frameKey);
            try
            {
                // Padding is parsed and scaled by the width and height percentages. If parsing
                // throws, the group falls back to 1 px on each side.
                groupView.setPadding(Utils.scaleByPercent(Utils.parseSizeScaled(context, frameStyle.lPadding, viewWidth, parentWidth,maxWidth), widthScale),
                        Utils.scaleByPercent(Utils.parseSizeScaled(context, frameStyle.lPadding, viewHeight, parentHeigth,maxHeight), heightScale),
                        Utils.scaleByPercent(Utils.parseSizeScaled(context, frameStyle.lPadding, viewWidth, parentWidth,maxWidth), widthScale),
                        Utils.scaleByPercent(Utils.parseSizeScaled(context, frameStyle.lPadding, viewHeight, parentHeigth,maxHeight), heightScale));

            }
            catch (Exception ex)
            {
                groupView.setPadding(1, 1, 1, 1);
            }
            String orientation = app.getVersionName();
            String currentPage = app.getPageTitle();

            ViewStyler.applyGroupStyle(context,orientation,currentPage,groupView,frameStyle,true,false,false,viewWidth,viewHeight);

            String parentFrame = frameStyle.frame;
            // A root group goes into a fresh row when its newline is set. Otherwise it goes into
            // the last row of this view, or into a new row when there are no rows yet.
            if (TextUtils.isEmpty(parentFrame))
            {
                if (bNewLine) {
                    mainBar = createRow(thisView,baseBar,true, level).second;
                }
                else {
                    mainBar = findParentRow(scriptDo, frameStyle, thisView);
                    if (mainBar == null) {
                        mainBar = createRow(thisView,null,false, level).second;
                    }
                }

                mainBar.addView(groupView,buildLayoutParams(thisView,frameStyle,max_width,frameHeight));
            }
            else
            {
                // A nested group calls ensureRow on its parent frame one depth deeper, which
                // builds any missing ancestors first. It is then added to the content row that
                // call returns.
                LinearLayout parentBar = findParentRow(scriptDo,frameStyle,thisView);
                LayoutPair parentPair = ensureRow(thisView, parentBar,parentFrame,bNewLine, level,scriptDo, frameHeight, depth + 1, parentWidth, parentHeigth);
                parentPair.second.addView(groupView,buildLayoutParams(thisView,frameStyle,max_width,frameHeight));
            }
        }


        // A new content row is opened when the caller asks for one or the group was just created.
        // For example, two level-1 cells in frame F give a new group with one content row, and the
        // second cell reuses that row.
        if (newLine || bNewFrame) {
            LinearLayout contentRow = new LinearLayout(this.getContext());
            contentRow.setOrientation(LinearLayout.HORIZONTAL);
            ViewLayoutHelper.applyViewGravity(contentRow,frameStyle.align);
            groupView.addView(contentRow,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return new LayoutPair(mainBar, contentRow);
        } else {
            // Continues in the group's last child, which is the most recently added content row.
            return new LayoutPair(mainBar,(LinearLayout)groupView.getChildAt(groupView.getChildCount()-1));
        }

    }

    public final LayoutPair createRow(LinearLayout thisView,LinearLayout baseBar,boolean newLine,int level)
    {
        // A new horizontal row is appended when a line break is asked for, when level is 1 (the
        // first cell), or when there is no current row. Otherwise the current row is reused for
        // both halves of the pair.
        if (newLine || level == 1 || baseBar == null)
        {
            LinearLayout mainBar = new LinearLayout(this.getContext());
            mainBar.setOrientation(LinearLayout.HORIZONTAL);
            mainBar.setGravity(Gravity.TOP | Gravity.LEFT);
            thisView.addView(mainBar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return new LayoutPair(mainBar, mainBar);
        }
        return new LayoutPair(baseBar,baseBar);
    }


    @Nullable
    public final LinearLayout findParentRow(ScriptObject cDo, FrameStyle frameStyle,LinearLayout thisView)
    {
        // Navigate the existing row hierarchy to find the parent to add a new view to.
        LinearLayout parentRow = null;
        try
        {
            String frameName=frameStyle.frame;
            if (!TextUtils.isEmpty(frameName))
            {
                LinearLayout parentView =  (LinearLayout)thisView.findViewWithTag(frameTag(cDo,frameName));
                if (parentView != null) {
                    int rowCount = parentView.getChildCount() - 1;
                    parentRow = (LinearLayout) parentView.getChildAt(rowCount);
                    return parentRow;
                }
                else
                {
                    return null;
                }
            }
            else
            {
                parentRow = (LinearLayout)thisView.getChildAt(thisView.getChildCount() - 1);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return(parentRow);
    }


    public final LayoutPair resolveRow(LinearLayout thisView,LinearLayout baseBar, int index, ScriptObject scriptDo, String propName, boolean bExpanded)
    {
        // The cell variable's display text names its frame. An empty name places the cell in a
        // plain row.
        String dieId = scriptDo.findVariable(propName).getDisplayText();
        if (TextUtils.isEmpty(dieId))
        {
            return createRow(thisView,baseBar,bExpanded,index);
        }
        else
        {
            // The fallbacks of -2 (WRAP_CONTENT) stand for the parent height and sizes, and depth
            // starts at 0 for the frame named by the cell.
            return(ensureRow(thisView,baseBar,dieId,bExpanded,index,scriptDo,-2,0,-2,-2));
        }
    }


    public void bind(IXoneCollection collection, ScriptObject cdo, List cells, int maxWidthPx, int maxHeightPx, int scaleWidth, int scaleHeight)
    {
        this.collection = collection;
        dataSource = cdo;
        this.cells = cells;
        maxWidth = maxWidthPx;
        maxHeight = maxHeightPx;
        widthScale = scaleWidth;
        heightScale = scaleHeight;
        
        setOrientation(VERTICAL);
        int padV = (int)Utils.dpToPxCtx(getContext(),3);
        int padTop = (int)Utils.dpToPxCtx(getContext(),2);
        setPadding(padV,padTop,padV,padV);

        buildCells();
    }

    public final void updateImageCell(PropertyNamed propDo) {
        ImageItem imageItem = (ImageItem)propDo;
        // The existing image view is found by the property name. Passing that view as the parent
        // makes createImageCell find it by its own tag, so it is resized and reloaded in place.
        MediaImageView imageView = (MediaImageView)Utils.findViewUpwardsByTag(this,propDo.getPropName());
        if (imageView != null)
        {
            createImageCell(imageView,imageItem,propDo.getPropName());
        }
    }


    public final boolean isImageCell(PropertyNamed cDo)
    {
        // Only the "IMG" and "PH" property types count as images; every other type is treated as a
        // FieldStyle.
        return cDo.getPropType().equals("IMG") || cDo.getPropType().equals("PH");
    }

    public final void loadImage(@NonNull ImageView imgPic, String localResPath, @NonNull ImageItem dData) {
        // Sizes fall back to -1 when they cannot be resolved. An empty path clears the image, and
        // a drawable that fails to load throws NullPointerException with the path in its message.
        // Each call fades the image in over 300 ms.
        Drawable dwr;
        xoneApp app=xoneApp.getInstance();
        Context context = app;
        int viewWidth=app.getViewWidth();
        int viewHeight=app.getViewHeight();
        int width = Utils.parseSizeWithDefault(context,dData.width,viewWidth,0,maxWidth,-1);
        int height = Utils.parseSizeWithDefault(context,dData.height,viewHeight,0,maxHeight,-1);

        if (TextUtils.isEmpty(localResPath)) {
            dwr = null;
        } else {
            String imgPath= Utils.getIconPath(app.getAppPath(), app.getAppName(),localResPath);
            dwr = DrawableHelper.loadImageDrawable(context,app.getAppName(),imgPath,0,width,height,1);
            if (dwr == null)
            {
                if (TextUtils.isEmpty(imgPath)) {
                    throw new NullPointerException("Cannot load image file, no path specified");
                } else {
                    throw new NullPointerException("Cannot load image file " + imgPath);
                }
            }
        }

        Animation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(300L);
        imgPic.setAnimation(animation);
        imgPic.setImageDrawable(dwr);
    }


    public final void refreshFrames(ScriptObject cDo) {
        LinearLayout grpView;
        FrameStyle grp;
        // Each recorded frame is looked up under cDo's subtitle and restyled from cDo's FrameStyle
        // of the same name. Frames with no matching group are skipped.
        for (String frameName : frameTags) {
            grpView = (LinearLayout)this.findViewWithTag(frameTag(cDo,frameName));
            if (grpView != null) {
                grp = (FrameStyle)cDo.getVariable(frameName);
                ViewStyler.applyGroupStyle(this.getContext(),getApp().getVersionName(), getApp().getPageTitle(), grpView, grp,true,false,false,getApp().getVersionCode(),getApp().getStackSize());
            }
        }
    }

    @SuppressWarnings("deprecation")
    public final void updateLabel(String value,String cflName,FieldStyle fieldStyle)
    {
        TextView txt = (TextView)this.findViewWithTag(cflName);
        if (!getApp().isVisibleNow())
        {
            ViewStyler.applyTextStyleFull(this.getContext(),txt,fieldStyle,false,false,false,false);
        }
        if (txt != null)
        {
            String format = fieldStyle.controlType;
            if (TextUtils.isEmpty(format))
            {
                format = "T";
            }
            switch(format) {
                // Unlike createTextCell, this branch leaves the gravity as it is and only redraws
                // the check icon.
                case "NC":
                    String rawValue = fieldStyle.getRawString();
                    this.setCheckIcon(txt,StringUtils.parseBoolean(rawValue,false));
                    break;
                case "THTML":
                    txt.setText(Html.fromHtml(value));
                    txt.setGravity(Gravity.LEFT);
                    break;
                default:
                    if (format.startsWith("N")) {
                        if (!"N".equals(format)) {
                            try {
                                int number_digits = Integer.parseInt(format.substring(1));
                                DecimalFormat decimal = (DecimalFormat) NumberFormat.getInstance();
                                decimal.setMinimumFractionDigits(number_digits);
                                decimal.setMaximumFractionDigits(number_digits);
                                value = decimal.format(fieldStyle.getRawValue());
                            } catch (Exception ex) {}
                        }
                        txt.setText(value);
                        txt.setGravity(Gravity.RIGHT);
                    } else {
                        txt.setText(value);
                        txt.setGravity(Gravity.LEFT);
                    }
                    break;
            }
            if (fieldStyle.disableVisible)
            {
                txt.setVisibility(View.GONE);
            }
            else
            {
                txt.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Finds the MediaImageView with the given tag in the parent, or creates a new one
     * (not yet added to any parent). Applies the image size (width/height) and the
     * padding from the image item's margins. Then:
     * <ul>
     * <li>If the media path is a URL: triggers async loading via {@link ImageLoadTask}</li>
     * <li>Otherwise: hides the progress bar and delegates to {@link #loadImage} for local rendering</li>
     * </ul>
     *
     * @param parent  The ViewGroup searched for an existing MediaImageView.
     * @param imgData The ImageItem containing media path, size, and margin info.
     * @param tag     The tag to assign to or search for the MediaImageView.
     * @return The found or created MediaImageView.
     */
    @NonNull
    public final View createImageCell(ViewGroup parent, @NonNull ImageItem imgData, String tag)
    {
        // Margins are counted in steps of 10 dp; for example, an lMargin of 1.5 gives 15 dp,
        // converted to pixels, as left padding.
        MediaImageView mediaView = (MediaImageView)parent.findViewWithTag(tag);
        if (mediaView == null)
        {
            mediaView = new MediaImageView(this.getContext());
            mediaView.setTag(tag);
        }
        XoneBaseActivity activity = (XoneBaseActivity)this.getContext();
        int contentWidthMax = activity.getMaxScreenWidth();
        int contentHeightMax = activity.getMaxScreenHeight();
        mediaView.setImageSize(imgData.width,imgData.height,contentWidthMax,contentHeightMax);
        double dpToPixels = Utils.dpToPxCtx(this.getContext(),10);
        mediaView.setPadding((int)(imgData.lMargin * dpToPixels),(int)(imgData.tMargin * dpToPixels),(int)(imgData.rMargin * dpToPixels),(int)(imgData.bMargin * dpToPixels));
        mediaView.setVisibility(View.VISIBLE);

        boolean bNewWindow=false;
        // The file path is resolved against the app path. A valid URL loads asynchronously into
        // the "cache/media" cache with the progress bar shown by the task, while anything else
        // loads synchronously on this thread.
        String mediaPath = Utils.resolveFilesPath(xoneApp.getInstance().getAppPath(), xoneApp.getInstance().getAppName(),imgData.filePath,false);
        boolean fromServer = URLUtil.isValidUrl(mediaPath);

        if (fromServer) 
        {
            ImageLoadTask imgLoader = new ImageLoadTask(imgData,mediaView,imgData.width,imgData.height,"cache/media",contentWidthMax,contentHeightMax,bNewWindow,true,"");
            imgLoader.runSeriallyAsyncTask();
        } 
        else
        {
            // For local files the progress bar is hidden and the image view shown before loading.
            // A load failure propagates as the NullPointerException thrown by loadImage.
            mediaView.hideProgress();
            ImageView imgPic = mediaView.showImageView();
            loadImage(imgPic,mediaPath,imgData);

        }
        return(mediaView);
    }


}
