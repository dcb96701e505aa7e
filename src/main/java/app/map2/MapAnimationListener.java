/*
 * Animates one map move: each animator frame moves zoom, rotation and center from their start
 * values toward their end values in proportion to the animated value, then redraws the map. A null
 * end zoom, end orientation or end center leaves that property untouched for the whole run; the
 * constructor records the orientation case by nulling both orientation fields. Start, end and
 * cancel events are forwarded to the owning MapController.
 */
package app.map2;

import org.osmdroid.util.TileSystem;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MyMath;

import android.animation.Animator;
import android.animation.ValueAnimator;

import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

public final class MapAnimationListener implements ValueAnimator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
    public final Double endZoomLevel;
    public final GeoPoint endCenter;
    public final GeoPoint startCenter;
    public final Double startZoomLevel;
    /**
     * A single point reused and filled in place on every frame, so updates allocate no new
     * GeoPoint.
     */
    public final GeoPoint tempCenter = new GeoPoint(0.0d, 0.0d);
    public final MapController host;
    public final Float orientationDelta;
    public final Float startOrientation;

    public MapAnimationListener(final MapController host, final Double startZoomLevel, final Double endZoomLevel, final GeoPoint startCenter,
                                final GeoPoint endCenter, final Float startOrientation, final Float endOrientation, Boolean checkDirection) {
        this.host = host;
        this.startZoomLevel = startZoomLevel;
        this.endZoomLevel = endZoomLevel;
        this.startCenter = startCenter;
        this.endCenter = endCenter;

        if (endOrientation == null) {
            this.startOrientation = null;
            this.orientationDelta = null;
        } else {
            this.startOrientation = startOrientation;
            // Stores the difference returned by MyMath.getAngleDifference, with checkDirection
            // passed through, rather than the end angle, so each frame adds delta times t to the
            // start angle.
            this.orientationDelta = (float) MyMath.getAngleDifference(startOrientation, endOrientation, checkDirection);
        }
    }

    @Override
    public void onAnimationCancel(final Animator animation) {host.onAnimationEnd();}

    @Override
    public void onAnimationEnd(final Animator animation) {host.onAnimationEnd();}

    @Override
    public void onAnimationRepeat(final Animator animation) {}

    @Override
    public void onAnimationStart(final Animator animation) {
        host.onAnimationStart();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // t is the animator's current value; at 0 each property sits at its start and at 1 at its
        // end, e.g. zoom 10 to 14 at t = 0.25 gives 10 + 4 × 0.25 = 11.
        final float t = (float) animator.getAnimatedValue();
        final MapView map = host.getMapView();

        if (endZoomLevel != null)
            map.setZoomLevel(startZoomLevel + (endZoomLevel - startZoomLevel) * t);

        if (orientationDelta != null)
            map.setMapOrientation(startOrientation + orientationDelta * t);

        if (endCenter != null) {
            final TileSystem ts = MapView.getTileSystem();
            // Both ends are normalised by the tile system before interpolating, and the result is
            // normalised again, so the center handed to the map stays within the tile system's
            // range; longitude 10 to 20 at t = 0.5 gives 15.
            double startX = ts.cleanLongitude(startCenter.getLongitude());
            double endX = ts.cleanLongitude(endCenter.getLongitude());
            startX += (endX - startX) * t;
            startX = ts.cleanLongitude(startX);

            double startY = ts.cleanLatitude(startCenter.getLatitude());
            double endY = ts.cleanLatitude(endCenter.getLatitude());
            startY += (endY - startY) * t;
            startY = ts.cleanLatitude(startY);

            tempCenter.setCoords(startY, startX);
            map.setExpectedCenter(tempCenter);
        }

        map.invalidate();
    }
}
