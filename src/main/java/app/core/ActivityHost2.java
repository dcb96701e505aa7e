/*
 * Declares the operations a screen host offers to the views and scripts that drive it. It covers
 * result and permission callbacks, dialogs, toasts and messages, the soft keyboard, file picking,
 * delayed actions, control lookup returning a ResultFuture, selection and page state, and
 * Activity-style calls such as startActivityForResult, runOnUiThread and setActivityResult. It
 * also reports its lifecycle (busy, finishing, destroyed, closing) and, through Cancellable,
 * cancellation, which ChronometerTicker checks before each tick. AppContext.getControllerFor hands
 * out instances per data object.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;

import com.pelvera.interfaces.IXoneObject;

import app.config.DialogSettings;
import app.permissions.PermissionListener;

import app.task3.ResultFuture;

import java.util.Set;

public interface ActivityHost2 extends ErrorReporter, ViewFinder, Cancellable, PermissionListener, ViewState {
    ResultCallback getResultHandler();

    void setDimensions(int width, int height);

    ResultFuture findControl(IXoneObject obj, int mode);

    int getCurrentPage();

    Integer getRequestCode();
    void setSelectedItems(Set items);
    void showMessage(IXoneObject obj, String title, CharSequence message);
    void dismissDialog2();
    void registerListener(DialogSettings settings);
    void setMenuItemsEnabled(boolean enabled, Set items);
    void setRefreshChildren(boolean refreshChildren);
    ResultFuture findControlFor(IXoneObject obj);
    /**
     * executeActionAfterDelay, hideSoftwareKeyboard, pickFile and showSoftwareKeyboard take
     * untyped Object varargs and return int, so the compiler checks neither the number nor the
     * types of their arguments; caller and implementer must agree on them.
     */
    int executeActionAfterDelay(Object... args);
    Context getApplicationContext();
    IXoneObject getDataObject();
    Handler getHandler();
    Intent getIntent();

    int getMaxScreenHeight();

    int getMaxScreenWidth();

    PackageManager getPackageManager();
    void setProgressVisible(boolean show);
    int hideSoftwareKeyboard(Object... args);
    void unregisterListener(DialogSettings settings);
    boolean isVisible();
    void setRequestedOrientation2(int orientation);
    int pickFile(Object... args);
    void showDialog2(int id, CharSequence title, CharSequence message);
    void showToast(String message);

    int relayout();
    void runOnUiThread(Runnable action);
    void setActivityResult(int resultCode, Intent data);
    void setSelectedView(View view);

    void setSelectedProp(String propName);

    int showSoftwareKeyboard(Object... args);

    void startActivity(Intent intent);
    void startActivityForResult(Intent intent, int requestCode);

    boolean isBusy();

    boolean canGoBack();

    // Activity state, as the screens give it
    boolean isFinishing();

    boolean isDestroyed();

    boolean isClosing();

    void handleError(Throwable error);

    void finishScreen();

    void setPageIndex(int page);
}
