/*
 * Lets scripts animate a view. SetTarget picks the view, either as a View or as a control name
 * looked up through the host's GetControl. Each setter checks its arguments, the API level and the
 * target, converts its values on the calling thread, and hands a task to TaskExecutors; the task
 * drives the shared ViewPropertyAnimator or builds an ObjectAnimator or ValueAnimator and keeps it
 * in the animator field. Duration, repeat count, repeat mode and interpolation name are stored on
 * the instance and only read when a task builds an animator, so scripts must set them before the
 * setter that creates it. Stop and Cancel act on the animators already created, and Invoke routes
 * script calls by lowercased name to the public methods.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.ScriptUtils;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlendMode;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.Keep;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.task3.TaskExecutors;

import app.util.ValueConverter;
import app.util.StringUtils;

import app.error.Throwables;

import app.script.ScriptDescriptor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

import app.core.Cancellable;
import app.core.ErrorReporter;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.ActivityHost2;
import app.core.AppContext;

import invocation.CallContext;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.HONEYCOMB_MR1;
import static android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
import static android.os.Build.VERSION_CODES.JELLY_BEAN;
import static android.os.Build.VERSION_CODES.LOLLIPOP;
import static android.os.Build.VERSION_CODES.S;
import android.text.TextUtils;
import static android.view.ViewAnimationUtils.createCircularReveal;
import static app.core.StateConstants.firstState;

@ScriptAllowed
@Keep
@TargetApi(HONEYCOMB_MR1)
public final class Animation extends BaseFunction implements IRuntimeObject {
    /**
     * Application context, used only to reach Resources for dp-to-pixel conversion.
     */
    private final Context context;
    /**
     * The context passed to the constructor, cast to AppContext; it supplies the fragment manager
     * (used as the ActivityHost2 host) and the stack size used when scaling dimensions.
     */
    private final AppContext app;

    /**
     * Target view; it is set together with viewPropertyAnimator in setTarget, and
     * doTargetViewSetCheck requires both.
     */
    private View view;
    /**
     * Duration in milliseconds; zero or less leaves the default duration of the background-color
     * and reveal animators unchanged.
     */
    private long nDuration;
    /**
     * Copied into each ValueAnimator or ObjectAnimator when it is built, so a change after that
     * has no effect on that animator.
     */
    private int nRepeatCount;
    private int nRepeatMode;
    private ViewPropertyAnimator viewPropertyAnimator;
    /**
     * Most recent animator built by a queued task (color fade, width, height or circular reveal);
     * each new one replaces the last, and only that one is reached by SetDuration and Stop.
     */
    private Animator animator;
    /**
     * Interpolator class name checked by doInterpolatorCheck and turned into an instance by
     * getInterpolator each time an animator is built.
     */
    private String sInterpolation;

    /**
     * Built once when the class loads and only read afterwards.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

    // Script-visible methods and the type codes of their parameters
    private static Map<String, MethodSignature> createTypeInfoData() {
        // Keys are lowercased with Locale.US, matching the lowercasing in GetTypeInfo and Invoke,
        // so script method names are looked up without regard to case.
        Map<String, MethodSignature> result = new Hashtable<String, MethodSignature>();
        ScriptDescriptor sd;

		sd = new ScriptDescriptor("SetTarget", firstState);
        sd.addParameter("target", 8, false);
		result.put(sd.getName().toLowerCase(Locale.US), sd);

		sd = new ScriptDescriptor("SetX", firstState);
        sd.addParameter("xpos", 5, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetY", firstState);
        sd.addParameter("ypos", 5, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetZ", firstState);
        sd.addParameter("zpos", 5, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetAlpha", firstState);
        sd.addParameter("alpha", 5, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetRotation", firstState);
        sd.addParameter("rotation", 5, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetRelativeRotation", firstState);
        sd.addParameter("rotation", 5, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetRelativeX", firstState);
        sd.addParameter("relativeX", 5, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetRelativeY", firstState);
        sd.addParameter("relativeY", 5, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetRelativeZ", firstState);
        sd.addParameter("relativeZ", 5, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetScaleX", firstState);
        sd.addParameter("scaleX", 5, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetScaleY", firstState);
        sd.addParameter("scaleY", 5, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetRelativeScaleX", firstState);
        sd.addParameter("relativeScaleX", 5, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetRelativeScaleY", firstState);
        sd.addParameter("relativeScaleY", 5, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("GetDuration", firstState);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetDuration", firstState);
        sd.addParameter("duration", 3, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("Cancel", firstState);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetStartCallback", firstState);
        sd.addParameter("callback", 8, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetEndCallback", firstState);
        sd.addParameter("callback", 8, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

		sd = new ScriptDescriptor("SetWidth", firstState);
        sd.addParameter("width", 5, false);
		result.put(sd.getName().toLowerCase(Locale.US), sd);

		sd = new ScriptDescriptor("SetHeight", firstState);
        sd.addParameter("height", 5, false);
		result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetBackgroundColor", firstState);
        sd.addParameter("bgcolor", 5, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetInterpolation", firstState);
        sd.addParameter("interpolation", 5, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetCircularReveal", firstState);
        sd.addParameter("dx", 5, false);
        sd.addParameter("dy", 5, false);
        sd.addParameter("reveal", 6, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("Start", firstState);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("Stop", firstState);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

		sd = new ScriptDescriptor("SetRepeatCount", firstState);
        sd.addParameter("count", 2, false);
		result.put(sd.getName().toLowerCase(Locale.US), sd);

		sd = new ScriptDescriptor("SetRepeatMode", firstState);
        sd.addParameter("mode", 2, false);
		result.put(sd.getName().toLowerCase(Locale.US), sd);

        sd = new ScriptDescriptor("SetEffect", firstState);
        sd.addParameter("params", 8, false);
        result.put(sd.getName().toLowerCase(Locale.US), sd);

		return result;
	}

    /**
     * Throws instead of returning a flag, so the script call fails before any work is queued; for
     * example, SetZ needs LOLLIPOP (21) and fails on API 20.
     */
    private void doApiLevelCheck(String sFunctionName, int nRequiredLevel) {
        if (SDK_INT < nRequiredLevel) {
            throw new UnsupportedOperationException(sFunctionName + "(): This animation is only available on API level equal or greater than " + nRequiredLevel);
        }
    }

    /**
     * Rejects null, empty and unknown names. This list has to match the cases in getInterpolator;
     * a name accepted here but missing there would quietly become linear.
     */
    private static void doInterpolatorCheck(String sInterpolatorName) {
        if (TextUtils.isEmpty(sInterpolatorName)) {
            throw new IllegalArgumentException("Invalid interpolator argument");
        }

        switch(sInterpolatorName) {
            case "LinearInterpolator":
            case "AccelerateInterpolator":
            case "AccelerateDecelerateInterpolator":
            case "AnticipateInterpolator":
            case "AnticipateOvershootInterpolator":
            case "BounceInterpolator":
            case "CycleInterpolator":
            case "DecelerateInterpolator":
            case "FastOutSlowInInterpolator":
            case "LinearOutSlowInInterpolator":
            case "FastOutLinearInInterpolator":
            case "OvershootInterpolator":
                break;
            default:
                throw new IllegalArgumentException("Invalid interpolator value " + sInterpolatorName);
        }
    }

    /**
     * Both fields are assigned together in setTarget, so either one being null means SetTarget has
     * not succeeded yet.
     */
    private void doTargetViewSetCheck(String sFunctionName) {
        if ((this.view == null) || (this.viewPropertyAnimator == null)) {
            throw new IllegalStateException(sFunctionName + "(): Target view not set");
        }
    }

    /**
     * Returns null for an empty name, a host that is not an IRuntimeObject, or a host that reports
     * it is cancelled; getViewFromScript turns that null into an error for the script. Exceptions
     * from GetControl are rethrown through Throwables.propagate.
     */
    private View findControlInLastEditView(String sControlName) {
        if (TextUtils.isEmpty(sControlName)) {
            return null;
        }

        // The fragment manager is cast to ActivityHost2 before the IRuntimeObject test below.
        Cancellable activity = (ActivityHost2) this.app.getFragmentManager();
        if (!(activity instanceof IRuntimeObject))
            return null;

        if (activity.isCancelled()) {
            return null;
        }

        try {
            return (View) ((IRuntimeObject) activity).Invoke("GetControl", CallContext.Method, new Object[]{ sControlName });
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Converts a size string to pixels. The suffix is tested in order: "dp", then "p", then "%",
     * then a bare number. For example, "20dp" scales 20 with scaleValue and then converts dp to
     * px; "50%" with nMaxScreenSize 800 gives 400. A prefix that is not an integer makes parseInt
     * throw NumberFormatException.
     */
    private int getDimensionFromString(String str_size, int nStackSize, int nMaxScreenSize, int nReferenceSize) {
        int nRet = 0;

        if (TextUtils.isEmpty(str_size)) {
            return nRet;
        }

        str_size = str_size.trim();
        // "dp" is checked before "p" because "20dp" also contains "p"; with the order reversed the
        // "d" would reach parseInt.
        int nIndex = str_size.indexOf("dp");
        if (nIndex >= 0) {
            /* DP value */
            nRet = (int)Utils.dpToPxRes(
                    this.getResources(),
                    Utils.scaleValue(
                            Integer.parseInt(str_size.substring(0, nIndex)), nStackSize, nReferenceSize
                    )
            );
        } else {
            // Any string containing "p" that was not caught as "dp" ends up here, so for "10px"
            // only the "10" before the "p" is parsed.
            nIndex = str_size.indexOf("p");
            if (nIndex >= 0) {
                /* Pixel value */
                nRet = Utils.scaleValue(
                        Integer.parseInt(str_size.substring(0, nIndex)), nStackSize, nReferenceSize
                );
            } else {
                nIndex = str_size.indexOf("%");
                if (nIndex >= 0) {
                    // A negative reference size means the size cannot be resolved, so the result
                    // is WRAP_CONTENT. Otherwise nMaxScreenSize takes precedence when it is zero
                    // or more; every caller in this class passes the same value for both.
                    if (nReferenceSize >= 0) {
                        if (nMaxScreenSize < 0) {
                            nRet = (int) (((float) Integer.parseInt(str_size.substring(0, nIndex))/100) * nReferenceSize);
                        } else {
                            nRet = (int) (((float) Integer.parseInt(str_size.substring(0, nIndex))/100) * nMaxScreenSize);
                        }
                    } else {
                        nRet = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                } else {
                    int nValue = Integer.parseInt(str_size);
                    // A bare number counts as pixels when the stack size is positive and as dp
                    // otherwise. For example, "30" with a stack size of 0 goes through dpToPxRes.
                    if (nStackSize > 0) {
                        /* Pixel value, no suffix */
                        nRet = Utils.scaleValue(
                                nValue, nStackSize, nReferenceSize
                        );
                    } else {
                        /* DP value */
                        nRet = (int)Utils.dpToPxRes(
                                this.getResources(),
                                Utils.scaleValue(
                                        nValue, nStackSize, nReferenceSize
                                )
                        );
                    }
                }
            }
        }

        return nRet;
    }

    /**
     * Resolves a script height string against the host's maximum screen height, which serves as
     * both the screen limit and the reference size.
     */
    private int getHeight(String str_height) {
        ActivityHost2 activity = (ActivityHost2) this.app.getFragmentManager();
        int nStackSize = this.app.getStackSize();
        int nMaxScreenHeight = activity.getMaxScreenHeight();

        return this.getDimensionFromString(str_height, nStackSize, nMaxScreenHeight, nMaxScreenHeight);
    }

    @SuppressWarnings("RedundantSuppression")
    private TimeInterpolator getInterpolator() {
        // Null or empty means no SetInterpolation call was made, so linear is used. A new instance
        // is returned on every call, so animators never share an interpolator.
        if (TextUtils.isEmpty(sInterpolation)) {
            return new LinearInterpolator();
        }

        switch(this.sInterpolation) {
            case "LinearInterpolator":
                return new LinearInterpolator();
            case "AccelerateInterpolator":
                return new AccelerateInterpolator();
            case "AccelerateDecelerateInterpolator":
                return new AccelerateDecelerateInterpolator();
            case "AnticipateInterpolator":
                return new AnticipateInterpolator();
            case "AnticipateOvershootInterpolator":
                return new AnticipateOvershootInterpolator();
            case "BounceInterpolator":
                return new BounceInterpolator();
            case "CycleInterpolator":
                // The argument 2 makes the interpolator run two full cycles over the animation.
                return new CycleInterpolator(2);
            case "DecelerateInterpolator":
                return new DecelerateInterpolator();
            case "FastOutSlowInInterpolator":
                return new FastOutSlowInInterpolator();
            case "LinearOutSlowInInterpolator":
                return new LinearOutSlowInInterpolator();
            case "FastOutLinearInInterpolator":
                return new FastOutLinearInInterpolator();
            case "OvershootInterpolator":
                return new OvershootInterpolator();
            default:
                return new LinearInterpolator();
        }
    }

    private Resources getResources() {
        return this.context.getResources();
    }

    /**
     * The value is converted to an int and then to a string with no suffix, so
     * getDimensionFromString always takes the bare-number branch. For example, 12.7 becomes "12"
     * or "13" according to ValueConverter.toInt.
     */
    private int getScaledHeight(Object value) {
        ActivityHost2 activity = (ActivityHost2) this.app.getFragmentManager();
        String sHeight = String.valueOf(ValueConverter.toInt(value));
        int nStackSize = this.app.getStackSize();
        int nMaxScreenHeight = activity.getMaxScreenHeight();

        return this.getDimensionFromString(sHeight, nStackSize, nMaxScreenHeight, nMaxScreenHeight);
    }

    /**
     * Same route as getScaledHeight, but against the maximum screen width, and with
     * app.getVersionCode() passed as the stack-size argument that picks between pixel and dp
     * conversion.
     */
    private int getScaledWidth(Object value) {
        ActivityHost2 activity = (ActivityHost2) this.app.getFragmentManager();
        String sWidth = String.valueOf(ValueConverter.toInt(value));
        int nStackSize = this.app.getVersionCode();
        int nMaxScreenWidth = activity.getMaxScreenWidth();

        return this.getDimensionFromString(sWidth, nStackSize, nMaxScreenWidth, nMaxScreenWidth);
    }

    @SuppressWarnings("UnusedReturnValue")
    private View getViewFromScript(String sFunctionName, Object controlRec) {
        View viewReturn;

        if (controlRec instanceof View) {
            viewReturn = (View) controlRec;
        } else if (controlRec instanceof CharSequence) {
            String sControlID = controlRec.toString();

            if (TextUtils.isEmpty(sControlID)) {
                throw new IllegalArgumentException(sFunctionName + "(): Empty property name attribute");
            }

            viewReturn = findControlInLastEditView(sControlID);

            if (viewReturn == null) {
                throw new IllegalArgumentException(sFunctionName + "(): Cannot find control " + sControlID + " in the last visible window");
            }
        } else if (controlRec == null) {
            throw new IllegalArgumentException(sFunctionName + "(): Empty control parameter");
        } else {
            throw new IllegalArgumentException(sFunctionName + "(): Parameter must be an instance of a control or a string containing the name of a property in the current collection");
        }

        return viewReturn;
    }

    /**
     * String counterpart of getScaledWidth: the string keeps its suffix, so "50%" or "20dp" are
     * honoured here.
     */
    private int getWidth(String str_width) {
        ActivityHost2 activity = (ActivityHost2) this.app.getFragmentManager();
        int nStackSize = this.app.getVersionCode();
        int nMaxScreenWidth = activity.getMaxScreenWidth();

        return this.getDimensionFromString(str_width, nStackSize, nMaxScreenWidth, nMaxScreenWidth);
    }

    /**
     * Per-frame listener for setHeight. It writes the rounded value into the layout params and
     * reassigns them so that a new layout pass happens (for example, 120.6 becomes 121). It does
     * nothing once the view's ActivityHost2 context reports it is cancelled.
     */
    private void onUpdateHeight(View view, ValueAnimator animation) {
        final Context context = view.getContext();
        if ((context instanceof ActivityHost2) && ((ActivityHost2) context).isCancelled()) {
            return;
        }

        float value = (Float) animation.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = Math.round(value);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Width counterpart of onUpdateHeight: same cancellation check, and it rounds into
     * layoutParams.width.
     */
    private void onUpdateWidth(View view, ValueAnimator animation) {
        final Context context = view.getContext();
        if ((context instanceof ActivityHost2) && ((ActivityHost2) context).isCancelled()) {
            return;
        }

        float value = (Float) animation.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = Math.round(value);
        view.setLayoutParams(layoutParams);
    }

    /**
     * A null task is ignored. A block lambda that returns null binds to the Callable overload
     * below; the other lambdas here go to this Runnable overload.
     */
    private void postOnUiThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        TaskExecutors.submitRunnable(runnable);
    }

    private void postOnUiThread(Callable<?> runnable) {
        if (runnable == null) {
            return;
        }

        TaskExecutors.submitCallable(runnable);
    }

    /**
     * Static, so the app context is passed in rather than read from the instance. Any exception
     * from the script callback is logged through the host's ErrorReporter, or printed if there is
     * no host, and is never rethrown into the animation.
     */
    private static void runCallback(AppContext app, Object callback) {
        try {
            XOneJavascript.invokeOnObject(callback);
        } catch (Exception e) {
            ErrorReporter errorReporter = (ActivityHost2)app.getFragmentManager();
            if (errorReporter != null) {
                errorReporter.logError(e);
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * The given context must implement AppContext because of the cast. Only its application
     * context is kept for resources. The instance is registered with XOneJavascript so scripts can
     * reach it.
     */
    @Keep
    public Animation(final Context context, final IXoneApp runtime) {
        this.context = context.getApplicationContext();
        this.app = (AppContext) context;
        XOneJavascript.addFunctions(this);
    }

    @Override
    public String getName() {
        return "Animation";
    }

    @Override
	public ScriptStack getScope()
	{
        return null;
    }

    @Override
	public MethodSignature GetTypeInfo(String sFunctionName) {
		// Locale.US keeps the lowercasing independent of the device locale, so keys such as
		// "setinterpolation" match under any locale.
		String sLcFunctionName = sFunctionName.toLowerCase(Locale.US);

		if (mapTypeInfo.containsKey(sLcFunctionName)) {
			return mapTypeInfo.get(sLcFunctionName);
		} else {
			return null;
		}
	}

    @Override
	public Object GetPropertyManager(String property, Object[] args) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
	public Object Invoke(String sFunctionName, CallContext context, Object[] args)
	{
		// Both "setbackgroundcolor" and "setbgcolor" go to setBackgroundColor. Any other name
		// throws UnsupportedOperationException.
		switch(sFunctionName.toLowerCase(Locale.US))
		{
            case "setcircularreveal":
                return this.setCircularReveal(args);
			case "setx":
                return this.setX(args);
			case "sety":
                return this.setY(args);
			case "setz":
			    return this.setZ(args);
			case "setalpha":
                return this.setAlpha(args);
			case "setrotation":
				return this.setRotation(args);
            case "setrelativerotation":
                return this.setRelativeRotation(args);
            case "setrelativex":
                return this.setRelativeX(args);
			case "setrelativey":
                return this.setRelativeY(args);
            case "setrelativez":
                return this.setRelativeZ(args);
            case "setscalex":
                return this.setScaleX(args);
            case "setscaley":
                return this.setScaleY(args);
            case "setrelativescalex":
                return this.setRelativeScaleX(args);
            case "setrelativescaley":
                return this.setRelativeScaleY(args);
            case "getduration":
			    return this.getDuration();
			case "setduration":
                return this.setDuration(args);
            case "setrepeatcount":
                return this.setRepeatCount(args);
            case "setrepeatmode":
                return this.setRepeatMode(args);
            case "cancel":
                return this.cancel();
            case "setstartcallback":
                return this.setStartCallback(args);
            case "setendcallback":
                return this.setEndCallback(args);
            case "setwidth":
                return this.setWidth(args);
            case "setheight":
                return this.setHeight(args);
            case "setbackgroundcolor":
			case "setbgcolor":
                return this.setBackgroundColor(args);
            case "setinterpolation":
                return this.setInterpolation(args);
            case "settarget":
                return this.setTarget(args);
            case "start":
                return this.start(args);
            case "stop":
                return this.stop(args);
            case "seteffect":
                return this.setEffect(args);
			default:
				throw new UnsupportedOperationException(getName() + ": Function/method/property " + sFunctionName + " not implemented.");
		}
	}

    @Override
    public Object call(final org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObject, final Object[] args) {
        // Calling the object as a function from JavaScript creates a fresh instance from the
        // stored application context, so that context must also be an AppContext for the
        // constructor cast to succeed.
        return new Animation(this.context, null);
    }

    @ScriptAllowed
    public Animation setAlpha(final Object... args) {
        Utils.checkArgsPresent("SetAlpha", args);
        Utils.checkArgCount("SetAlpha", args, 1);

        this.doApiLevelCheck("SetAlpha", HONEYCOMB_MR1);
        this.doTargetViewSetCheck("SetAlpha");
        final float alpha = ValueConverter.toFloat(args[0]);
        this.postOnUiThread(
                () -> viewPropertyAnimator.alpha(alpha)
        );

        return this;
    }

    @ScriptAllowed
    @Deprecated
    public Animation setBgcolor(Object... args) {
        return this.setBackgroundColor(args);
    }

    @ScriptAllowed
    public Animation setBackgroundColor(final Object... args) {
        Utils.checkArgsPresent("setBackgroundColor", args);
        Utils.checkArgCount("setBackgroundColor", args, 2);

        this.doApiLevelCheck("setBackgroundColor", HONEYCOMB_MR1);
        this.doTargetViewSetCheck("setBackgroundColor");

        final String sStartColor = StringUtils.toStringOr(args[0], null),
                sFinalColor = StringUtils.toStringOr(args[1], null);

        if (TextUtils.isEmpty(sStartColor)) {
            throw new IllegalArgumentException("setBackgroundColor" + "(): Empty source color");
        }

        if (TextUtils.isEmpty(sFinalColor)) {
            throw new IllegalArgumentException("setBackgroundColor" + "(): Empty target color");
        }

        final int nStartColor = Color.parseColor(sStartColor),
                nFinalColor = Color.parseColor(sFinalColor);

        this.postOnUiThread(
            () -> doSetBackgroundColor(nStartColor, nFinalColor)
        );

        return this;
    }

    /**
     * Runs from the queued task. A null view ends it quietly instead of throwing, because the task
     * may run after the state it was queued with has changed.
     */
    public void doSetBackgroundColor(final int nStartColor, final int nFinalColor) {
        if (this.view == null) {
            return;
        }

        ObjectAnimator colorFade = ObjectAnimator.ofInt(this.view, "backgroundColor", nStartColor, nFinalColor);
        this.animator = colorFade;

        if (colorFade == null) {
            return;
        }

        if (this.nDuration > 0) {
            colorFade.setDuration(this.nDuration);
        }

        // ArgbEvaluator blends each color channel separately; plain int interpolation of packed
        // ARGB values would pass through unrelated colors.
        colorFade.setEvaluator(new ArgbEvaluator());
        colorFade.setRepeatCount(this.nRepeatCount);
        colorFade.setRepeatMode(this.nRepeatMode);
        // Repeat settings and interpolation are read here, when the task runs, so they only take
        // effect if they were set before SetBackgroundColor was queued.
        colorFade.setInterpolator(this.getInterpolator());
        colorFade.start();
    }

    @ScriptAllowed
    public Animation setCircularReveal(final Object... args) {
        Utils.checkArgsPresent("SetCircularReveal", args);
        Utils.checkArgCount("SetCircularReveal", args, 3);

        this.doApiLevelCheck("SetCircularReveal", LOLLIPOP);
        this.doTargetViewSetCheck("SetCircularReveal");
        // The reveal center is scaled like X and Y positions; the third argument picks reveal
        // (true) or hide (false).
        final int dx = this.getScaledWidth(args[0]),
            dy = this.getScaledHeight(args[1]);
        final boolean bReveal = StringUtils.toBoolean(args[2]);
        this.postOnUiThread(
            () -> doCircularReveal(dx, dy, bReveal)
        );

        return this;
    }

    @TargetApi(LOLLIPOP)
    @SuppressWarnings({"WeakerAccess","RedundantSuppression"})
    public void doCircularReveal(int cx, int cy, boolean reveal) {
        // get the final radius for the clipping circle
        float finalRadius = (float) Math.hypot(Math.max(cx, this.view.getWidth() - cx),
                Math.max(cy, this.view.getHeight() - cy));

        if (reveal) {
            this.animator = createCircularReveal(this.view, cx, cy, 0, finalRadius);
        } else {
            this.animator = createCircularReveal(this.view, cx, cy, finalRadius, 0);
        }

        if (this.nDuration > 0) {
            this.animator.setDuration(this.nDuration);
        }

        this.animator.setInterpolator(this.getInterpolator());
        // Makes the view visible when a reveal starts and sets it to GONE when a hide ends, so a
        // hidden view does not keep its space after the circle closes.
        this.animator.addListener(new VisibilityListener(this.view, reveal));
        this.animator.start();
    }

    @SuppressWarnings({"UnusedReturnValue","RedundantSuppression"})
    @ScriptAllowed
    public Animation setDuration(final Object... args) {
        Utils.checkArgsPresent("SetDuration", args);
        Utils.checkArgCount("SetDuration", args, 1);

        this.doApiLevelCheck("SetDuration", HONEYCOMB_MR1);
        this.doTargetViewSetCheck("SetDuration");

        // Stored before the task is queued, so animators built later pick it up even if this task
        // has not run yet.
        this.nDuration = ValueConverter.toLong(args[0]);
        this.postOnUiThread(
            () -> {
                // The block lambda returns null, which makes it a Callable and sends it to the
                // Callable overload of postOnUiThread.
                viewPropertyAnimator.setDuration(nDuration);
                if (animator == null) {
                    return null;
                }
                // The duration is copied to the current animator only while it has not started; a
                // running animator keeps its duration.
                if (!animator.isStarted()) {
                    animator.setDuration(nDuration);
                }

                return null;
            }
        );

        return this;
    }

    @ScriptAllowed
    @SuppressLint("NewApi")
    public Animation setEffect(final Object... args) {
        Utils.checkArgCount("SetEffect", args, 1);

        final NativeObject script = (NativeObject) args[0];
        String effect = ScriptUtils.getStringOr(script, "effect", "none");

        if (TextUtils.isEmpty(effect)) {
            effect = "none";
        }

        // Requires API S because RenderEffect does not exist on earlier levels. The effect name is
        // read before this check, but no effect is built before it.
        this.doApiLevelCheck("SetEffect", S);
        final String[] effects = effect.split("\\|");
        final ArrayList<RenderEffect> fx = new ArrayList<>();

        for (String s : effects) {
            switch (s) {
                // "none" discards the effects collected so far, so "blur|none" ends with an empty
                // list and the view's render effect is removed.
                case "none":
                    fx.clear();
                    break;
                case "blur": {
                    final float radius_x = ScriptUtils.getFloat(script, "radiusX", 0);
                    final float radius_y = ScriptUtils.getFloat(script, "radiusY", 0);

                    // A blur with both radii at zero or below is skipped instead of added as a
                    // no-op effect.
                    if (radius_x > 0 || radius_y > 0) {
                        fx.add(RenderEffect.createBlurEffect(radius_x, radius_y, Shader.TileMode.MIRROR));
                    }

                    break;
                }
                case "saturation": {
                    final float saturation = ScriptUtils.getFloat(script, "saturation", 0);

                    // A saturation of zero or below is skipped, so this path cannot produce a
                    // fully desaturated (grayscale) image.
                    if (saturation > 0) {
                        ColorMatrix mx = new ColorMatrix();
                        mx.setSaturation(saturation);

                        fx.add(RenderEffect.createColorFilterEffect(new ColorMatrixColorFilter(mx)));
                    }

                    break;
                }
                default:
                    throw new IllegalArgumentException("SetEffect(): Unknown effect argument " + s);
            }
        }

        // Without a target the effect string is still checked, including the unknown-name error,
        // but nothing is applied.
        if (this.view == null) {
            return this;
        }

        if (fx.isEmpty()) {
            this.view.setRenderEffect(null);
        } else {
            RenderEffect ef = null;

            // Effects are combined in list order: each new one becomes the destination and the
            // combined result so far the source of a DST_ATOP blend. For example, [blur,
            // saturation] gives createBlendModeEffect(saturation, blur, DST_ATOP).
            for (RenderEffect re : fx) {
                if (ef == null) {
                    ef = re;
                } else {
                    ef = RenderEffect.createBlendModeEffect(re, ef, BlendMode.DST_ATOP);
                }
            }

            this.view.setRenderEffect(ef);
        }

        return this;
    }

    @TargetApi(JELLY_BEAN)
    @ScriptAllowed
    public Animation setEndCallback(final Object... args) {
        Utils.checkArgsPresent("SetEndCallback", args);
        Utils.checkArgCount("SetEndCallback", args, 1);

        this.doApiLevelCheck("SetEndCallback", JELLY_BEAN);
        this.doTargetViewSetCheck("SetEndCallback");

        final Object callback = args[0];
        this.postOnUiThread(
            () -> viewPropertyAnimator.withEndAction(
                () -> runCallback(app, callback)
            )
        );

        return this;
    }

    @ScriptAllowed
    public Animation setHeight(Object... args) {
        Utils.checkArgsPresent("SetHeight", args);
        Utils.checkArgCount("SetHeight", args, 1);

        // The string keeps any "dp", "p" or "%" suffix for getHeight; it is resolved to pixels on
        // the calling thread, while the start height is read from the view when the task runs.
        final String sHeight = StringUtils.toStringOr(args[0], null);
        if (TextUtils.isEmpty(sHeight)) {
            throw new IllegalArgumentException("SetHeight" + "(): Empty height value");
        }

        this.doApiLevelCheck("SetHeight", HONEYCOMB_MR1);
        this.doTargetViewSetCheck("SetHeight");

        final float finalHeight = this.getHeight(sHeight);
        this.postOnUiThread(
            () -> {
                if (this.view == null) {
                    return;
                }

                // Animates from the height the view has when the task runs. The listener writes
                // each value into the layout params, and nDuration is not set on this animator.
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(this.view.getHeight(), finalHeight);
                this.animator = valueAnimator;

                if (valueAnimator == null) {
                    return;
                }

                valueAnimator.addUpdateListener(
                    (animation) -> this.onUpdateHeight(this.view, animation)
                );

                // Repeat settings and interpolator are copied now, so they must have been set
                // before SetHeight was queued.
                valueAnimator.setRepeatCount(this.nRepeatCount);
                valueAnimator.setRepeatMode(this.nRepeatMode);
                valueAnimator.setInterpolator(this.getInterpolator());
                valueAnimator.start();
            }
        );

        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    @ScriptAllowed
    public Animation setInterpolation(final Object... args) {
        Utils.checkArgsPresent("SetInterpolation", args);
        Utils.checkArgCount("SetInterpolation", args, 1);

        final String sInterpolator = StringUtils.toStringOr(args[0], null);
        doInterpolatorCheck(sInterpolator);
        this.sInterpolation = sInterpolator;
        // This is actually applied when the animation starts.

        return this;
    }

    @ScriptAllowed
    public Animation setWidth(Object... args) {
        Utils.checkArgsPresent("SetWidth", args);
        Utils.checkArgCount("SetWidth", args, 1);

        final String sWidth = StringUtils.toStringOr(args[0], null);
        if (TextUtils.isEmpty(sWidth)) {
            throw new IllegalArgumentException("SetWidth" + "(): Empty width value");
        }

        this.doApiLevelCheck("SetWidth", HONEYCOMB_MR1);
        this.doTargetViewSetCheck("SetWidth");

        // Resolved to pixels on the calling thread through getWidth, so suffixes such as "%" are
        // honoured.
        final float finalWidth = this.getWidth(sWidth);
        this.postOnUiThread(
            () -> {
                if (this.view == null) {
                    return;
                }

                // Animates from the width the view has when the task runs. onUpdateWidth applies
                // each frame, and nDuration is not set on this animator.
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(this.view.getWidth(), finalWidth);
                this.animator = valueAnimator;

                if (valueAnimator == null) {
                    return;
                }

                valueAnimator.addUpdateListener(
                    (animation) -> this.onUpdateWidth(this.view, animation)
                );

                valueAnimator.setRepeatCount(this.nRepeatCount);
                valueAnimator.setRepeatMode(this.nRepeatMode);
                valueAnimator.setInterpolator(this.getInterpolator());
                valueAnimator.start();
            }
        );

        return this;
    }

    @ScriptAllowed
    public Animation setRelativeRotation(final Object... args) {
        Utils.checkArgsPresent("SetRelativeRotation", args);
        Utils.checkArgCount("SetRelativeRotation", args, 1);

        this.doApiLevelCheck("SetRelativeRotation", HONEYCOMB_MR1);
        this.doTargetViewSetCheck("SetRelativeRotation");

        // Added to the current rotation in degrees, unlike SetRotation, which sets an absolute
        // angle.
        final float rotation = ValueConverter.toFloat(args[0]);
        this.postOnUiThread(
            () -> viewPropertyAnimator.rotationBy(rotation)
        );

        return this;
    }

    @ScriptAllowed
    public Animation setRelativeScaleX(final Object... args) {
        Utils.checkArgsPresent("SetRelativeScaleX", args);
        Utils.checkArgCount("SetRelativeScaleX", args, 1);

        this.doApiLevelCheck("SetRelativeScaleX", HONEYCOMB_MR1);
        this.doTargetViewSetCheck("SetRelativeScaleX");

        // The argument goes through getScaledWidth, so it is scaled like a pixel or dp size before
        // being used as the scaleX increment.
        final int dx = this.getScaledWidth(args[0]);
        this.postOnUiThread(
            () -> viewPropertyAnimator.scaleXBy(dx)
        );

        return this;
    }

    @ScriptAllowed
    public Animation setRelativeScaleY(final Object... args) {
        Utils.checkArgsPresent("SetRelativeScaleY", args);
        Utils.checkArgCount("SetRelativeScaleY", args, 1);

        this.doApiLevelCheck("SetRelativeScaleY", HONEYCOMB_MR1);
        this.doTargetViewSetCheck("SetRelativeScaleY");

        // The argument goes through getScaledHeight before being used as the scaleY increment, the
        // same way as in SetRelativeScaleX.
        final int dy = this.getScaledHeight(args[0]);
        this.postOnUiThread(
            () -> viewPropertyAnimator.scaleYBy(dy)
          );

        return this;
    }

    @ScriptAllowed
    public Animation setRelativeX(final Object... args) {
        Utils.checkArgsPresent("SetRelativeX", args);
        Utils.checkArgCount("SetRelativeX", args, 1);

        this.doApiLevelCheck("SetRelativeX", HONEYCOMB_MR1);
        this.doTargetViewSetCheck("SetRelativeX");

        // Offset from the current X. It is converted like SetX, through getScaledWidth as a bare
        // number.
        final int dx = this.getScaledWidth(args[0]);
        this.postOnUiThread(
            () -> viewPropertyAnimator.xBy(dx)
          );

        return this;
    }

    @ScriptAllowed
    public Animation setRelativeY(final Object... args) {
        Utils.checkArgsPresent("SetRelativeY", args);
        Utils.checkArgCount("SetRelativeY", args, 1);

        this.doApiLevelCheck("SetRelativeY", HONEYCOMB_MR1);
        this.doTargetViewSetCheck("SetRelativeY");

        // Offset from the current Y, scaled against the screen height through getScaledHeight.
        final int dy = this.getScaledHeight(args[0]);
        this.postOnUiThread(
            () -> viewPropertyAnimator.yBy(dy)
          );

        return this;
    }

    @TargetApi(LOLLIPOP)
    @ScriptAllowed
    public Animation setRelativeZ(final Object... args) {
        Utils.checkArgsPresent("SetRelativeZ", args);
        Utils.checkArgCount("SetRelativeZ", args, 1);

        this.doApiLevelCheck("SetRelativeZ", LOLLIPOP);
        this.doTargetViewSetCheck("SetRelativeZ");

        // Unlike the X and Y offsets, Z is used as given, without screen scaling.
        final float dz = ValueConverter.toFloat(args[0]);
        this.postOnUiThread(
            () -> viewPropertyAnimator.zBy(dz)
          );

        return this;
    }

    @ScriptAllowed
    public Animation setRepeatCount(Object... args) {
        // No target or API check, so it can be called before SetTarget. A value that cannot be
        // converted becomes 1.
        Utils.checkArgCount("SetRepeatCount", args, 1);

        nRepeatCount = ValueConverter.toIntOr(args[0], 1);
        return this;
    }

    @ScriptAllowed
    public Animation setRepeatMode(Object... args) {
        Utils.checkArgCount("SetRepeatMode", args, 1);

        // A value that cannot be converted becomes ValueAnimator.RESTART. Like the repeat count,
        // it only affects animators built after this call.
        nRepeatMode = ValueConverter.toIntOr(args[0], ValueAnimator.RESTART);
        return this;
    }

    @ScriptAllowed
    public Animation setRotation(final Object... args) {
        Utils.checkArgsPresent("SetRotation", args);
        Utils.checkArgCount("SetRotation", args, 1);

        this.doApiLevelCheck("SetRotation", HONEYCOMB_MR1);
        this.doTargetViewSetCheck("SetRotation");

        // Absolute rotation in degrees, used without scaling.
        final float rotation = ValueConverter.toFloat(args[0]);
        this.postOnUiThread(
            () -> viewPropertyAnimator.rotation(rotation)
          );

        return this;
    }

    @ScriptAllowed
    public Animation setScaleX(final Object... args) {
        Utils.checkArgsPresent("SetScaleX", args);
        Utils.checkArgCount("SetScaleX", args, 1);

        this.doApiLevelCheck("SetScaleX", HONEYCOMB_MR1);
        this.doTargetViewSetCheck("SetScaleX");

        // The scale factor passes through getScaledWidth, so it becomes an int that has been
        // dimension-scaled before scaleX receives it.
        final int dx = this.getScaledWidth(args[0]);
        this.postOnUiThread(
            () -> viewPropertyAnimator.scaleX(dx)
          );

        return this;
    }

    @ScriptAllowed
    public Animation setScaleY(final Object... args) {
        Utils.checkArgsPresent("SetScaleY", args);
        Utils.checkArgCount("SetScaleY", args, 1);

        this.doApiLevelCheck("SetScaleY", HONEYCOMB_MR1);
        this.doTargetViewSetCheck("SetScaleY");

        // The scale factor passes through getScaledHeight and becomes an int before scaleY
        // receives it.
        final int dy = this.getScaledHeight(args[0]);
        this.postOnUiThread(
            () -> viewPropertyAnimator.scaleY(dy)
          );

        return this;
    }

    @TargetApi(JELLY_BEAN)
    @ScriptAllowed
    public Animation setStartCallback(final Object... args) {
        Utils.checkArgsPresent("SetStartCallback", args);
        Utils.checkArgCount("SetStartCallback", args, 1);

        this.doApiLevelCheck("SetStartCallback", JELLY_BEAN);
        this.doTargetViewSetCheck("SetStartCallback");

        final Object callback = args[0];

        // Attached with withStartAction, so the callback runs when the next ViewPropertyAnimator
        // animation on this target starts; it goes through runCallback, so script errors are only
        // logged.
        this.postOnUiThread(
            () -> viewPropertyAnimator.withStartAction(
                () -> runCallback(this.app, callback)
            )
        );

        return this;
    }

    /**
     * Must come before every setter that calls doTargetViewSetCheck. Both fields are replaced at
     * once, and animator is left as it was.
     */
    @ScriptAllowed
    public Animation setTarget(final Object... args) {
        Utils.checkArgsPresent("SetTarget", args);
        Utils.checkArgCount("SetTarget", args, 1);

        this.doApiLevelCheck("SetTarget", HONEYCOMB_MR1);
        final View view = this.getViewFromScript("SetTarget", args[0]);
        this.view = view;
        // view.animate() hands back the view's ViewPropertyAnimator; property setters queued later
        // add to it, and it starts on its own, so no explicit Start is needed.
        this.viewPropertyAnimator = view.animate();
        return this;
    }

    @ScriptAllowed
    public Animation setX(final Object... args) {
        Utils.checkArgsPresent("SetX", args);
        Utils.checkArgCount("SetX", args, 1);

        this.doApiLevelCheck("SetX", HONEYCOMB_MR1);
        this.doTargetViewSetCheck("SetX");

        // Absolute X in pixels, from the bare-number path of getScaledWidth.
        final int x = this.getScaledWidth(args[0]);
        this.postOnUiThread(
            () -> viewPropertyAnimator.x(x)
          );

        return this;
    }

    @ScriptAllowed
    public Animation setY(final Object... args) {
        Utils.checkArgsPresent("SetY", args);
        Utils.checkArgCount("SetY", args, 1);

        this.doApiLevelCheck("SetY", HONEYCOMB_MR1);
        this.doTargetViewSetCheck("SetY");

        // Absolute Y in pixels, from the bare-number path of getScaledHeight.
        final int y = this.getScaledHeight(args[0]);
        this.postOnUiThread(
            () -> viewPropertyAnimator.y(y)
          );

        return this;
    }

    @TargetApi(LOLLIPOP)
    @ScriptAllowed
    public Animation setZ(final Object... args) {
        Utils.checkArgsPresent("SetZ", args);
        Utils.checkArgCount("SetZ", args, 1);

        this.doApiLevelCheck("SetZ", LOLLIPOP);
        this.doTargetViewSetCheck("SetZ");

        // Absolute Z used as given.
        final float z = ValueConverter.toFloat(args[0]);
        this.postOnUiThread(
            () -> viewPropertyAnimator.z(z)
          );

        return this;
    }

    @TargetApi(ICE_CREAM_SANDWICH)
    @ScriptAllowed
    public long getDuration()
    {
        // Reads the ViewPropertyAnimator directly on the calling thread instead of through a
        // queued task, so a SetDuration still queued may not be reflected yet.
        doApiLevelCheck("GetDuration", ICE_CREAM_SANDWICH);
        doTargetViewSetCheck("GetDuration");

        return viewPropertyAnimator.getDuration();
    }

    @ScriptAllowed
    @TargetApi(ICE_CREAM_SANDWICH)
    public Animation cancel() {
        doApiLevelCheck("Cancel", ICE_CREAM_SANDWICH);
        doTargetViewSetCheck("Cancel");

        // A method reference binds its receiver at once, so this cancels the animator of the
        // target set at call time even if SetTarget runs before the task. The animator field is
        // not touched; Stop handles both.
        this.postOnUiThread(
            viewPropertyAnimator::cancel
        );

        return this;
    }

    @ScriptAllowed
    public Animation start(final Object... args) {
            return this;
    }

    @ScriptAllowed
    public Animation stop(final Object... args)
    {
        if (args != null && args.length > 0) {
            Utils.checkArgCount("Stop", args, 1);
        }
        // With no argument the animation ends; an argument that does not parse as a boolean also
        // defaults to true.
        final boolean bEnd = args == null || args.length == 0 || StringUtils.parseBoolean(StringUtils.toStringValue(args[0]), true);

        this.postOnUiThread(
            () -> doStop(bEnd)
        );

        return this;
    }

    /**
     * The ViewPropertyAnimator is always cancelled. The stored animator is ended when bEnd is true
     * (it jumps to its final values, for example a width animation snaps to its target width) and
     * cancelled otherwise (it stays where it is).
     */
    public void doStop(boolean bEnd) {
        if (viewPropertyAnimator != null) {
            viewPropertyAnimator.cancel();
        }

        if (this.animator != null) {
            if (bEnd) {
                animator.end();
            } else {
                animator.cancel();
            }
        }
    }

	/**
	 * Listener for circular reveals. It shows the view before a reveal begins and hides it after a
	 * hide finishes; cancel and repeat need no action.
	 */
	public static class VisibilityListener implements Animator.AnimatorListener {
        public final View view;
        public final boolean visible;

        public VisibilityListener(View view, boolean visible) {
            this.view = view;
            this.visible = visible;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            if (this.visible) {
                this.view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        /**
         * Animator calls onAnimationEnd after onAnimationCancel too, so a cancelled hide still
         * sets the view to GONE.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            if (!this.visible) {
                this.view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    @ScriptAllowed
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Animation script object.");
        if (!TextUtils.isEmpty(sInterpolation)) {
            sb.append("\nInterpolation: ").append(sInterpolation);
        }
        sb.append("\nDuration: ").append(nDuration);
        sb.append("\nRepeat count: ").append(nRepeatCount);
        sb.append("\nRepeat mode: ").append(nRepeatMode);

        return sb.toString();
    }
}
