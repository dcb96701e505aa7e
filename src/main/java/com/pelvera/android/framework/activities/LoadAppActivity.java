/*
 * Shows the splash and loading screen while the application data loads. onCreate publishes the
 * activity through a static weak reference, picks a splash video, an image file or a default
 * image, and starts a NormalLoadAppTask unless the xoneApp object already holds one.
 * updateMessages and the show/hide and dialog methods check which thread they run on and repost
 * themselves to the UI thread when needed. The screen closes through quitActivity with RESULT_OK,
 * or with RESULT_CANCELED when an error dialog is dismissed. createLaunchIntent chooses this class
 * or its portrait or landscape subclass.
 */
package com.pelvera.android.framework.activities;

import androidx.core.content.res.ResourcesCompat;

import app.sound.SoundConfig;

import app.task2.NormalLoadAppTask;

import apng.ApngDecoder;
import apng.ApngException;

import config.ConfigException;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import app.gif.GifDrawable;
import app.gif.GifDecodeException;

import app.ui.dialogs.MessageBoxDialog;

import app.error.ImageUtils;
import com.pelvera.android.framework.FontIds;
import app.error.Throwables;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import app.backup.BugReportSender;
import app.backup.ResourceIds;

import exceptions.AppException;
import exceptions.AppLoadException;
import exceptions.MappingsException;

