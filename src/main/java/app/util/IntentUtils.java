/*
 * Static helpers for reading, writing and describing Android Intents without null checks at each
 * call site. The read helpers share one pattern: a null intent or an empty key yields the caller's
 * default, and otherwise the value comes from the intent or its extras Bundle. inspectIntent
 * builds a multi-line text report, using inspectIntentFlags to list set FLAG_ACTIVITY_ constants
 * by reflection and BundleUtils to describe extras. logIntent sends that report to Utils.log. The
 * put helpers return the same intent for chaining, or null when the arguments were rejected.
 */
package app.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import app.error.Reflect;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IntentUtils {

	/**
	 * Adds a newline only when the builder already holds text, so lines are separated without a
	 * leading blank line: on an empty builder "A" then "B" gives "A\nB".
	 */
	public static void appendLine(StringBuilder builder, String line) {

		if (builder.length() != 0) {
			builder.append("\n");
		}
		builder.append(line);

	}

	/**
	 * The report gives explicit or implicit, then package and class for explicit intents, then the
	 * action, a blank-line-free flag list and the extras description, in that order; a null intent
	 * gives a one-line message instead.
	 */
	public static StringBuilder inspectIntent(Intent intent) {

		StringBuilder builder = new StringBuilder();

		if (intent == null) {
			return builder.append("inspectIntent(): intent == null");
		}

		final ComponentName component = intent.getComponent();

		if (component != null) {

			final String pkgName = component.getPackageName();
			final String className = component.getClassName();

			builder.append("Explicit intent.\nPackage: ");

			if (!TextUtils.isEmpty(pkgName)) {
				builder.append(pkgName);
			} else {
				builder.append(" Not set");
			}

			builder.append("\nClass: ");

			if (!TextUtils.isEmpty(className)) {
				builder.append(className);
			} else {
				builder.append(" Not set");
			}

		} else {
			builder.append("Implicit intent");
		}

		builder.append("\nIntent action: ");

		final String intentAction = intent.getAction();

		if (!TextUtils.isEmpty(intentAction)) {
			builder.append(intentAction);
		} else {
			builder.append("Not set");
		}

		builder.append('\n');

		// Intent flags
		final StringBuilder flagsSb = inspectIntentFlags(intent);

		// Extras
		final StringBuilder extrasSb = BundleUtils.describeExtras(intent.getExtras());

		return builder
				.append(flagsSb)
				.append('\n')
				.append(extrasSb)

		;
	}

	public static boolean hasFlag(Intent intent, int flag) {

		if (intent == null) {
			return false;
		}

		final int flags = intent.getFlags();

		return Utils.isFlagSet(String.valueOf(flags), flag);
	}

	public static void logIntent(String app, Intent intent) {
		final StringBuilder inspection = inspectIntent(intent);

		Utils.log(app, inspection);
	}

	public static StringBuilder inspectIntentFlags(Intent intent) {

		StringBuilder builder = new StringBuilder();

		if (intent == null) {
			return builder.append("inspectIntentFlags(): intent == null");
		}

		// Collects the Intent class's public fields by reflection and keeps the ones whose names
		// start with FLAG_ACTIVITY_; other flag families are not reported.
		final List<Field> fields = Reflect.getPublicFields(Intent.class);
		final List<Field> flagFields = new ArrayList<Field>();

		for (Field field : fields) {

			final String name = field.getName();

			if (name.startsWith("FLAG_ACTIVITY_")) {
				flagFields.add(field);
			}

		}

		final int intentFlags = intent.getFlags();

		for (Field field : flagFields) {

			// Each matched field is read as a static value and unboxed as an Integer, so this
			// depends on every FLAG_ACTIVITY_ field being an int constant.
			final int flagValue = (Integer) Reflect.readStaticField(field);

			// A constant counts as set only when all of its bits are present: with intent flags
			// 0b0110, a constant 0b0100 matches and a constant 0b1100 does not.
			if ((intentFlags & flagValue) == flagValue) {
				appendLine(builder, field.getName());
			}
		}

		// The builder is still empty here only when no constant matched, because appendLine is the
		// only writer.
		if (builder.length() <= 0) {
			builder.append("No flags were set on this intent");
		}

		return builder;
	}

	/**
	 * The context must be non-null. MATCH_DEFAULT_ONLY limits the query to activities that accept
	 * CATEGORY_DEFAULT, which are the ones an implicit startActivity can reach. The result is true
	 * when at least one activity matches.
	 */
	public static boolean isActionResolvable(Context context, String action) {

		final Context appContext = context.getApplicationContext();

		final PackageManager pm = appContext.getPackageManager();

		final Intent intent = new Intent(action);

		final int flags = PackageManager.MATCH_DEFAULT_ONLY;

		final List<ResolveInfo> list = pm.queryIntentActivities(intent, flags);

		return list.size() > 0;
	}

	public static void clearFlag(Intent intent, int flag) {

		if (intent == null) {
			return;
		}

		// Intent.removeFlags exists from API 26. Older versions clear the bits by hand: flags
		// 0b1011 with flag 0b0010 become 0b1011 & ~0b0010 = 0b1001.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.removeFlags(flag);
			return;
		}

		final int currentFlags = intent.getFlags();

		final int newFlags = currentFlags & ~flag;

		intent.setFlags(newFlags);

	}

	/**
	 * Each top-level key becomes an extra of the same name. Strings, booleans and numbers are
	 * Serializable and are stored. Nested JSONObject and JSONArray values, and JSONObject.NULL,
	 * are neither Parcelable nor Serializable, so they are skipped without error. A null argument
	 * gives an empty intent.
	 */
	public static Intent intentFromJson(JSONObject jRequest) throws JSONException {

		Intent intent = new Intent();

		if (jRequest == null) {
			return intent;
		}

		final Iterator<String> keys = jRequest.keys();

		while (keys.hasNext()) {

			final String key = keys.next();

			final Object value = jRequest.get(key);

			// This branch comes first so a value that is both Parcelable and Serializable goes
			// through the Parcelable overload of putExtra.
			if (value instanceof Parcelable) {
				intent.putExtra(key, (Parcelable) value);
				continue;
			}

			if (value instanceof Serializable) {
				intent.putExtra(key, (Serializable) value);
			}

		}

		return intent;
	}

	/**
	 * Returns "" rather than null when the intent or its action is missing.
	 */
	public static String getAction(Intent i) {
		return getActionOr(i, "");
	}

	public static String getActionOr(Intent i, String defaultValue) {

		if (i == null) {
			return defaultValue;
		}

		final String action = i.getAction();

		if (action == null) {
			return defaultValue;
		}

		return action;
	}

	public static boolean getBooleanExtra(Intent intent, String name, boolean defaultValue) {

		if (intent == null | TextUtils.isEmpty(name)) {
			return defaultValue;
		}

		final Bundle extras = intent.getExtras();

		// containsKey separates an absent key from a stored false, so only a missing key falls
		// back to defaultValue. Bundle.getBoolean gives false for a key holding a non-boolean.
		if (extras == null || !extras.containsKey(name)) {
			return defaultValue;
		}

		return extras.getBoolean(name);
	}

	public static Uri getActivityData(Activity a) {

		if (a == null) {
			return null;
		}

		final Intent i = a.getIntent();

		if (i == null) {
			return null;
		}

		return i.getData();
	}

	/**
	 * @param intent Optional Intent
	 * @return Uri in case there is one on the intent
	 */
	public static Uri getData(Intent intent) {

		if (intent == null) {
			return null;
		}

		return intent.getData();
	}

	// Extras

	public static Bundle getExtras(Intent intent) {

		if (intent == null) {
			return null;
		}

		return intent.getExtras();
	}

	public static int getActivityIntExtra(Activity a, String name, int defaultValue) {

		if (a == null) {
			return defaultValue;
		}

		// A null getIntent() result is handled by getIntExtraOr's null check.
		return getIntExtraOr(a.getIntent(), name, defaultValue);
	}

	public static int getIntExtra(Intent intent, String key) {
		return getIntExtraOr(intent, key, 0);
	}

	public static int getIntExtraOr(Intent intent, String key, int defaultValue) {

		if (intent == null | TextUtils.isEmpty(key)) {
			return defaultValue;
		}

		return intent.getIntExtra(key, defaultValue);
	}

	/**
	 * Returns a new implicit intent for the action only when isActionResolvable finds a
	 * default-category activity, otherwise null.
	 */
	public static Intent resolveIntent(Context context, String action) {

		if (!isActionResolvable(context, action)) {
			return null;
		}

		return new Intent(action);
	}

	public static Intent getIntentExtra(Intent intent, String key) {
		return getIntentExtraOr(intent, key, null);
	}

	public static Intent getIntentExtraOr(Intent intent, String key, Intent defaultValue) {

		if (intent == null | TextUtils.isEmpty(key)) {
			return defaultValue;
		}

		// The extra is cast to Intent on assignment, so a Parcelable of another type under this
		// key fails the cast. An absent key gives the default.
		final Intent extra = intent.getParcelableExtra(key);

		if (extra == null) {
			return defaultValue;
		}

		return extra;
	}

	public static long getLongExtraOr(Intent intent, String key, long defaultValue) {

		if (intent == null | TextUtils.isEmpty(key)) {
			return defaultValue;
		}

		return intent.getLongExtra(key, defaultValue);
	}

	public static Parcelable getParcelableExtra(Intent intent, String key) {
		return getParcelableExtraOr(intent, key, null);
	}

	public static Parcelable getParcelableExtraOr(Intent intent, String key, Parcelable defaultValue) {

		if (intent == null | TextUtils.isEmpty(key)) {
			return defaultValue;
		}

		final Bundle extras = intent.getExtras();

		if (extras == null) {
			return defaultValue;
		}

		// Only an absent key gives the default; a key present with a null value returns null.
		if (!extras.containsKey(key)) {
			return defaultValue;
		}

		return extras.getParcelable(key);
	}

	public static Serializable getSerializableExtraOr(Intent intent, String key, Serializable defaultValue) {

		if (intent == null | TextUtils.isEmpty(key)) {
			return defaultValue;
		}

		final Serializable ret = intent.getSerializableExtra(key);

		if (ret == null) {
			return defaultValue;
		}

		return ret;
	}

	public static short getShortExtra(Intent intent, String key) {
		return getShortExtraOr(intent, key, (short) 0);
	}

	public static short getShortExtraOr(Intent intent, String key, short defaultValue) {

		if (intent == null | TextUtils.isEmpty(key)) {
			return defaultValue;
		}

		return intent.getShortExtra(key, defaultValue);
	}

	public static String getStringExtra(Intent intent, String key) {
		return getStringExtraOr(intent, key, null);
	}

	public static String getStringExtraOr(Intent intent, String key, String defaultValue) {

		if (intent == null | TextUtils.isEmpty(key)) {
			return defaultValue;
		}

		// Reads the extra as a CharSequence so both String and other CharSequence extras come back
		// as a String through toString().
		final CharSequence value = intent.getCharSequenceExtra(key);

		if (value == null) {
			return defaultValue;
		}

		return value.toString();
	}

	public static ArrayList getStringArrayListExtraOr(Intent intent, String key, ArrayList defaultValue) {

		if (intent == null | TextUtils.isEmpty(key)) {
			return defaultValue;
		}

		final ArrayList arrayList = intent.getStringArrayListExtra(key);

		if (arrayList == null) {
			return defaultValue;
		}

		return arrayList;
	}

	public static Uri getUriExtra(Intent intent, String key) {
		return getUriExtraOr(intent, key, null);
	}

	public static Uri getUriExtraOr(Intent intent, String key, Uri defaultValue) {

		if (intent == null | TextUtils.isEmpty(key)) {
			return defaultValue;
		}

		final Bundle extras = intent.getExtras();

		if (extras == null) {
			return defaultValue;
		}

		if (!extras.containsKey(key)) {
			return defaultValue;
		}

		// The generic getParcelable result is cast to Uri on return, so a non-Uri Parcelable under
		// the key fails the cast. As with getParcelableExtraOr, a present key holding null returns
		// null.
		return extras.getParcelable(key);
	}

	// Extras

	public static Intent putIntExtra(Intent intent, String key, int value) {

		// putExtra returns the intent itself, so callers get the same object back for chaining, or
		// null when nothing was written.
		if (intent == null | TextUtils.isEmpty(key)) {
			return null;
		}

		return intent.putExtra(key, value);
	}

	public static Intent putParcelableExtra(Intent intent, String key, Parcelable value) {

		if (intent == null | TextUtils.isEmpty(key)) {
			return null;
		}

		return intent.putExtra(key, value);
	}

	public static Intent putStringExtra(Intent intent, String key, String value) {

		if (intent == null | TextUtils.isEmpty(key)) {
			return null;
		}

		return intent.putExtra(key, value);
	}

}
