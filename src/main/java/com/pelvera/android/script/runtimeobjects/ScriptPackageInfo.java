/*
 * Exposes one installed Android package to scripts: its name, label, description, icon, version,
 * SDK levels, APK path, enabled flag and manifest meta-data. One constructor resolves
 * ApplicationInfo and PackageInfo by package name, the other wraps copies already resolved by the
 * caller, and both hand the finished object to addFunctions. Script calls come through Invoke,
 * which lowercases the name and dispatches to the public getters, while GetTypeInfo answers
 * signature lookups from a static table keyed by the same lowercased names. Meta-data is absent
 * from a lookup made with flags 0, so it is fetched on first use and cached in applicationInfo.
 * Icons are rendered to PNG files through toBitmap and toPngFile.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import app.core.AppContext;
import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.StateConstants;
import app.error.Throwables;
import invocation.CallContext;
import app.script.ScriptDescriptor;
import app.util.BundleUtils;
import app.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

/**
 *
 * Takes an application package name as the argument and returns an Object<br>
 * with properties and methods for retrieving detailed information about the package.
 *
 */
@Keep
@ScriptAllowed
@SuppressWarnings("UnusedDeclaration")
public final class ScriptPackageInfo extends BaseFunction implements IRuntimeObject {
    /**
     * Used by getIcon, whose application context must be an AppContext to supply the version name
     * and language for path resolution.
     */
    private final Context context;
    private final PackageManager packageManager;
    private final ApplicationInfo applicationInfo;
    private final PackageInfo packageInfo;
    /**
     * Set only by the name-based constructor; the wrapping constructor leaves it null, so call()
     * then relies on packageInfo alone.
     */
    private final String sPackageName;

    /**
     * Built once at class load; every key is lowercased with Locale.US, so lookups ignore the
     * casing a script uses.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

    /**
     * Looks up the installed package with the given name.
     * <p>
     * The package is reported as a framework package when its manifest declares the meta-data
     * <strong>isXOneFramework</strong> with the value <strong>true</strong>.
     * </p>
     */
    public ScriptPackageInfo(final Context context, final PackageManager packageManager, final String sPackageName)
    {
        super();

        if (context == null)
            throw new IllegalArgumentException("context == null");
        if (packageManager == null)
            throw new IllegalArgumentException("packageManager == null");
        // The message says null, but an empty string is rejected here as well.
        if (TextUtils.isEmpty(sPackageName))
            throw new IllegalArgumentException("sPackageName == null");

        this.context = context;
        this.packageManager = packageManager;
        this.sPackageName = sPackageName;

        // Both lookups use flags 0, so applicationInfo.metaData stays unloaded until
        // getMetaDataInternal fetches it.
        try {
            this.applicationInfo = packageManager.getApplicationInfo (this.sPackageName, 0);
            this.packageInfo = packageManager.getPackageInfo (this.sPackageName, 0);
        }
        catch (final PackageManager.NameNotFoundException cause) {
            // The NameNotFoundException is turned into an IllegalArgumentException, and the
            // original exception is not attached as its cause.
            throw new IllegalArgumentException("Package " + this.sPackageName + " not found");
        }

        // Registration runs last, after every final field has been assigned.
        XOneJavascript.addFunctions(this);
    }

    /**
     * Wraps package information that has already been resolved.
     */
    public ScriptPackageInfo(
            final Context context,
            final PackageManager packageManager,
            final ApplicationInfo applicationInfo,
            final PackageInfo packageInfo
    ) {
        super();

        if (context == null)
            throw new IllegalArgumentException("context == null");
        if (packageManager == null)
            throw new IllegalArgumentException("packageManager == null");
        if (applicationInfo == null)
            throw new IllegalArgumentException("applicationInfo == null");
        if (packageInfo == null)
            throw new IllegalArgumentException("packageInfo == null");

        this.context = context;
        this.packageManager = packageManager;
        this.applicationInfo = applicationInfo;
        this.packageInfo = packageInfo;
        // No name is kept; the package name stays available through applicationInfo.packageName.
        this.sPackageName = null;

        XOneJavascript.addFunctions(this);
    }

