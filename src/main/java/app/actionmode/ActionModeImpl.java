/*
 * Adapts an ActionBarContextView and a client ActionMode.Callback into an ActionMode. Title,
 * subtitle and custom view calls are forwarded to the context view, while menu events and
 * lifecycle calls are forwarded to the callback. The constructor builds a MenuBuilder on the
 * context view's context and registers this object as its callback. Item selections therefore
 * reach the client through onMenuItemSelected, and menu mode changes re-run onPrepareActionMode
 * through invalidate. finish delivers onDestroyActionMode at most once, guarded by the finished
 * flag.
 */
package app.actionmode;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class ActionModeImpl extends ActionMode implements MenuBuilder.Callback {

  public Context context;
  public ActionBarContextView contextView;
  public ActionMode.Callback callback;
  public MenuBuilder menu;
  /**
   * Held weakly so this mode does not keep the view reachable; getCustomView returns null when no
   * view was set or the view has been collected.
   */
  public WeakReference customViewRef;
  public boolean finished;
  public boolean titleOptional;

  public ActionModeImpl(Context context, ActionBarContextView contextView, ActionMode.Callback callback, boolean isFloating) {
    this.context = context;
    this.contextView = contextView;
    this.callback = callback;
    menu = new MenuBuilder(contextView.getContext())
      .setDefaultShowAsAction(1);
    menu.setCallback(this);
    // Stores the isFloating argument, but isTitleOptional reads the context view rather than this
    // field.
    this.titleOptional = isFloating;
  }

  /* MenuBuilder.Callback calls */
  @Override
  public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
    return callback.onActionItemClicked(this, item);
  }

  @Override
  public void onMenuModeChange(MenuBuilder menu) {
    invalidate();
    contextView.l();
  }

  /* ActionMode calls */
  @Override
  public boolean isTitleOptional() {
    return this.contextView.j();
  }

  @Override
  public View getCustomView() {
    return customViewRef != null ? (View) customViewRef.get() : null;
  }

  @Override
  public Menu getMenu() {
    return menu;
  }

  @Override
  public MenuInflater getMenuInflater() {
    // A new inflater is created on every call, built on the context view's context.
    return new WrappedMenuInflater(this.contextView.getContext());
  }

  @Override
  public CharSequence getSubtitle() {
    return this.contextView.getSubtitle();
  }

  @Override
  public CharSequence getTitle() {
    return this.contextView.getTitle();
  }

  @Override
  public void setTitle(CharSequence title) {
    this.contextView.setTitle(title);
  }

  @Override
  public void setTitle(int resId) {
    // Resolves the string through the context given to the constructor, not the context view's,
    // then takes the CharSequence path.
    setTitle(this.context.getString(resId));
  }

  @Override
  public void finish() {
    if (this.finished) {
      return;
    }
    this.finished = true;
    this.callback.onDestroyActionMode(this);
  }

  @Override
  public void invalidate() {
    this.callback.onPrepareActionMode(this, menu);
  }

  @Override public void setSubtitle(CharSequence subtitle) {
    contextView.setSubtitle(subtitle);
  }

  @Override public void setTitleOptional(boolean titleOptional) {
    super.setTitleOptional(titleOptional);
    contextView.setTitleOptional(titleOptional);
  }

  @Override public void setCustomView(View view) {
    contextView.setCustomView(view);
    // Setting a null view clears the reference, so getCustomView returns null afterwards.
    customViewRef = view != null ? new WeakReference(view) : null;
  }

  @Override public void setSubtitleRes(int resId) {
    setSubtitle(context.getString(resId));
  }

}