public class LoadAppActivity
	extends Activity
{
	/**
	 * Static, so one slot serves every instance; set in onCreate and cleared in onDestroy. It is a
	 * raw type, so getInstance casts on read.
	 */
	public static WeakReference	instanceRef;
	
	public RelativeLayout			splashLayout;
	
	public TextView				messageView;
	
	@Nullable
	public AlertDialog				errorDialog;
	
	@Nullable
	public MessageBoxDialog		infoDialog;
	
	public ProgressBar				progressBar;
	
	@Nullable
	public VideoView videoView;
	
	/**
	 * Filled lazily by logEvent the first time it logs.
	 */
	public String					logTag;

	/**
	 * Each call advances the bar by one step; onCreate sets the maximum to 3, so from the fourth
	 * message on only the text changes.
	 */
	public static void advanceProgressAndSetMessage(@NonNull LoadAppActivity activity, @NonNull CharSequence message)
	{
		final ProgressBar progressBar = activity.progressBar;
		if(progressBar != null) {
			progressBar.incrementProgressBy(1);
		}
		
		final TextView messageView = activity.messageView;
		if (messageView != null) {
			messageView.setText(message);
		}
	}
	
	/**
	 * Dismiss failures are printed and swallowed so the caller, such as onDestroy, carries on with
	 * its teardown.
	 */
	public static void dismissSafely(@Nullable Dialog dialog) {
		try
		{
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no activity has registered, when the reference was cleared or collected,
	 * or when the registered activity is already destroyed.
	 */
	@Nullable
	public static LoadAppActivity getInstance() {
		final WeakReference wRef = instanceRef;
		if(wRef == null) {
			return null;
		}
		
		final LoadAppActivity aInstance = (LoadAppActivity)wRef.get();
		if(aInstance == null || aInstance.isActivityDestroyed())
			return null;
		
		return aInstance;
	}
	
	/**
	 * Matching is exact and case-sensitive: "portrait" picks LoadAppActivityPortrait, "landscape"
	 * picks LoadAppActivityLandscape, and an empty value or anything else, such as "Portrait",
	 * picks the base class.
	 */
	@NonNull
	public static Intent createLaunchIntent() {
		final xoneApp app = xoneApp.get();
		final String orientation = app.getScreenOrientation();
		final Intent result = new Intent(Intent.ACTION_MAIN);
		if(TextUtils.isEmpty(orientation)) {
			return result.setClass(app, LoadAppActivity.class);
		}
		
		if(orientation.compareTo("portrait") == 0) {
			return result.setClass(app, LoadAppActivityPortrait.class);
		}
		
		if(orientation.compareTo("landscape") == 0) {
			return result.setClass(app, LoadAppActivityLandscape.class);
		}
		
		return result.setClass(app, LoadAppActivity.class);
	}

	/**
	 * Callable from any thread with either text or a string resource id. The live-instance check
	 * comes before the type check, so with no live activity even an unsupported type returns
	 * silently instead of throwing.
	 */
	@Keep
	public static void updateMessages(@NonNull Object textOrResourceId) {
		final LoadAppActivity activity = getInstance();
		// Messages are not shown while a splash video is in use
		if(activity == null || activity.videoView != null) {
			return;
		}
		
		final CharSequence message;
		if(textOrResourceId instanceof CharSequence) {
			// The text is converted to a plain String, so any styling spans are dropped.
			message = textOrResourceId.toString();
		}
		else if(textOrResourceId instanceof Number) {
			final int resourceId = ((Number)textOrResourceId).intValue();
			
			final Context context = activity.getApplicationContext();
			message = context.getResources().getText(resourceId);
		}
		else {
			throw new IllegalArgumentException("Unknown message class type");
		}
		
		// Empty text is logged and dropped without advancing the progress bar.
		if(TextUtils.isEmpty(message)) {
			Utils.logLine("SampleAppLog", "LoadAppActivity.doUpdateMessages(): Empty text received");
			return;
		}
		
		if(Utils.isMainThread()) {
			advanceProgressAndSetMessage(activity, message);
			return;
		}
		
		activity.runOnUiThread(() -> advanceProgressAndSetMessage(activity, message));
	}

	/**
	 * Stops playback, checking again after each one-second sleep until the view reports it is not
	 * playing; an interrupt ends the loop. The screen closes only if loading has already finished;
	 * otherwise it stays open after the skip.
	 */
	public final void onSkipClicked(View v) {
		final VideoView vv = videoView;
		if(vv != null) {
			while(vv.isPlaying()) {
				vv.stopPlayback();
				try
				{
					Thread.sleep(1000L);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			} 
		}
		
		final xoneApp app = xoneApp.get();
		if (app.loadFinished)
			quitActivity();
	}
	
	/**
	 * Sets the shared loadFinished flag to true and closes the screen whenever the video ends,
	 * whatever the load task's state.
	 */
	public final void onVideoCompleted(MediaPlayer mp) {
		final xoneApp app = xoneApp.get();
		app.loadFinished = true;
		
		final VideoView vv = videoView;
		if(vv != null) {
			vv.setVisibility(View.GONE);
		}
		
		quitActivity();
	}

	/**
	 * The On-Ui methods are the UI-thread bodies that the thread-checking variants below post with
	 * runOnUiThread.
	 */
	public final void hideProgressAndMessageOnUi() {
		progressBar.setVisibility(View.GONE);
		messageView.setVisibility(View.GONE);
	}
	
	public final void hideSplashOnUi() {
		splashLayout.setVisibility(View.GONE);
	}
	
	public final void showMessageDialogOnUi(int title, @Nullable String dialogType, @Nullable String message, @Nullable SoundConfig sound) {
		showMessageDialog(title, dialogType, message, sound);
	}
	
	public final void showProgressAndMessageOnUi() {
		progressBar.setVisibility(View.VISIBLE);
		messageView.setVisibility(View.VISIBLE);
	}

	public final void showSplashOnUi() {
		splashLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The default drawable is sized to the screen width; setSplashDrawable takes the height from
	 * the bitmap only when the drawable is a BitmapDrawable.
	 */
	public final void displayDefaultImage() {
		final Resources res = getResources();
		final int screenWidth = res.getDisplayMetrics().widthPixels;
		
		final Drawable bd = ResourcesCompat.getDrawable(res, Drawables.defaultSplash, null);
		
		setSplashDrawable(screenWidth, bd); 
	}

	/**
	 * The decoder is chosen by the lower-cased extension. WebP uses ImageDecoder only on API 28
	 * and later; gif uses GifDrawable; apng uses ApngDecoder; everything else goes through the
	 * cached bitmap loader. Example: "Splash.WEBP" on API 26 becomes "splash.webp", skips the
	 * first branch, matches neither gif nor apng, and is loaded as a bitmap.
	 */
	public final void showSplashImage(@NonNull File splashFile) throws IOException, GifDecodeException {
		final Resources res = getResources();
		final int screenWidth = res.getDisplayMetrics().widthPixels;
		final int screenHeight = 0;
		
		final long splashSize = splashFile.length();
		// File.length() is 0 for a missing file as well as for an empty one, so both cases end
		// here.
		if(splashSize <= 0L) {
			throw new IOException("Cannot load splash image " + splashFile.getAbsolutePath() + ", file size is " + splashSize + " bytes");
		}

		final String fileName = splashFile.getName().toLowerCase(Locale.US);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && fileName.endsWith(".webp")) {
			final ImageDecoder.Source source = ImageDecoder.createSource(splashFile);
			final Drawable result = ImageDecoder.decodeDrawable(source);
			// An animated WebP stays on its first frame until start is called.
			if(result instanceof AnimatedImageDrawable) {
				((AnimatedImageDrawable) result).start();
			}

			setSplashDrawable(screenWidth, result);
			return;
		}

		if(fileName.endsWith(".gif")) {
			final GifDrawable gifDrawable = new GifDrawable(splashFile, screenWidth, screenHeight);
			setSplashDrawable(screenWidth, gifDrawable);
			// Marking the drawable visible with restart set to true starts its animation from the
			// first frame.
			gifDrawable.setVisible(true, true);
			return;
		}
	
		if(fileName.endsWith(".apng")) {
			// The try-with-resources block closes the stream on both the return path and the
			// exception path.
			try(FileInputStream is = new FileInputStream(splashFile))
			{
				final Drawable result = ApngDecoder.decode(xoneApp.get(), is);
				setSplashDrawable(screenWidth, result);
				if(result instanceof AnimationDrawable) {
					((AnimationDrawable)result).start();
				}
				return;
			}
			catch(ApngException e)
			{
				// The checked ApngException is rethrown through Throwables.propagate, because the
				// method declares only IOException and GifDecodeException.
				throw Throwables.propagate(e);
			}
		}

		final Bitmap bitmap = ImageUtils.loadCachedBitmap(splashFile, screenWidth, screenHeight, false);
		if(bitmap == null) {
			throw new IOException("Cannot obtain bitmap from file " + splashFile.getAbsolutePath());
		}

		final Drawable bd = new BitmapDrawable(res, bitmap);
		setSplashDrawable(screenWidth, bd);
	}

	/**
	 * The progress bar and text are set to INVISIBLE rather than GONE, so they keep their layout
	 * space. The splash layout is stretched to fill its parent before the video starts.
	 */
	public final void prepareSplashVideo(@NonNull File splashVideoFile) {
		splashLayout.setBackground(null);
		progressBar.setVisibility(View.INVISIBLE);
		messageView.setVisibility(View.INVISIBLE);
		
		final ViewGroup.LayoutParams lp = splashLayout.getLayoutParams();
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

		playSplashVideo(splashVideoFile);
	}
	
	/**
	 * Logs only in debuggable builds. Example: in LoadAppActivityPortrait, logEvent("onCreate")
	 * logs "LoadAppActivityPortrait onCreate event fired."; a null method logs "unknown".
	 */
	public final void logEvent(@Nullable String method) {
		if(!Utils.isDebuggable(getApplicationContext())) {
			return;
		}
		
		final StringBuilder sb = new StringBuilder();
		if(TextUtils.isEmpty(logTag)) {
			logTag = getClass().getSimpleName();
		}
		
		if(TextUtils.isEmpty(logTag)) {
			// An empty simple name, as for an anonymous class, falls back to this fixed tag.
			logTag = "XoneBaseActivity";
		}
		sb.append(logTag);
		
		if(TextUtils.isEmpty(method)) {
			sb.append(" unknown").append(" event fired.");
		}
		else {
			sb.append(' ').append(method).append(" event fired.");
		}
		
		Utils.logMessage("SampleAppLog", sb);
	}

	public final Typeface getErrorTypeface() {
		return ResourcesCompat.getFont(getApplicationContext(), FontIds.messageFont);
	}
	
	public final void quitActivity() {
		Utils.logLine("SampleAppLog", "LoadAppActivity.quitActivity() invoked, result code: " + RESULT_OK);
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * For a BitmapDrawable the layout height is the bitmap's pixel height; any other drawable, or
	 * null, gets WRAP_CONTENT. Example: a 1080-pixel-wide screen and a 1920-pixel-tall bitmap give
	 * a 1080 by 1920 layout.
	 */
	public final void setSplashDrawable(int width, @Nullable Drawable drawable) {
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		if(drawable instanceof BitmapDrawable) {
			height = ((BitmapDrawable)drawable).getBitmap().getHeight();
		}

		splashLayout.setBackground(drawable);
		
		final ViewGroup.LayoutParams lp = splashLayout.getLayoutParams();
		lp.width = width;
		lp.height = height;
		splashLayout.setLayoutParams(lp);
	}
	
	/**
	 * Any previous info dialog is dismissed first, so only one is tracked; the new one is kept for
	 * onDestroy to dismiss.
	 */
	public MessageBoxDialog createInfoDialog() {
		dismissSafely(infoDialog);
		return infoDialog = new MessageBoxDialog(this);
	}

	/**
	 * Search order: splash.3gp and then splash.mp4 in the app path, then the same two names in the
	 * app's folder on external storage. The first regular file found wins. Returns null if none
	 * exists or if that folder is absent.
	 */
	@Nullable
	public final File findVideoSplash() {
		final xoneApp app = xoneApp.get();
		final String apkPath = app.getAppPath();
		final File result1 = new File(apkPath, "splash.3gp");
		if(result1.exists() && result1.isFile()) {
			return result1;
		}
		
		final File result2 = new File(apkPath, "splash.mp4");
		if(result2.exists() && result2.isFile()) {
			return result2;
		}
		
		final File exSd = Environment.getExternalStorageDirectory();
		final File xoneStorage = new File(exSd, "/xone/app_" + app.getAppName());
		if(!xoneStorage.exists()) {
			return null;
		}
		
		final File result3 = new File(xoneStorage, "splash.3gp");
		if(result3.exists() && result3.isFile()) {
			return result3;
		}
		
		final File result4 = new File(xoneStorage, "splash.mp4");
		if(result4.exists() && result4.isFile()) {
			return result4;
		}

		return null;
	}

	/**
	 * Tries jpg, png and gif through resolveLowerCasePath, then bmp, webp and apng through
	 * resolveFilesPath; the first path that exists wins, so a jpg hides a png of the same name.
	 */
	@Nullable
	public final File findSplashFile() {
		final xoneApp app = xoneApp.get();
		final String apkPath = app.getAppName();
		final String mappingsFileName = app.getAppPath();
		
		File resultFile = existingFile(Utils.resolveLowerCasePath(apkPath, mappingsFileName, "./splash.jpg"));
		if(resultFile != null) {
			return resultFile;
		}
		
		resultFile = existingFile(Utils.resolveLowerCasePath(apkPath, mappingsFileName, "./splash.png"));
		if(resultFile != null) {
			return resultFile;
		}
		
		resultFile = existingFile(Utils.resolveLowerCasePath(apkPath, mappingsFileName, "./splash.gif"));
		if(resultFile != null) {
			return resultFile;
		}
		
		resultFile = existingFile(Utils.resolveFilesPath(apkPath, mappingsFileName, "./splash.bmp", true));
		if(resultFile != null) {
			return resultFile;
		}
		
		resultFile = existingFile(Utils.resolveFilesPath(apkPath, mappingsFileName, "./splash.webp", true));
		if(resultFile != null) {
			return resultFile;
		}
		
		resultFile = existingFile(Utils.resolveFilesPath(apkPath, mappingsFileName, "./splash.apng", true));
		if(resultFile != null) {
			return resultFile;
		}

		return null;
	}
	
	/**
	 * Returns null for a null or empty path or a missing file. Unlike findVideoSplash, a directory
	 * also counts as existing here.
	 */
	@Nullable
	public final File existingFile(@Nullable String filePath) {
		if(TextUtils.isEmpty(filePath)) {
			return null;
		}
		
		final File f = new File(filePath);
		if(!f.exists())
			return null;
		
		return f;
	}
	
	/**
	 * The title depends on the first match among MappingsException, AppLoadException and
	 * AppException. A ConfigException, either thrown directly or as the immediate cause, keeps the
	 * generic title and loses the send-report button. Dismissing the dialog in any way calls
	 * onErrorDialogDismissed, which cancels and closes the screen.
	 */
	public void showError(@Nullable Throwable error) {
		if(error == null) {
			return;
		}
		
		String message = null;
		int errorTitle = StringIds.errorTitle;
		final Throwable cause = error.getCause();
		
		// Configuration errors are not offered for bug reporting
		boolean showSendButton = true;
		if(error instanceof MappingsException) {
			errorTitle = StringIds.mappingsErrorTitle;
			message = error.getMessage();
		}
		else if(error instanceof AppLoadException) {
			errorTitle = StringIds.appLoadErrorTitle;
			message = error.getMessage();
		}
		else if(error instanceof AppException) {
			errorTitle = StringIds.appErrorTitle;
			message = error.getMessage();
		}
		else if(error instanceof ConfigException) {
			showSendButton = false;
			message = error.getMessage();
		}
		else if(cause instanceof ConfigException) {
			showSendButton = false;
			message = cause.getMessage();
		}
		else {
			message = error.getMessage();
		}

		if(TextUtils.isEmpty(message)) {
			// An error without a message text still shows a description built from the exception
			// itself.
			message = Utils.describeException(error);
		}
		
		final String translatedString = message;
		final String errorStack = Utils.stackTraceToString(error);
		
		final AlertDialog.Builder builder = XoneBaseActivity.createMessageDialogBuilder(this, null, message, Utils::dismissDialogListener);
		builder.setTitle(errorTitle);
		
		if(showSendButton) {
			final Context appContext = getApplicationContext();
			final View bugReportRoot = findViewById(android.R.id.content);
			// The send-report button passes the content root through a weak reference, plus the
			// message and stack trace captured above.
			final WeakReference rootRef = new WeakReference(bugReportRoot);
			final DialogInterface.OnClickListener neutralButtonListener = (di, which) -> {
				final BugReportSender task = new BugReportSender(appContext, rootRef, translatedString, errorStack);
				task.start();
				di.dismiss();
			};
			
			builder.setNeutralButton(ResourceIds.sendReport, neutralButtonListener);
		}
		else {
			builder.setNeutralButton(null, null);
		}
		
		errorDialog = builder.create();
		errorDialog.setOwnerActivity(this);
		errorDialog.setOnDismissListener(this::onErrorDialogDismissed);
		errorDialog.show();
		
		// The message view exists only after show(), so the error font is applied afterwards.
		@Nullable
		final TextView errorTextView = errorDialog.findViewById(android.R.id.message);
		if(errorTextView != null) {
			final Typeface typeFace = getErrorTypeface();
			errorTextView.setTypeface(typeFace);
		}
	}
	
	/**
	 * Kept as a method so that getInstance and showMessageDialog share one destroyed check, which
	 * subclasses can override.
	 */
	public boolean isActivityDestroyed() {
		return isDestroyed();
	}
	
	public void hideProgressAndMessage() {
		if(Utils.isMainThread()) {
			progressBar.setVisibility(View.GONE);
			messageView.setVisibility(View.GONE);
			return;
		}
		
		runOnUiThread(this::hideProgressAndMessageOnUi);
	}
	
	public void hideSplash() {
		if(Utils.isMainThread()) {
			splashLayout.setVisibility(View.GONE);
			return;
		}
		
		runOnUiThread(this::hideSplashOnUi);
	}
	
	/**
	 * Returns silently once the activity is destroyed. Off the main thread it posts
	 * showMessageDialogOnUi, which calls back into this method; this time the main-thread branch
	 * runs after repeating the destroyed check.
	 */
	public void showMessageDialog(int title, @Nullable String dialogType, @Nullable String message, @Nullable SoundConfig sound) {
		if(isActivityDestroyed()) {
			return;
		}
		
		if(Utils.isMainThread()) {
			final MessageBoxDialog dialog = createInfoDialog();
			dialog.configure(title, sound, dialogType, message);
			dialog.show();
			return;
		}
		
		runOnUiThread(() -> showMessageDialogOnUi(title, dialogType, message, sound));
	}
	
	public void showProgressAndMessage() {
		if(Utils.isMainThread()) {
			progressBar.setVisibility(View.VISIBLE);
			messageView.setVisibility(View.VISIBLE);
			return;
		}
		
		runOnUiThread(this::showProgressAndMessageOnUi);
	}

	public void showSplash() {
		if(Utils.isMainThread()) {
			splashLayout.setVisibility(View.VISIBLE);
			return;
		}
		
		runOnUiThread(this::showSplashOnUi);
	}

	/**
	 * Stores the found view in videoView. If the layout has no such view, the field stays null and
	 * updateMessages keeps showing messages. Returning false from the error listener leaves the
	 * error to VideoView's default handling.
	 */
	public final void playSplashVideo(@NonNull File videoFile) {
		videoView = findViewById(ViewIds.splashVideo);
		if(videoView == null) {
			return;
		}
		
		videoView.setVideoPath(videoFile.getAbsolutePath());
		videoView.setMediaController(null);
		videoView.setOnPreparedListener(mp -> {
		});
		videoView.setOnCompletionListener(this::onVideoCompleted);
		videoView.setOnErrorListener((mp, what, extra) -> false);
		
		final Button skipButton = findViewById(ViewIds.skipButton);
		if(skipButton != null) {
			skipButton.setVisibility(View.VISIBLE);
			skipButton.setOnClickListener(this::onSkipClicked);
		}
		
		videoView.requestFocus();
		videoView.setVisibility(View.VISIBLE);
		videoView.start();
	}
	
	/**
	 * Closes at once when there is no video or it is not playing; while it plays, completion or
	 * the skip button closes the screen instead.
	 */
	public void finishIfNotPlaying() {
		final VideoView vv = videoView;
		if (vv == null) {
			quitActivity();
			return;
		}
		
		if(!vv.isPlaying()) {
			quitActivity();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		logEvent("onCreate");
		// A window feature must be requested before content is added, so this call precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.loadAppActivity);
		
		// Registering here lets static callers such as updateMessages reach this activity through
		// getInstance.
		instanceRef = new WeakReference(this);
		
		try
		{
			final Window w = getWindow();
			WindowManager.LayoutParams windowParams = w.getAttributes();
			windowParams.dimAmount = 0.5f;
			w.setFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			
			splashLayout = findViewById(ViewIds.splashLayout);

			progressBar = findViewById(ViewIds.progressBar);
			messageView = findViewById(ViewIds.messageText);
			
			// Sized so that three progress messages fill the bar.
			progressBar.setMax(3);
			
			// A splash video wins over a splash image, which wins over the default image
			final File splashVideoFile = findVideoSplash();
			if(splashVideoFile != null) {
				prepareSplashVideo(splashVideoFile);
			}
			else {
				final File splashFile = findSplashFile();
				if(splashFile != null) {
					showSplashImage(splashFile);
				}
				else {
					displayDefaultImage();
				}
			}
			
			final xoneApp app = xoneApp.get();
			final Object loadTask = app.getLoadAppFuture();
			// A new load task starts only if none exists; an existing task, finished or still
			// running, prevents a new one.
			if(loadTask != null) {
				return;
			}
			
			// The future is stored on the xoneApp object rather than on the activity, so a later
			// onCreate in a new instance sees it and skips starting another task.
			app.setLoadAppFuture(new NormalLoadAppTask().runSeriallyAsyncTask());
		}
		catch(Exception e)
		{
			showError(e);
		}
	}
	
	/**
	 * Clearing the static reference makes getInstance return null. Both dialogs are dismissed so
	 * none is left attached to the finished activity.
	 */
	@Override
	public void onDestroy() {
		logEvent("onDestroy");
		
		if(instanceRef != null) {
			instanceRef.clear();
			instanceRef = null;
		}

		dismissSafely(errorDialog);

		dismissSafely(infoDialog);
		
		super.onDestroy();
	}

	/**
	 * Restores the text and progress saved under the keys used by onSaveInstanceState; a missing
	 * progress key reads as 0. An existing load task turns on the indeterminate indicator.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		logEvent("onRestoreInstanceState");
		
		super.onRestoreInstanceState(savedInstanceState);
		
		final String message = savedInstanceState.getString("LoadAppActivity-name");
		if(message != null) {
			messageView.setText(message);
		}
		
		progressBar.setProgress(savedInstanceState.getInt("LoadAppActivity-progressvalue"));
		
		final xoneApp app = xoneApp.get();
		final Object loadTask = app.getLoadAppFuture();
		if(loadTask != null) {
			setProgressBarIndeterminateVisibility(true);
		}
	}

	/**
	 * Empty text is not saved, so on restore the view keeps whatever text it already has.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		logEvent("onSaveInstanceState");
		
		super.onSaveInstanceState(outState);
		
		final CharSequence message = messageView.getText();
		if(message != null) {
			final String stringMessage = message.toString();
			if(!TextUtils.isEmpty(stringMessage)) {
				outState.putString("LoadAppActivity-name", stringMessage);
			}
		}

		outState.putInt("LoadAppActivity-progressvalue", progressBar.getProgress());
	}
	
	/**
	 * Besides cancelling and finishing the screen, this sets the shared loadFinished flag to true.
	 */
	public void onErrorDialogDismissed(@Nullable DialogInterface dialog) {
		if(dialog != null)
			dialog.dismiss();
		
		setResult(RESULT_CANCELED);
		finish();
		final xoneApp app = xoneApp.get();
		app.loadFinished = true;
	}
}
