package com.pelvera.maps.script;

import app.javascript.ScriptUtils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.events.EventOnMarkerClick;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import app.task3.TaskExecutors;

import app.util.ValueConverter;
import app.util.StringUtils;

import app.error.Throwables;

import maps.PositionProperty;

import animation.LatLngInterpolator;

import markers.MarkerTag;

import java.io.File;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

import app.core.ScriptStack;
import app.core.MethodSignature;

import invocation.CallContext;

/**
 * Script-facing wrapper around a Google Maps marker. Setters apply changes on the map thread and
 * mirror them into markerOptions when present, which several getters read back.
 */
@ScriptAllowed
@Keep
public final class MarkerScriptWrapper extends BaseFunction implements IRuntimeObject, Parcelable 
{
	private final MarkerOptions markerOptions;
	private final Object jsOnMarkerClick; //script callback function
	private final Object scriptTag;
	private Marker marker;
	private final String sAppName;
	private final String sExecutionPath;
	private LatLng latLng;

	private boolean bIsRotating;

	private Animator animator;

	public MarkerScriptWrapper(
		Marker marker,
	 	MarkerOptions markerOptions,
		Object scriptTag,
		Object jsOnMarkerClick,
		String sApp,
		String sExecutionPath)
	{
		this.marker = marker;
		this.markerOptions = markerOptions;
		this.scriptTag = scriptTag;
		this.jsOnMarkerClick = jsOnMarkerClick;
		sAppName = sApp;
		this.sExecutionPath = sExecutionPath;
		
		XOneJavascript.addFunctions(this);
	}

	@ScriptAllowed
	@Keep
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Google Maps marker object.");

		// latLng is only known after the position was read or set
		if (latLng != null)
		{
			sb.append("\nLatitude: ");
			sb.append(latLng.latitude);
			sb.append("\nLongitude: ");
			sb.append(latLng.longitude);
		}

		final Object tag = getTag();
		if (tag instanceof CharSequence)
		{
			sb.append("\nTag: ");
			sb.append(tag);
		}

		if (markerOptions != null)
		{
			final String sTitle = markerOptions.getTitle();
			if (!TextUtils.isEmpty(sTitle))
			{
				sb.append("\nTitle: ");
				sb.append(sTitle);
			}

			final String sSnippet = markerOptions.getSnippet();
			if (!TextUtils.isEmpty(sSnippet)) {
				sb.append("\nSnippet: ");
				sb.append(sSnippet);
			}

			sb.append("\nVisible: ").append(markerOptions.isVisible());
			sb.append("\nFlat: ").append(markerOptions.isFlat());
			sb.append("\nDraggable: ").append(markerOptions.isDraggable());
			sb.append("\nRotation: ").append(markerOptions.getRotation());
		}

