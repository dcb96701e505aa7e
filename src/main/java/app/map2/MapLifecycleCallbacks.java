/*
 * Ties an osmdroid map view's pause and resume to activity lifecycle events, reaching the view
 * only through a weak reference. Each handler first resolves the view, its MapView and the view's
 * activity, and stops silently if any is gone or that activity is destroyed. Only the pause and
 * resume handlers do work; the other callbacks are empty.
 */
package app.map2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import org.osmdroid.views.MapView;

import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;

import java.lang.ref.WeakReference;

import app.core.ActivityHost2;

/**
 * Registered for the whole application, so it sees every activity. Map pause follows all of them;
 * map resume and location tracking follow only the map's own activity.
 */
public final class MapLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Weak, so this application-wide callback object does not keep the map view, and through its
     * context the activity, reachable after they are gone.
     */
    public final WeakReference viewRef;

    public MapLifecycleCallbacks(final XOneOpenStreetMapView view) {
        this.viewRef = new WeakReference(view);
    }

    @Nullable
    public Activity getActivity() {
        final XOneOpenStreetMapView view = getView();
        if (view == null)
            return null;

        final Context context = view.getContext();
        // A destroyed ActivityHost2 context counts as no activity, so neither handler acts on it;
        // any other context is returned cast to Activity.
        return ((context instanceof ActivityHost2) && ((ActivityHost2) context).isDestroyed()) ? null : ((Activity) context);
    }

    @Nullable
    public MapView getMapController() {
        final XOneOpenStreetMapView view = getView();
        return view == null ? null : view.getOpenStreetMap();
    }

    @Nullable
    public XOneOpenStreetMapView getView() {
        return (XOneOpenStreetMapView) viewRef.get();
    }

    @Override
    public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {}

    @Override
    public void onActivityDestroyed(final Activity activity) {}

    @Override
    public void onActivityPaused(final Activity activity) {
        // A null activity is ignored before the weak reference is even read.
        if (activity == null)
            return;

        final XOneOpenStreetMapView view = getView();
        final MapView mapController = getMapController();
        if ((view == null) || (mapController == null))
            return;

        final Activity leakFreeActivity = getActivity();
        if (leakFreeActivity == null)
            return;

        // Identity comparison: the event's activity must be the very instance that hosts the view,
        // not merely one of the same class.
        if (leakFreeActivity == activity)
            view.stopLocationTracking();

        mapController.onPause();
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        if (activity == null)
            return;

        final XOneOpenStreetMapView view = getView();
        final MapView mapController = getMapController();
        if ((view == null) || (mapController == null))
            return;

        final Activity leakFreeActivity = getActivity();
        if (leakFreeActivity == null)
            return;

        // Tracking and the map restart only for the map's own activity.
        if (leakFreeActivity == activity) {
            view.startUserLocationTracking();
            mapController.onResume();
        }
    }

    @Override
    public void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}
}
