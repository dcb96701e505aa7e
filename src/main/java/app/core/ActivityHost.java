/*
 * Defines the screen host that other code drives. It covers the context, launching activities, the
 * subtitle and back button, a progress dialog, numbered dialogs, activity results and closing. It
 * also extends PermissionListener and ErrorReporter, so one host object both receives permission
 * callbacks and shows errors.
 */
package app.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import app.permissions.PermissionListener;

public interface ActivityHost extends PermissionListener, ErrorReporter {

  /**
   * getApplicationContext, startActivity, finish and the int-based dialog methods match
   * android.app.Activity signatures, so an Activity subclass already satisfies them.
   */
  Context getApplicationContext();

  void startActivity(Intent intent);

  void setSubtitleText(String text);

  void setBackEnabled(boolean value);

  boolean isActive();

  void launchTarget(
      String appName,
      boolean isRecovery,
      boolean isNfc,
      Parcelable parcelable,
      Bundle extra,
      Intent shareIntent);

  void refreshScreen();

  ProgressDialog getProgressDialog();

  void hideProgressDialog();

  void handleActivityResult(int requestCode, Intent data);

  void closeScreen();

  void finish();

  void finishWithResult(int resultCode, Intent data);

  void showDialog(int dialogId);

  void dismissDialog(int dialogId);

  void removeDialog(int dialogId);
}