		return sb.toString();
	}

	/*
	 * VBScript compatibility
	 * Missing start
	 */
	@Override
	public String getName()
	{
		return "MarkerScriptWrapper";
	}

	@Override
	public Object GetPropertyManager(String sPropertyName, Object[] objPMParams)
	{
		throw new UnsupportedOperationException("Not available on VBScript");
	}

	@Override
	public MethodSignature GetTypeInfo(String sMethodName)
	{
		throw new UnsupportedOperationException("Not available on VBScript");
	}

	@Override
	public Object Invoke(String name, CallContext ctx, Object[] args)
	{
		throw new UnsupportedOperationException("Not available on VBScript");
	}

	@Override
	public ScriptStack getScope()
	{
		throw new UnsupportedOperationException("Not available on VBScript");
	}

	@Override
	public String getDefaultMethod()
	{
		return "";
	}
	/*
	 * VBScript compatibility
	 * Missing end
	 */

	/**
	 *
	 * Indicates if there is a callback for clicks on this marker.
	 * @return boolean value indicating if there is a callback or not.
	 */
	public boolean hasCallback()
	{
		return jsOnMarkerClick != null;
	}

	/**
	 * Replaces the wrapped marker.
	 */
	public void setMarker(Marker newMarker) 
	{
		marker = newMarker;
	}
	
	/*
	 * Internal getter
	 */
	public Marker getWrappedMarker()
	{
		return marker;
	}
	
	public MarkerOptions getWrappedMarkerOptions()
	{
		return markerOptions;
	}
	
	public void invokeCallback(IXoneObject self)
	{
		final ScriptableObject scope = XOneJavascript.getGlobalScope();
		final EventOnMarkerClick eventOnClick = new EventOnMarkerClick(self, this);

		// Without a global scope the callback runs with no "self" binding.
		if (scope == null)
		{
			XOneJavascript.invokeOnObject(jsOnMarkerClick, eventOnClick);
		}
		else
		{
			// The global "self" is swapped for the clicked object during the callback. The finally
			// block restores the previous value even when the callback throws.
			final Object previousRep = ScriptableObject.getProperty(scope, "self");
			ScriptableObject.putProperty(scope, "self", self);

			try
			{
				XOneJavascript.invokeOnObject(jsOnMarkerClick, eventOnClick);
			}
			finally
			{
				ScriptableObject.putProperty(scope, "self", previousRep);
			}
		}
	}

	public void setRotationAnimatedInternal(final float newRotation)
	{
		// A request that arrives while an animation runs is dropped, not queued.
		if (isRotating()) {
			return;
		}

		setRotating(true);

		if (markerOptions != null) {
			markerOptions.rotation(newRotation);
		}

		// The no-argument Handler binds to the calling thread's Looper, so every frame runs on the
		// thread that started the rotation, which is the map thread when called from setRotation.
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		// Starts from the marker's live rotation, not from markerOptions.
		final float startRotation = marker.getRotation();
		final float diffRotation = newRotation - startRotation;
		// Magnitude of the turn reduced to one full circle; the sign is recovered below.
		final float fixedDiff = Math.abs(diffRotation) % 360;
		// Folds turns over 180 degrees into the shorter opposite turn, so the result is at most
		// 180.
		final float newFixedDiff = fixedDiff > 180 ? 360 - fixedDiff : fixedDiff;
		// Picks the turn direction so the marker takes the shorter way round. For example, from
		// 350 to 10 the diff is -340, folded to 20, and the sign is +1, so it turns 20 degrees
		// forward through 0. From 10 to 350 the diff is 340, folded to 20, with sign -1.
		final float finalRotation =  ((diffRotation >= 0 && diffRotation <= 180) || (diffRotation <= -180 && diffRotation >= -360) ? 1 : -1 ) * newFixedDiff;

		final long durationInMs = 1000;
		final LinearInterpolator interpolator = new LinearInterpolator();

		handler.post(() -> doRotation(start, interpolator, durationInMs, startRotation, finalRotation, handler));
	}

	public void setRotationInternal(final float newRotation)
	{
		marker.setRotation(newRotation);

		// Keeping markerOptions in step lets getRotation read the new value without the map
		// thread.
		if (markerOptions != null) {
			markerOptions.rotation(newRotation);
		}
	}

	private void doRotation(long start, LinearInterpolator interpolator, long durationInMs, float startRotation, float finalRotation, Handler handler)
	{
		final long currentTime = SystemClock.uptimeMillis();
		// Linear interpolation returns the elapsed fraction unchanged; the loop ends on the first
		// frame where it reaches 1.0.
		final float t = Math.min(1.0F, interpolator.getInterpolation((float) (currentTime - start) / durationInMs));
		// Java float % keeps the dividend's sign, so the result lies in (-360, 360). For example,
		// start 350, turn +20 and t = 0.5 give 360 % 360 = 0.
		final float rot = (t * finalRotation + startRotation) % 360;

		getWrappedMarker().setRotation(rot);

		if (t < 1.0) {
			handler.postDelayed(() -> doRotation(start, interpolator, durationInMs, startRotation, finalRotation, handler), 16L); // about 60 frames per second
		} else {
			// Clearing the flag lets the next animated rotation start.
			setRotating(false);
		}
	}

	private void setAnchorInternal(final String anchorString)
	{
		// Tokens are case-sensitive, and any other token is silently ignored. setAnchor has
		// already rejected null and empty values, which would otherwise make this switch throw.
		switch (anchorString)
		{
			case "center":
				marker.setAnchor(0.5F, 0.5F);

				if (markerOptions != null) {
					markerOptions.anchor(0.5F, 0.5F);
				}

				break;

			case "top":
				marker.setAnchor(0.5F, 0.0F);

				if (markerOptions != null) {
					markerOptions.anchor(0.5F, 0.0F);
				}

				break;

			case "bottom":
				marker.setAnchor(0.5F, 1.0F);

				if (markerOptions != null) {
					markerOptions.anchor(0.5F, 1.0F);
				}

				break;
		}
	}

	private void moveMarkerAnimated(final LatLng newPosition, long durationMs)
	{
		// Cancels a move still in progress so two animators never drive the position at once.
		if (animator != null && animator.isRunning())
		{
			animator.cancel();
			animator = null;
		}

		// Only an end value is given, so the animation starts from the property's current value.
		animator = ObjectAnimator.ofObject(marker, new PositionProperty(), LatLngInterpolator::interpolate, newPosition);
		animator.setDuration(durationMs);
		animator.start();
	}

	/*
	 * Scriptable methods start
	 */
	@ScriptAllowed
	@Keep
	public String getId()
	{
		// Empty string, not null, when no marker is wrapped.
		return null != marker ? marker.getId() : "";
	}
	
	@ScriptAllowed
	@Keep
	public MarkerScriptWrapper remove()
	{
		if(marker == null)
		{
			return this;
		}
		
		// Removal is posted, so this returns before the marker is actually gone.
		XoneMapsViewEmbed.runOnMapThread(marker::remove);
		return this;
	}

	/**
	 *
	 * Shows or hides the marker.
	 *
	 * @param args First argument is evaluated as a boolean value. Exactly one argument is expected.
	 * @return This object to allow method chaining.
	 */
	@ScriptAllowed
	@Keep
	public MarkerScriptWrapper setVisible(Object... args)
	{
		Utils.checkArgsPresent("SetVisible", args);
		Utils.checkArgRange("SetVisible", args, 0, 1);

		// parseBoolean is true only for "true" in any case; null and any other text give false.
		final boolean bVisible = Boolean.parseBoolean(StringUtils.toStringOr(args[0], null));

		XoneMapsViewEmbed.runOnMapThread(() -> 
		{
			marker.setVisible(bVisible);
			if (markerOptions != null) { markerOptions.visible(bVisible); }
		});

		return this;
	}

	/**
	 *
	 * Show info window for current marker.
	 *
	 * @return This object to allow method chaining.
	 */
	@ScriptAllowed
	@Keep
	public MarkerScriptWrapper showInfo()
	{
		if (marker == null) return this;

		XoneMapsViewEmbed.runOnMapThread(marker::showInfoWindow);
		return this;
	}

	/**
	 *
	 * Hides info window for current marker.
	 *
	 * @return This object to allow method chaining.
	 */
	@ScriptAllowed
	@Keep
	public MarkerScriptWrapper hideInfo()
	{
		if (marker == null) return this;

		XoneMapsViewEmbed.runOnMapThread(marker::hideInfoWindow);
		return this;
	}

	/**
	 *
	 * Enables or disables dragging of the marker.
	 *
	 * @param args First argument is evaluated as a boolean value. Exactly one argument is expected.
	 * @return This object to allow method chaining.
	 */
	@ScriptAllowed
	@Keep
	public MarkerScriptWrapper setDraggable(Object... args)
	{
		Utils.checkArgsPresent("SetDraggable", args);
		Utils.checkArgRange("SetDraggable", args, 0, 1);

		final boolean bDraggable = Boolean.parseBoolean(StringUtils.toStringOr(args[0], null));

		XoneMapsViewEmbed.runOnMapThread(() ->
		{
			marker.setDraggable(bDraggable);
			if (markerOptions != null) { markerOptions.draggable(bDraggable); }
		});

		return this;
	}

	/**
	 *
	 * Sets marker alpha value.
	 *
	 * @param args First argument is evaluated as a float value from 0 (invisible marker) to 1 (opaque).
	 * 			   Exactly one argument is expected.
	 * @return This object to allow method chaining.
	 */
	@ScriptAllowed
	@Keep
	public MarkerScriptWrapper setAlpha(Object... args)
	{
		Utils.checkArgsPresent("SetAlpha", args);
		Utils.checkArgRange("SetAlpha", args, 0, 1);

		// A value that cannot be converted becomes 0, which makes the marker invisible.
		final float fAlpha = ValueConverter.toFloatOr(args[0], 0.0F);

		XoneMapsViewEmbed.runOnMapThread(() ->
		{
			marker.setAlpha(fAlpha);
			if (markerOptions != null) { markerOptions.alpha(fAlpha); }
		});

		return this;
	}

	/**
	 *
	 * Sets marker anchor relative to its size and position.
	 *
	 * @param args First argument is one of the following tokens: 'center', 'top', 'bottom'.
	 *             Exactly one argument is expected.
	 * @return This object to allow method chaining.
	 */
	@ScriptAllowed
	@Keep
	public MarkerScriptWrapper setAnchor(Object... args)
	{
		Utils.checkArgsPresent("SetAnchor", args);
		Utils.checkArgRange("SetAnchor", args, 0, 1);

		final String sAnchor = StringUtils.toStringOr(args[0], null);
		if(TextUtils.isEmpty(sAnchor)){ throw new IllegalArgumentException("SetAnchor" + "(): Empty anchor argument"); }

		XoneMapsViewEmbed.runOnMapThread(() -> setAnchorInternal(sAnchor));
		return this;
	}

	/**
	 *
	 * Sets marker icon based on the resolved path (according to {@link Utils#resolveResourcePath}).
	 *
	 * @param args First argument is the path for the desired icon. Exactly one argument is expected.
	 * @return This object to allow method chaining.
	 */
	@ScriptAllowed
	@Keep
	public MarkerScriptWrapper setIcon(Object... args)
	{
		Utils.checkArgCount("SetIcon", args, 1);

		final String path = StringUtils.toStringOr(args[0], null);
		if(TextUtils.isEmpty(path)) { throw new IllegalArgumentException("SetIcon(): Empty icon path argument"); }

		// Checks run in order: empty argument, empty resolved path, missing file, then not a
		// regular file.
		final String resolvedPath = Utils.resolveResourcePath(null, sAppName, sExecutionPath, path, false, 2);
		if(TextUtils.isEmpty(resolvedPath)) { throw new IllegalArgumentException("SetIcon" + "(): Empty icon path"); }

		File iconFile = new File(resolvedPath);
		if(!iconFile.exists()) { throw Throwables.throwFileNotFound("SetIcon(): Icon file " + iconFile.getAbsolutePath() + " does not exist"); }
		if (!iconFile.isFile()) { throw new IllegalArgumentException("SetIcon" + "(): Path " + iconFile.getAbsolutePath() + " is not a file");}

		// The descriptor is built on the calling thread; only applying it happens on the map
		// thread.
		final BitmapDescriptor iconDescriptor = BitmapDescriptorFactory.fromPath(iconFile.getAbsolutePath());
		XoneMapsViewEmbed.runOnMapThread(() ->
		{
			marker.setIcon(iconDescriptor);
			if (markerOptions != null) { markerOptions.icon(iconDescriptor); }
		});

		return this;
	}

	@ScriptAllowed
	@Keep
	public MarkerScriptWrapper setRotation(final Object... args)
	{
		Utils.checkArgsPresent("SetRotation", args);
		Utils.checkArgRange("SetRotation", args, 1, 2);

		final float newRotation = ValueConverter.toFloatOr(args[0], 0.0F);
		// Animation defaults to on when the second argument is absent.
		final boolean bAnimate = Utils.getArgBoolean(args, 1, true);

		XoneMapsViewEmbed.runOnMapThread(() ->
		{
			if (bAnimate)
			{
				setRotationAnimatedInternal(newRotation);
			}
			else
			{
				setRotationInternal(newRotation);
			}
		});

		return this;
	}

	@ScriptAllowed
	@Keep
	public MarkerScriptWrapper setPosition(Object... args)
	{
		Utils.checkArgsPresent("SetPosition", args);
		Utils.checkArgRange("SetPosition", args, 1, 2);

		double latitude = 0L;
		double longitude = 0L;
		boolean animateMovement = false;
		long animationDuration = 500;

		// Object form with latitude, longitude, animate and duration fields. Only this form can
		// animate; missing fields default to 0, false and 500 ms.
		if (args[0] instanceof Scriptable)
		{
			final NativeObject soParams = (NativeObject) args[0];
			latitude = ScriptUtils.getDouble(soParams, "latitude", 0.0);
			longitude = ScriptUtils.getDouble(soParams, "longitude", 0.0);
			animateMovement = ScriptUtils.getBoolean(soParams, "animate", false);
			animationDuration = ScriptUtils.getLong(soParams, "duration", 500L);
		}
		else
		{
			// Positional form (latitude, longitude), always applied without animation. Values that
			// cannot be converted become 0.
			latitude = ValueConverter.toDoubleOr(args[0], 0.0);
			longitude = ValueConverter.toDoubleOr(args[1], 0.0);
		}

		// Cached before the map-thread work runs, so toString shows the new position at once.
		latLng = new LatLng(latitude, longitude);
		final long finalAnimationDuration = animationDuration;
		final boolean finalAnimateMovement = animateMovement;

		XoneMapsViewEmbed.runOnMapThread(() ->
		{
			final Marker wrappedMarker = getWrappedMarker();
			final MarkerOptions wrappedMarkerOptions = getWrappedMarkerOptions();

			if (!finalAnimateMovement) {
				wrappedMarker.setPosition(latLng);
			} else {
				moveMarkerAnimated(latLng, finalAnimationDuration);
			}

			if (wrappedMarkerOptions != null) {
				wrappedMarkerOptions.position(latLng);
			}
		});

		return this;
	}

	@ScriptAllowed
	@Keep
	public float getRotation()
	{
		// Reflects markerOptions, so it reads 0 when there are no options.
		return markerOptions == null ? 0 : markerOptions.getRotation();
	}

	/**
	 * @return Marker current position as a [latitude, longitude] array.
	 */
	@ScriptAllowed
	@Keep
	public NativeArray getPosition()
	{
		// Blocks until the map thread answers and refreshes the cached latLng used by toString.
		latLng = XoneMapsViewEmbed.runOnMapThreadWithResult(marker::getPosition);
		return new NativeArray(new Object[] { latLng.latitude, latLng.longitude });
	}

	/**
	 *
	 * Returns the marker current latitude value.
	 *
	 * @return Marker current latitude value.
	 */
	@ScriptAllowed
	@Keep
	public double getLatitude()
	{
		latLng = XoneMapsViewEmbed.runOnMapThreadWithResult(marker::getPosition);
		return latLng.latitude;
	}

	/**
	 *
	 * Returns the marker current longitude value.
	 *
	 * @return Marker current longitude value.
	 */
	@ScriptAllowed
	@Keep
	public double getLongitude()
	{
		latLng = XoneMapsViewEmbed.runOnMapThreadWithResult(marker::getPosition);
		return latLng.longitude;
	}

	@ScriptAllowed
	@Keep
	public float getAlpha()
	{
		return markerOptions == null ? 0 : markerOptions.getAlpha();
	}

	/**
	 *
	 * Returns whether the marker info window is visible or not.
	 *
	 * @return Returns a boolean value indicating if the marker info window is being currently displayed or not.
	 */
	@ScriptAllowed
	@Keep
	public boolean isInfoVisible()
	{
		if (marker == null) return false;
		return XoneMapsViewEmbed.runOnMapThreadWithResult(() -> marker.isInfoWindowShown());
	}

	/**
	 *
	 * Returns whether the marker is draggable or not.
	 *
	 * @return Returns a boolean value indicating if the marker is draggable or not.
	 */
	@ScriptAllowed
	@Keep
	public boolean isDraggable()
	{
		return markerOptions == null ? false : markerOptions.isDraggable();
	}

	/**
	 *
	 * Get tag argument as Java Object.
	 *
	 * @return Marker's tag object or null.
	 */
	@ScriptAllowed
	@Keep
	public Object getTag()
	{
		// A tag given by script takes precedence over the marker's own tag.
		if (scriptTag != null)
		{
			return scriptTag;
		}

		if (marker != null)
		{
			final Object cachedTag;
			// The marker tag is read on the main thread, directly when already there, otherwise by
			// handing the call to it.
			if (Utils.isMainThread())
			{
				cachedTag = marker.getTag();
			}
			else
			{
				cachedTag = TaskExecutors.callAndWait(marker::getTag);
			}

			// MarkerTag is unwrapped to its value. Tag types other than MarkerTag and CharSequence
			// yield null.
			if (cachedTag instanceof MarkerTag)
			{
				return ((MarkerTag) cachedTag).getValue();
			}

			if (cachedTag instanceof CharSequence)
			{
				return cachedTag.toString();
			}
		}

		return null;
	}

	/**
	 *
	 * Returns a boolean value indicating if the marker is currently visible or not.
	 *
	 * @return true if marker is visible, otherwise false.
	 */
	@ScriptAllowed
	@Keep
	public boolean isVisible()
	{
		// Reads the live marker, unlike getRotation, getAlpha and isDraggable, which read
		// markerOptions.
		return XoneMapsViewEmbed.runOnMapThreadWithResult(marker::isVisible);
	}


	/*
	 * Parcelable implementation
	 */
	public static final Parcelable.Creator<MarkerScriptWrapper> CREATOR = new MarkerWrapperCreator();

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// The tag must be a MarkerTag or null; any other tag type throws ClassCastException.
		dest.writeParcelable((MarkerTag) marker.getTag(), 0);
		dest.writeString(sAppName);
		dest.writeString(sExecutionPath);
	}


	public MarkerScriptWrapper(Parcel source) 
	{
		source.readParcelable(MarkerTag.class.getClassLoader());
		markerOptions = null;
		jsOnMarkerClick = null;
		scriptTag = null;
		sAppName = source.readString();
		sExecutionPath = source.readString(); 
	}
	
	public static final class MarkerWrapperCreator implements Parcelable.Creator<MarkerScriptWrapper>
	{

		@Override
		public MarkerScriptWrapper createFromParcel(Parcel source) 
		{
			return new MarkerScriptWrapper(source);
		}

		@Override
		public MarkerScriptWrapper[] newArray(int size) 
		{
			return new MarkerScriptWrapper[size];
		}
	}

	public boolean isRotating()
	{
		return bIsRotating;
	}

	public void setRotating(boolean bIsRotating)
	{
		this.bIsRotating = bIsRotating;
	}

}