    private AppContext getApp() {
        return (AppContext) context.getApplicationContext();
    }

    /**
     * Returns the cached bundle when present; otherwise it queries again with GET_META_DATA and
     * stores the result back into applicationInfo, which is shared with whoever supplied it. A
     * package that declares no meta-data still yields null, and each later call repeats the query.
     */
    private Bundle getMetaDataInternal() {
        if (applicationInfo == null)
            return null;

        final Bundle cBundle = applicationInfo.metaData;
        if (cBundle != null)
            return cBundle;

        try {
            applicationInfo.metaData = packageManager.getApplicationInfo(
                    applicationInfo.packageName,
                    PackageManager.GET_META_DATA
            ).metaData;

            return applicationInfo.metaData;
        } catch (final PackageManager.NameNotFoundException cause) {
            // Happens if the package is gone by the time the meta-data is first requested; the
            // checked exception is passed to Throwables.propagate and thrown from there.
            throw Throwables.propagate(cause);
        }
    }

    /**
     * Creates a new instance that describes the same package as this one.
     */
    @Override
    public Object call(
            org.mozilla.javascript.Context cx,
            Scriptable scope,
            Scriptable thisObj,
            Object[] args
    ) {
        // Runs when a script calls this object as a function. The new instance shares this one's
        // Context, PackageManager and info objects, so there is no second package lookup; only an
        // instance holding neither info nor name reaches the NullPointerException.
        if(packageInfo != null) {
            /* the package information is already resolved, so it can be reused directly */
            return new ScriptPackageInfo(
                    context,
                    packageManager,
                    applicationInfo,
                    packageInfo
            );
        } else if (!TextUtils.isEmpty(sPackageName)) {
            /* resolve the package again by its name */
            return new ScriptPackageInfo(context, packageManager, sPackageName);
        } else {
            throw new NullPointerException();
        }
    }

    @Override
    public String getName() {
        return "PackageInfo";
    }

    /**
     * Registers one descriptor per script-visible method, all with StateConstants.firstState.
     * GetIcon is the only one that declares a parameter, TargetPath.
     */
    private static Map<String, MethodSignature> createTypeInfoData() {
        final Map<String, MethodSignature> result = new Hashtable<>();

        ScriptDescriptor scFunction = new ScriptDescriptor("GetPackageName", StateConstants.firstState);
        result.put(scFunction.getName().toLowerCase(Locale.US), scFunction);

        scFunction = new ScriptDescriptor("GetLabel", StateConstants.firstState);
        result.put(scFunction.getName().toLowerCase(Locale.US), scFunction);

        scFunction = new ScriptDescriptor("GetDescription", StateConstants.firstState);
        result.put(scFunction.getName().toLowerCase(Locale.US), scFunction);

        scFunction = new ScriptDescriptor("GetIcon", StateConstants.firstState);
        scFunction.addParameter("TargetPath", 1, false);
        result.put(scFunction.getName().toLowerCase(Locale.US), scFunction);

        scFunction = new ScriptDescriptor("GetVersionName", StateConstants.firstState);
        result.put(scFunction.getName().toLowerCase(Locale.US), scFunction);

        scFunction = new ScriptDescriptor("GetVersionCode", StateConstants.firstState);
        result.put(scFunction.getName().toLowerCase(Locale.US), scFunction);

        scFunction = new ScriptDescriptor("GetMinSdkVersion", StateConstants.firstState);

        result.put(scFunction.getName().toLowerCase(Locale.US), scFunction);
        scFunction = new ScriptDescriptor("GetPackagePath", StateConstants.firstState);

        result.put(scFunction.getName().toLowerCase(Locale.US), scFunction);
        scFunction = new ScriptDescriptor("GetMetaData", StateConstants.firstState);
        result.put(scFunction.getName().toLowerCase(Locale.US), scFunction);

        scFunction = new ScriptDescriptor("IsFramework", StateConstants.firstState);
        result.put(scFunction.getName().toLowerCase(Locale.US), scFunction);

        scFunction = new ScriptDescriptor("IsLive", StateConstants.firstState);
        result.put(scFunction.getName().toLowerCase(Locale.US), scFunction);

        scFunction = new ScriptDescriptor("IsEnabled", StateConstants.firstState);
        result.put(scFunction.getName().toLowerCase(Locale.US), scFunction);

        return result;
    }

