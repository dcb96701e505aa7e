/*
 * Handles editor actions on a text field bound to a data field. On Go, Next, Search, Send or an
 * Enter key it may push the value at once, then moves focus to the next text field, or hides the
 * keyboard and runs the activity action when there is none. The static helpers find the
 * candidates: findRootFrame looks in the root view for a container with a fixed frame tag and
 * falls back to the nearest PageGroupLayout ancestor, and findNextTextView steps FocusFinder from
 * a start view until it reaches a TextView. onEditorAction needs the view's tag to hold the field
 * name.
 */
package app.listeners;

import app.ui.PageGroupLayout;
import app.util.StringUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    /**
     * Field widget that supplies the data object, the line checks, the action runner and the error
     * handler used by onEditorAction.
     */
    public final XOneEditText editText;

    public EditorActionListener(XOneEditText editText) {
        this.editText = editText;
    }

  /**
   * Same search as findFrameGroup; it is the fallback root when FocusFinder rejects the tagged
   * frame.
   */
  public static ViewParent findFrameParent(View view) {
    return findFrameGroup(view);
  }

  public static ViewGroup findRootFrame(View view) {
    final View root = view.getRootView();

    if (root == null) {
      return null;
    }

    final String forTag = "##FRAME##1";
    ViewGroup framesContainer = root.findViewWithTag(forTag);

    // With no tagged container anywhere in the hierarchy, the nearest PageGroupLayout ancestor is
    // used, and null is returned if there is none.
    if (framesContainer == null) {
      framesContainer = findFrameGroup(view);
    }

    return framesContainer;
  }

  /**
   * Walks upward recursively: it returns the view itself when it is a PageGroupLayout, otherwise
   * the first such ancestor, and null once a parent is not a View.
   */
  public static ViewGroup findFrameGroup(View view) {
    if (view == null) {
      return null;
    }

    if (view instanceof PageGroupLayout) {
      return (ViewGroup) view;
    }

    final ViewParent parent = view.getParent();

    if (parent instanceof View) {
      return findFrameGroup((View)parent);
    }

    return null;
  }

  public static TextView findNextTextView(View startingView, int direction) {
    if (startingView == null) {
      return null;
    }

    final FocusFinder ff = FocusFinder.getInstance();
    final ViewGroup rootFrame = findRootFrame(startingView);

    if (rootFrame == null) {
      return null;
    }

    View nextView;

    try {
      nextView = ff.findNextFocus(rootFrame, startingView, direction);

      // FocusFinder can return any focusable view, so the search keeps stepping in the same
      // direction past non-TextView candidates until it reaches a TextView or null.
      while((nextView != null) && (!(nextView instanceof TextView))) {
        nextView = ff.findNextFocus(rootFrame, nextView, direction);
      }
    } catch(IllegalArgumentException ex) {
      final String errorMessage = Utils.describeException(ex);

      // FocusFinder throws this when the start view is not under the tagged root frame; the search
      // is then repeated inside the enclosing PageGroupLayout. Any other IllegalArgumentException
      // is rethrown.
      if (errorMessage.contains("parameter must be a descendant of this view")) {
        final ViewGroup parentView = (ViewGroup) findFrameParent(startingView);

        if (parentView == null) {
          return null;
        }

        nextView = ff.findNextFocus(parentView, startingView, direction);

        while((nextView != null) && (!(nextView instanceof TextView))) {
          nextView = ff.findNextFocus(parentView, nextView, direction);
        }
      } else {
        throw ex;
      }
    }

    return (nextView != null) ? ((TextView)nextView) : null;
  }

  /**
   * A missing or unexpected service becomes a NullPointerException, which the catch in
   * onEditorAction passes to handleError.
   */
  public final InputMethodManager getInputMethodManager() {
    Object temp = xoneApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

    if (temp instanceof InputMethodManager) {
      return (InputMethodManager)temp;
    } else {
      throw new NullPointerException("Cannot obtain InputMethodManager instance");
    }
  }

  @Override
  public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
    final IXoneObject XoneObjectGlobal;
    final String strProperty;

    /** Treat the event only if it has a field name setup in the tag property. */
    if (TextUtils.isEmpty(strProperty = (String) v.getTag())) {
      return false;
    }

    try {
      XoneObjectGlobal = editText.getDataObject();

      /**
       * Check if the IME action is go, next, search or send, but also check to see
       * if the type of key pressed is the enter.
       */
      boolean mustClearAndPropagate = (actionId == EditorInfo.IME_ACTION_GO)
          || (actionId == EditorInfo.IME_ACTION_NEXT)
          || (actionId == EditorInfo.IME_ACTION_SEARCH)
          || (actionId == EditorInfo.IME_ACTION_SEND)
          || ((actionId == EditorInfo.IME_NULL)
          && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER));

      if (mustClearAndPropagate) {
        // Only fixed-line fields take part. For other fields, and for text whose line count does
        // not match, false leaves the action unconsumed.
        if (!editText.isFixedLines()) {
          return false;
        }

        final CharSequence valueToSend = v.getText();

        if (!editText.matchesLineCount(valueToSend)) {
          return false;
        }

        /**
         * Fields with forceonchange send their value right away.
         */
        if (XoneObjectGlobal != null) {
          // forceonchange is read as a boolean field property, with false as the default.
          if (StringUtils.toBoolean(XoneObjectGlobal.FieldPropertyValue(strProperty, "forceonchange"), false)) {
            final String strValue = valueToSend.toString();
            editText.runActivityAction(XoneObjectGlobal, strProperty, strValue);
          }
        }

        /** move to next editText on enter */
        View nextEditText = findNextTextView(v, KeyEvent.KEYCODE_ENTER);
        // Two candidates are computed: the next text field in Enter order and the nearest text
        // field below.
        View nextLineDown = findNextTextView(v, android.view.View.FOCUS_DOWN);

        // The Enter-order candidate is replaced by the one below when it is missing, when it sits
        // higher than the current field, or when it is not above the field below. Example: current
        // top 200, Enter candidate top 150, field below at 260; since 150 < 200, the field at 260
        // is chosen.
        if ((nextEditText == null)
            || (Utils.getTopInRoot(nextEditText) < Utils.getTopInRoot(v))
            || ((nextLineDown != null)
            && (Utils.getTopInRoot(nextEditText) >= Utils.getTopInRoot(nextLineDown)))) {
          nextEditText = nextLineDown;
        }

        // When the field below was chosen, the text field to its left wins if it is not the
        // current field and lies lower than it, so focus moves toward the start of the next row.
        if ((nextLineDown != null) && (nextEditText == nextLineDown)) {
          View nextToLeft = findNextTextView(nextEditText, android.view.View.FOCUS_LEFT);

          if ((nextToLeft != null)
              && (nextToLeft != v)
              && (Utils.getTopInRoot(nextToLeft) > Utils.getTopInRoot(v))) {
            nextEditText = nextToLeft;
          }
        }

        if (nextEditText != null) {
          nextEditText.requestFocus();
          return true;
        } else {
          // With no next field, the keyboard is hidden and the current text is submitted through
          // runActivityAction.
          final InputMethodManager mgr = getInputMethodManager();
          mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);

          String strValue = v.getText().toString();
          editText.runActivityAction(XoneObjectGlobal, strProperty, strValue);

          return true;
        }
      }
    } catch(Exception ex) {
      // Any failure, including a missing input method manager, goes to the field's error handler,
      // and false reports the action as not handled.
      editText.handleError(ex);
    }

    return false;
  }
}
