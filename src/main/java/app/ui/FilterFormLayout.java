/*
 * Builds a filter form from the asfilter field nodes of a collection. setData walks the field
 * nodes, and createFilterRow picks a check box, combo, date or text row for each one, based on the
 * field type and the dropcoll attribute. Rows are placed left to right inside RelativeLayout rows,
 * which are stacked vertically in this LinearLayout. Each row builder reuses a row already tagged
 * with the filter name or inflates a new one, then sets title, value, tag and listeners. Inputs
 * carry the filter name as their tag, and onClick reads it back to clear a text field or to hand
 * the view to the activity's date or combo dialog.
 */
package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import app.util.ValueConverter;
import app.util.StringUtils;

import errors.ErrorFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.core.XmlNode;
import app.core.XmlNodeList;
import app.core.AppContext;

/**
 * Filter form that builds one input row (check box, combo, date or text) for each
 * asfilter field of a collection, laid out in rows of a vertical LinearLayout.
 */

public final class FilterFormLayout extends LinearLayout implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	
	/**
	 * Layout params for each RelativeLayout row added to this view. They are built once in
	 * initLayout and shared by every row.
	 */
	public LayoutParams rowParams;
	/**
	 * The row that currently receives new filter controls. setData replaces it with a fresh
	 * RelativeLayout whenever a field ends a row.
	 */
	public RelativeLayout container;
	
	/**
	 * In portrait, 90% of the screen width in pixels; otherwise WRAP_CONTENT. Used for both row
	 * and control widths.
	 */
	public int filterWidth;
	/**
	 * Orientation captured at construction. setData uses it to put each field on its own row in
	 * portrait.
	 */
	public int orientation;
	
	public FilterFormLayout(final Context context) {
		super(context);
		// Must run in the constructor so that the first row container exists before setData adds
		// controls to it.
		initLayout();
	}
	
	/**
	 * Builds the input row for one asfilter field node.
	 * 
	 * @param container view that will hold the row
	 * @param collection collection that owns the filtered field
	 * @param xasFilterNode filter field node
	 * @param id view id for the created row
	 * @return created control row, or null if there is nothing to build
	 * @throws ParseException
	 */
	public final LinearLayout createFilterRow(final RelativeLayout container, final IXoneCollection collection, 
	        final XmlNode xasFilterNode, final int id) throws ParseException {
    // A missing collection, a missing node or an empty name yields null, which setData skips
    // without adding a view. An empty fldname throws instead.
    if (collection == null || xasFilterNode == null) {
      return null;
    }

    final String filtername = xasFilterNode.getAttribute("name");
    
    if (StringUtils.isEmpty(filtername)) {
    	return null;
    }
	
    final String fldname = xasFilterNode.getAttribute("fldname");
    
    if (TextUtils.isEmpty(fldname)) {
      throw ErrorFactory.createException("Empty fldname attribute for ASFilter property " + filtername);
    }
    
    // The width counts "M" character widths; the builders multiply it by the pixel width of an
    // "M". A value of 0 hides the title in the date, combo and text rows. 12 is the fallback
    // passed to toIntOr.
    final int width = ValueConverter.toIntOr(xasFilterNode.getAttribute("width"), 12);
			
		final String value = xasFilterNode.getText();
		String fldtitle = value;
		String filterValue = null;
		String fldtype = null;
	
		// The title comes from the node text, then the field's title property, then the filter
		// name.
		if (StringUtils.isEmpty(fldtitle)) {
			fldtitle = collection.FieldPropertyValue(fldname, "title");
		}
		if (StringUtils.isEmpty(fldtitle)) {
			fldtitle = filtername;
		}
	
		// The value attribute may be a macro such as TODAY or DATEADD(TODAY,5). It is resolved
		// here with no macro context.
		String filterValueRaw = xasFilterNode.getAttribute("value");
		filterValue = resolveMacro(filterValueRaw, null, null);
		
		// A field with no type is treated as text ("T").
		fldtype = collection.FieldPropertyValue(fldname, "type");
		if (StringUtils.isEmpty(fldtype)) {
			fldtype = "T";
		}
		
		final LinearLayout layout;
		
		// The branch order matters. NC is tested before dropcoll, so an NC field with a dropcoll
		// still becomes a check box. A dropcoll wins over a date type.
		if ("NC".equals(fldtype)) {
			layout = createCheckBoxRow(container, filtername, fldtitle, width, filterValue);
		}
		else
			if (!TextUtils.isEmpty(xasFilterNode.getAttribute("dropcoll"))) {
				layout = createComboRow(container, filtername, fldtitle, width, filterValue, xasFilterNode.getAttribute("dropcoll"));
			}
			else if (fldtype.startsWith("D")) {
				layout = createDateRow(container, filtername, fldtitle, width, filterValue);
			}
			else {
				layout = createTextRow(container, filtername, fldtitle, width, filterValue);
			}
		
		// Ids are assigned by setData. Later rows use this id as their RelativeLayout.RIGHT_OF
		// anchor.
		layout.setId(id);
		
		return layout;
	}
	
	/**
	 * Turns a macro name, with or without ## around it, into a value. Date macros are formatted
	 * through Utils.formatDate. Plain values that match nothing come back unchanged, so "5" stays
	 * "5". An empty value returns null. macro chooses the TODAY suffix, and parameters holds the
	 * arguments split from a "NAME(a,b)" form.
	 */
	public final String resolveMacro(final String value, final String macro, final String[] parameters) throws ParseException {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		
		// Calendar.getInstance holds the current moment, so only the day field is moved and the
		// time of day is kept before formatting.
		if (value.equals("FIRSTMONTHDAY") || value.equals("##FIRSTMONTHDAY##")) {
			final Calendar today = Calendar.getInstance();
			today.set(Calendar.DAY_OF_MONTH, 1);
			return Utils.formatDate(getApplicationContext(), today.getTime());
		}
		else
		if (value.equals("FIRSTYEARDAY") || value.equals("##FIRSTYEARDAY##")) {
			final Calendar today = Calendar.getInstance();
			today.set(Calendar.DAY_OF_YEAR, 1);
			return Utils.formatDate(getContext(), today.getTime());
		}
		else
		if (value.equals("LASTMONTHDAY") || value.equals("##LASTMONTHDAY##")) {
			final Calendar today = Calendar.getInstance();
			// getActualMaximum gives the length of the current month, for example 28 or 29 for
			// February and 31 for January.
			today.set(Calendar.DAY_OF_MONTH, today.getActualMaximum(Calendar.DAY_OF_MONTH));
			return Utils.formatDate(getContext(), today.getTime());
		}
		else
		if (value.equals("TODAY") || value.equals("##TODAY##")) {
			// ##FFVAL## marks a "from" bound and gets the start of the day appended; ##FTVAL##
			// marks a "to" bound and gets the end of the day. Any other macro gets the bare date.
			if (macro == null) {
				final Calendar today = Calendar.getInstance();
				return Utils.formatDate(getApplicationContext(), today.getTime());				
			}
			else if (macro.equals("##FFVAL##")) {
				final Calendar today = Calendar.getInstance();
				return Utils.formatDate(getApplicationContext(), today.getTime()) + " 00:00:00";
			}
			else if (macro.equals("##FTVAL##")) {
				final Calendar today = Calendar.getInstance();
				return Utils.formatDate(getApplicationContext(), today.getTime()) + " 23:59:59";				
			}
			else {
				final Calendar today = Calendar.getInstance();
				return Utils.formatDate(getApplicationContext(), today.getTime());
			}
		}
		else
		if (value.equals("NOW") || value.equals("##NOW##")) {
			return Utils.getNowDateTimeString(getApplicationContext());
		}
		else
		if (value.equals("DATEADD") || value.equals("DATEDIFF")) {
			// Each argument is itself resolved, so DATEADD(TODAY,5) parses today's formatted date
			// and the literal "5". With a parameter count other than two, the method falls through
			// and returns the macro name as it is.
			if (parameters.length == 2) {
				final String baseDate = resolveMacro(parameters[0], macro, null);
				final String numberOfDays = resolveMacro(parameters[1], macro, null);
	
				if (baseDate == null || numberOfDays == null) {
					throw new IllegalArgumentException("Invalid date macro");
				}
				
				DateFormat dateFormat = null;
				
				// The separator in the base date selects the pattern, day-month-year with either
				// '-' or '/'.
				if (baseDate.contains("-")) {
					dateFormat = new SimpleDateFormat("dd-MM-yyyy");
				}
				else {
					dateFormat = new SimpleDateFormat("dd/MM/yyyy");
				}
				
				// A non-numeric day count throws NumberFormatException. A date that does not match
				// the pattern throws ParseException from parse.
				final int daysToAdd = Integer.parseInt(numberOfDays);
				
				final Calendar today = Calendar.getInstance();
				final Date todayDate = dateFormat.parse(baseDate);
				
				if (todayDate == null) {
					throw new IllegalArgumentException("Cannot parse date");
				}
				
				today.setTime(todayDate);
				
				// DATEADD moves the date forward by the day count and DATEDIFF moves it back. With
				// "5", DATEADD adds 5 days and DATEDIFF subtracts 5.
				if (value.equals("DATEADD")) {
					today.add(Calendar.DAY_OF_YEAR, daysToAdd);
				}
				else {
					// DateDiff
					today.add(Calendar.DAY_OF_YEAR, -1 * daysToAdd);
				}
			
				return Utils.formatDate(getApplicationContext(), today.getTime());
			}
		}			
		else
		if(value.equals("CURRENT-USER")) {
		    // Returns the raw value of the current user's field named by the first argument, as in
		    // CURRENT-USER(FIELD).
		    return ((AppContext) getApplicationContext()).getXoneApp().getUser().GetRawStringField(parameters[0]);		    
		}	    
    else
    if (value.contains("(") && value.contains(")")) {
    	final int startBracket = value.indexOf("(");
    	final int endBracket = value.indexOf(")");
    	
    	final String macroName = value.startsWith("##") ? value.substring(2, startBracket) : value.substring(0, startBracket);
    	final String parameterValues = value.substring(startBracket + 1, endBracket);
    	
    	// The arguments are split on commas without trimming spaces.
    	final String[] parametersSplit = parameterValues.split(",");
    	
        return resolveMacro(macroName, macro, parametersSplit);
    }

			
		return value;
	}
	
	/**
	 * Get the view used in filter panel/layout from the inflated row if exist, if
	 * not inflate a new one
	 */
	public final LinearLayout findOrInflateRow(final ViewGroup container, final int layout, final String filterhashcode) {
		// The tag key is "##ITEM##" plus the filter name, and only the given container's subtree
		// is searched. A newly inflated row is returned unattached, and the caller adds it to a
		// parent.
		LinearLayout rowLayout = (LinearLayout) container.findViewWithTag("##ITEM##" + filterhashcode);

		if (rowLayout == null) {
			rowLayout = (LinearLayout) View.inflate(getContext(), layout, null);
			rowLayout.setTag("##ITEM##" + filterhashcode);
		}
		
		return rowLayout;
	}
	
	/**
	 * Falls back to printing the stack trace when the context is not an activity of the expected
	 * type, which getActivity reports as null.
	 */
	public final void reportError(final Exception exception) {
	  final XoneBaseActivity activity = getActivity();
	  if (activity != null) {
	    activity.logError(exception);
	  }
	  else {
	    exception.printStackTrace();
	  }
	}
	
	public final void initLayout() {
		final Context context = getContext();
		
		setOrientation(LinearLayout.VERTICAL);
	
		final android.content.res.Configuration configuration = context.getResources().getConfiguration();
		
		// In portrait, a 1080-pixel-wide screen gives a filterWidth of 972. In landscape,
		// filterWidth is WRAP_CONTENT.
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			filterWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);
		}
		else {
			filterWidth = LayoutParams.WRAP_CONTENT;
		}
	
		rowParams = new LayoutParams(filterWidth, LayoutParams.WRAP_CONTENT);
	
		container = new RelativeLayout(context);
	
		// This is the first row. More rows are appended by setData.
		this.addView(container, rowParams);
		
		orientation = context.getResources().getConfiguration().orientation;
	}
	
	/**
	 * Creates the display of a check box for boolean fields
	 */
	public final LinearLayout createCheckBoxRow(final ViewGroup container, final String filterName, final String fieldTitle, int width, final Object filterValue) {
		// The value goes through String.valueOf, so a null filter value becomes the text "null"
		// before StringUtils.toBoolean is applied, with false as the fallback.
		final boolean value = StringUtils.toBoolean(String.valueOf(filterValue), false);
		final LinearLayout layout = findOrInflateRow(container, LayoutIds.checkBoxRow, filterName);
		
		// The inflated checkBoxRow layout is expected to have the CheckBox as its first child.
		final CheckBox checkBox =  (CheckBox) layout.getChildAt(0);
		checkBox.setText(fieldTitle);
		checkBox.setChecked(value);
		checkBox.setTag(filterName);
		checkBox.setOnCheckedChangeListener(this);
		
		Rect bounds = new Rect();
		
		checkBox.getPaint().getTextBounds("M", 0, 1, bounds);
		
		// The minimum width is one "M" glyph width times width. For example, a 20-pixel M with
		// width 12 gives 240 pixels.
		checkBox.setMinWidth((bounds.right - bounds.left) * width);
		
		return layout;
	}
	
	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
	
	}
	
	/**
	 * Creates the display of a date type field
	 */
	public final LinearLayout createDateRow(final ViewGroup container, final String filterName, final String fieldTitle, int width, final Object filterValue) {
		StringBuilder value = null;
		
		// filterValue must be a String here, because it is cast for both the empty check and the
		// copy.
		if (filterValue != null && !TextUtils.isEmpty((String) filterValue)) {
			value = new StringBuilder((String) filterValue);
		}
		
		final LinearLayout layout = findOrInflateRow(container, LayoutIds.dateRow, filterName);
		// The dateRow layout is expected to hold the title, the date text and the calendar icon as
		// children 0, 1 and 2.
		final TextView title = (TextView) layout.getChildAt(0);
		
		if (width == 0) {
			title.setVisibility(View.GONE);
		}
		else {
			title.setVisibility(View.VISIBLE);
			title.setText(fieldTitle);
		}
		
		final TextView dateTextView = (TextView) layout.getChildAt(1);
		
		// Don't override an already set up field
		if (StringUtils.isEmpty((String) dateTextView.getText())) {
			if (value == null) {
				dateTextView.setText(null);
			}
			else {
				dateTextView.setText(value.toString());
			}			
		}
		
		// The tag carries the filter name. onClick reads it from the date text view before opening
		// the date dialog.
		dateTextView.setTag(filterName);
		dateTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		
		Rect bounds = new Rect();
		
		dateTextView.getPaint().getTextBounds("M", 0, 1, bounds);
		dateTextView.setMinWidth((bounds.right - bounds.left) * width);
		
		final ImageView calendarIcon = (ImageView) layout.getChildAt(2);
		
		// The icon also carries the filter name, and this view handles its clicks.
		calendarIcon.setTag(filterName);
		calendarIcon.setOnClickListener(this);
		calendarIcon.setVisibility(View.VISIBLE);
		
		return layout;
	}
	
	/**
	 * Creates the display of a combo type field
	 */
	public final LinearLayout createComboRow(final ViewGroup container, final String filterName, final String fieldTitle, int width, 
	    final Object filterValue, final String filterDropCollection) {
		final LinearLayout layout = findOrInflateRow(container, LayoutIds.comboRow, filterName);
	
		// The combo row's children are found by id, not by position as in the other rows.
		final TextView title = Utils.findAncestorById(layout, ViewIds.comboLabel);
		String filterValueAsString = null;
		
		if (title == null) {
			throw new NullPointerException("Error, cannot obtain combo label view");
		}
		
		if (width == 0) {
			title.setVisibility(View.GONE);
		}
		else {
			title.setVisibility(View.VISIBLE);
			title.setText(fieldTitle);
		}
	
		if (filterValue != null) {
			filterValueAsString = String.valueOf(filterValue);
		}
		
	  final EditText comboTextView = Utils.findAncestorById(layout, ViewIds.comboText);
	  final CharSequence comboFilterTextValue = Utils.getViewText(comboTextView);

    if (comboTextView == null) {
      throw new NullPointerException("Error, cannot obtain combo text view");
    }
		
		// As in the other rows, a value already shown in a reused row is kept rather than replaced
		// by the default.
		if (StringUtils.isEmpty(comboFilterTextValue)) {
		  comboTextView.setText(filterValueAsString);
		}
		
		// The text cannot be edited directly. A value is set through the dialog that the drop
		// button opens.
		comboTextView.setEnabled(false);
		comboTextView.setFocusableInTouchMode(true);
		comboTextView.setTag(filterName);
		comboTextView.setFocusable(true);
	
		final ImageView dropButton = Utils.findAncestorById(layout, ViewIds.comboDropButton);
	
		if (dropButton != null) {
		    // The drop button's tag holds the drop collection name, not the filter name. onClick
		    // takes the filter name from the combo text view instead.
		    dropButton.setTag(filterDropCollection);
		    dropButton.setVisibility(View.VISIBLE);
		    dropButton.setOnClickListener(this);
		}
	
		return layout;
	}
	
	/**
	 * Creates the display of a string type field
	 */
	public final LinearLayout createTextRow(final ViewGroup container, final String filterName, final String fieldTitle, int width, final Object filterValue) {
		final LinearLayout layout = findOrInflateRow(container, LayoutIds.textRow, filterName);
		final TextView title = (TextView) layout.getChildAt(0);
		
		if (width == 0) {
			title.setVisibility(View.GONE);
		}
		else {
			title.setVisibility(View.VISIBLE);
			title.setText(fieldTitle);
		}

		// The textRow layout is expected to have its EditText as the second child.
		final EditText textView = (EditText) layout.getChildAt(1);

		String filterValueAsString = null;
		
		if (filterValue != null) {
			filterValueAsString = String.valueOf(filterValue);
		}
		
		final CharSequence filterTextValue = Utils.getViewText(textView);
		
		if (StringUtils.isEmpty(filterTextValue)) {
		    textView.setText(filterValueAsString);
		}

		textView.setTag(filterName);
		textView.setFocusable(true);
		textView.setGravity(Gravity.START);
		
		Rect bounds = new Rect();
		
		textView.getPaint().getTextBounds("M", 0, 1, bounds);
		textView.setMinWidth((bounds.right - bounds.left) * width);
	
		// These buttons are looked up by id and may be absent. Each one is used only when found.
		final ImageButton calendarIcon = (ImageButton) layout.findViewById(ViewIds.calendarButton);
		final ImageButton cancelIcon = (ImageButton) layout.findViewById(ViewIds.cancelButton);

		if (calendarIcon != null) {
		    calendarIcon.setVisibility(View.GONE);
		}

		// The cancel button clears this field's text through onClick.
		if (cancelIcon != null) {
			cancelIcon.setVisibility(View.VISIBLE);
			cancelIcon.setTag(filterName);
			cancelIcon.setOnClickListener(this);
			cancelIcon.setBackgroundResource(Drawables.cancelButtonBackground);
		}
		
		return layout;
	}
	
	@Override
	public void onClick(final View v) {
		try {
			final int viewId = v.getId();
			
			// Cancel clears the filter text view, as long as that view has a non-empty tag.
			if (viewId == ViewIds.cancelButton) {
				final View filterTextView = Utils.findAncestorById(v, ViewIds.filterText);
				
				if (filterTextView != null) {
					if (StringUtils.isEmpty((String) filterTextView.getTag())) {
						return;
					}
					
					((EditText) filterTextView).setText(null);
				}
			}
			else if (viewId == ViewIds.dateButton) {
				final View filterDateView = Utils.findAncestorById(v, ViewIds.dateText);
				String filterName = null;
				
				if (filterDateView == null) {
					throw new NullPointerException("Cannot obtain date text view");
				}
					
				filterName = (String) filterDateView.getTag();
				
				if (StringUtils.isEmpty(filterName)) {
					return;
				}
	
				final MainListCollectionActivity activity = getActivity();
				activity.showToast(filterName);
				
				activity.setSelectedView(filterDateView);
				activity.showDialog(2000);
			}
			else if (viewId == ViewIds.comboDropButton) {
				final View filterTextView = Utils.findAncestorById(v, ViewIds.comboText);
				String filterName = null;
				
				if (filterTextView == null) {
					throw new NullPointerException("Cannot obtain combo text view");
				}
					
				filterName = (String) filterTextView.getTag();
				
				if (StringUtils.isEmpty(filterName)) {
					return;
				}
				
				final MainListCollectionActivity activity = getActivity();
				activity.showToast(filterName);
				
				activity.setSelectedView(filterTextView);
				activity.showDialog(2002);
			}			
		}
		catch (Exception exception) {
			// Every failure in the handler, including the NullPointerExceptions thrown above, is
			// logged instead of propagated.
			reportError(exception);
		}
	}
	
	/**
	 * Builds one control per field child of the collection's asfilter node. Controls go into the
	 * current row container, and new rows are added to this layout as needed. Nothing is built if
	 * the collection has no asfilter node.
	 */
	public void setData(final IXoneCollection collection) throws ParseException {
		final XmlNode asFilter = collection.getProperties().selectNode("asfilter");
	
		if (asFilter != null) {
			// Ids start at 10000 and go up by one for every field node, including fields that
			// produced no row.
			int newId = 10000;
			final XmlNodeList items = asFilter.getChildNodesByName("field");
			
			for (int i = 0; i < items.count(); i++) {
				final XmlNode itemProperties = items.get(i);
			
				final LinearLayout childView = createFilterRow(container, collection, itemProperties, newId);
	
				if (childView != null) {
					final RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(filterWidth, LayoutParams.WRAP_CONTENT);
				
					// Each control is anchored right of the last child of the current row by that
					// child's id. The first control in a row aligns to the parent's left edge.
					if (container.getChildCount() > 0) {
						childParams.addRule(RelativeLayout.RIGHT_OF, container.getChildAt(container.getChildCount() - 1).getId());
					}
					else {
						childParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					}
					container.addView(childView, childParams); 
				}

				// In portrait every field starts a new row, otherwise only when newline is not "false"
				if ((!StringUtils.isEqual("false", itemProperties.getAttribute("newline")) || orientation == Configuration.ORIENTATION_PORTRAIT) && (items.count() > i+1)) {
					// No trailing empty row is added after the last field. In landscape, if the
					// first of three fields has newline="false", the first two share a row and the
					// third starts a new one. A missing newline attribute counts as a break.
					container = new RelativeLayout(getContext());
				
					this.addView(container, rowParams);
				}
				
				// This runs whether or not a row was created, so each id matches its field's index
				// plus 10000.
				++newId;
			}
		}
	}
	
	public Context getApplicationContext() {
		return getContext().getApplicationContext();
	}
	
	/**
	 * Casts the view's context, so this view must be created with a MainListCollectionActivity
	 * context. onClick depends on that to show toasts and dialogs.
	 */
	public MainListCollectionActivity getActivity() {
		return (MainListCollectionActivity) getContext();
	}

}