    @Override
    public ScriptStack getScope() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String sObjectName, Object[] args) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    /**
     * Example: "GetIcon" becomes "geticon" and returns the descriptor that declares TargetPath.
     * Unknown names return null, and a null sName throws from toLowerCase.
     */
    @Override
    public MethodSignature GetTypeInfo(String sName) {
        final String methodName = sName.toLowerCase(Locale.US);

        if (mapTypeInfo.containsKey(methodName))
            return mapTypeInfo.get(methodName);

        return null;
    }

    @Override
    public Object Invoke(
            String sName,
            CallContext cc,
            Object[] args
    ) {
        // Example: "GETVERSIONCODE" and "getVersionCode" both become "getversioncode" and reach
        // getVersionCode(). Only geticon receives args; every other case ignores them.
        final String methodName = sName.toLowerCase(Locale.US);
        switch (methodName) {
            case "getpackagename":
                return getPackageName();
            case "islive":
                return isLive();
            case "getlabel":
                return getLabel();
            case "isframework":
                return isFramework();
            case "geticon":
                return getIcon(args);
            case "getminsdkversion":
                return getMinSdkVersion();
            case "getversionname":
                return getVersionName();
            case "getversioncode":
                return getVersionCode();
            case "getpackagepath":
                return getPackagePath();
            case "isenabled":
                return isEnabled();
            case "getmetadata":
                return getMetaData();
            case "getdescription":
                return getDescription();
        }

        // The message keeps the caller's original casing of the name.
        throw new IllegalArgumentException(getName() + ": Function/method/property " + sName + " not implemented.");
    }

    /**
     *
     * @return The currently-installed package <strong>target_sdk</strong>.
     */
    @ScriptAllowed
    public int getTargetSdkVersion() {
        return applicationInfo.targetSdkVersion;
    }

    /**
     *
     * @return The currently-installed package <strong>min_sdk</strong>.
     */
    @ScriptAllowed
    public int getMinSdkVersion() {
        // ApplicationInfo.minSdkVersion exists only from API 24 (N), so older devices get an
        // exception rather than a default value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
           return applicationInfo.minSdkVersion;
        }
        throw new UnsupportedOperationException("getMinSdkVersion() is only available on Android >= 7.X.X");
    }

    @ScriptAllowed
    public String getPackageName() {
        return applicationInfo.packageName;
    }

    @ScriptAllowed
    public String getLabel() {
        final CharSequence cs = applicationInfo.loadLabel(packageManager);
        // Null or empty labels become "", so scripts never receive null.
        return TextUtils.isEmpty(cs) ? "" : cs.toString();
    }

    @ScriptAllowed
    public String getDescription() {
        // loadDescription returns null when the package declares no description; that case, and an
        // empty one, become "".
        final CharSequence cs = applicationInfo.loadDescription(packageManager);
        return TextUtils.isEmpty(cs) ? "" : cs.toString();
    }

    /**
     * A BitmapDrawable that already holds a bitmap returns that same bitmap, not a copy. Otherwise
     * the drawable is drawn into a new ARGB_8888 bitmap at its intrinsic size, so a 48x48 vector
     * gives 48x48. Drawables reporting no intrinsic size, such as -1, get a 1x1 bitmap. A null
     * drawable throws at getIntrinsicWidth.
     */
    public static Bitmap toBitmap(final Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        final Bitmap bitmap;
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(bitmap);
        // draw() paints into the drawable's bounds, so they are set to the whole canvas first;
        // this changes the bounds of the drawable passed in.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     *
     * @param drawable - The drawable image
     * @param targetPath - The output (PNG) file
     * @return The generated PNG
     */
    public static File toPngFile(final Drawable drawable, final File targetPath)
    {
        // A bare relative file name has no parent, so directory creation is skipped. An existing
        // or creatable parent passes, and a failed mkdirs on a missing parent aborts before any
        // file is opened.
        final File parent = targetPath.getParentFile();
        if ((parent != null) && (!parent.exists()) && (!parent.mkdirs()))
            throw new IllegalArgumentException("Cannot create parent directory " + parent);

        FileOutputStream fos = null;
        Bitmap bitmap = null;
        try
        {
            bitmap = toBitmap(drawable);
            fos = new FileOutputStream(targetPath);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos))
                throw new RuntimeException("Cannot compress drawable to PNG file");

            return targetPath;
        }
        catch (final FileNotFoundException cause)
        {
            // Raised for example when targetPath is a directory or cannot be opened for writing.
            throw Throwables.propagate(cause);
        }
        finally
        {
            // The stream and any bitmap created here are released on both success and failure.
            Utils.closeQuietly(fos);
            // toBitmap may return the drawable's own bitmap, and recycling that would break the
            // drawable, so only a bitmap created here is recycled.
            if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() != bitmap)
                Utils.recycleBitmap(bitmap);
        }
    }

    /**
     *
     * @param args Ruta de destino del icono.
     * @return Ruta absoluta del PNG generado, null si el paquete no tiene icono.
     */
    @ScriptAllowed
    public String getIcon(final Object... args) {
        // GetIcon takes exactly one argument, the target path, validated by the Utils helpers
        // before it is read.
        Utils.checkArgsPresent("GetIcon", args);
        Utils.checkArgCount("GetIcon", args, 1);

        final String sTarget = StringUtils.asString(args[0]);
        if (TextUtils.isEmpty(sTarget))
            throw new IllegalArgumentException("GetIcon" + "(): Empty target path argument");

        final AppContext cContext = getApp();
        // The script path is resolved through Utils.getFile with the app's version name and
        // language, not used verbatim.
        final File targetPath = Utils.getFile(
                cContext.getVersionName(),
                cContext.getLanguage(),
                sTarget, false, 1);
        final Drawable iconDrawable = applicationInfo.loadIcon(packageManager);
        // A null drawable returns null without writing anything; otherwise the PNG is written and
        // its absolute path returned.
        return iconDrawable == null ? null : toPngFile(iconDrawable, targetPath).getAbsolutePath();
    }

    @ScriptAllowed
    public String getVersionName()  {
		// PackageInfo.versionName can be null when the manifest sets no version name.
		return packageInfo.versionName;
    }

    @ScriptAllowed
    public int getVersionCode()  {
		// Reads the int versionCode field, which holds only the low 32 bits of the platform's long
		// version code.
		return packageInfo.versionCode;
    }

    @ScriptAllowed
    public String getPackagePath() {
        // sourceDir is the full path to the package's base APK.
        return applicationInfo.sourceDir;
    }

    @ScriptAllowed
    public boolean isEnabled() {
        // Reflects ApplicationInfo as it was fetched at construction or by the caller, not a fresh
        // query.
        return applicationInfo.enabled;
    }

    @ScriptAllowed
    public boolean isLive()  {
        // Reads the boolean meta-data "isXOneLive", with false as the default passed when the
        // bundle or key is missing.
        return BundleUtils.getBoolean(getMetaDataInternal(), "isXOneLive", false);
    }

    @SuppressWarnings("SameParameterValue")
    @ScriptAllowed
    public boolean isFramework()  {
        return BundleUtils.getBoolean(getMetaDataInternal(), "isXOneFramework", false);
    }

    @ScriptAllowed
    public ScriptBundleWrapper getMetaData() {
        // The bundle passed to the wrapper is null when the package declares no meta-data.
        return new ScriptBundleWrapper(getMetaDataInternal());
    }
}
