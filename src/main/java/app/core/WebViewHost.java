/*
 * Describes the object that owns a WebView. It exposes that view, its ActivityHost2, a UI Handler,
 * video players and the screen size, and opens URLs or data items either directly or in a dialog.
 * It extends five view listener interfaces, so one host instance can handle clicks, long clicks,
 * focus, checked changes and touches.
 */
package app.core;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.pelvera.interfaces.IXoneObject;

import java.util.List;

public interface WebViewHost extends View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener,
    CompoundButton.OnCheckedChangeListener, View.OnTouchListener {

  WebView getWebView();

  ActivityHost2 getXoneActivity();

  Handler getUiHandler();

  List getWebViewVideoPlayers();

  int getScreenWidth();

  int getScreenHeight();

  void setTouchLocked(boolean locked, boolean repeat);

  void handleClick(View view);

  void openUrl(Context context, View view, String url);

  void openItem(
      Context context, View view, IXoneObject xoneObject, String propName, boolean flag, int index);

  void openItemDialog(
      Context context,
      View view,
      IXoneObject xoneObject,
      String propName,
      boolean flag,
      int index);

  /**
   * Makes this host the click, long-click and touch listener of a view it holds.
   */
  default void registerView(View view) {
    // Focus and checked-change listeners are not attached here, so they need
    // setOnFocusChangeListener(this) and setOnCheckedChangeListener(this) separately.
    view.setOnClickListener(this);
    view.setOnLongClickListener(this);
    view.setOnTouchListener(this);
  }
}
