/*
 * Draws the device position on an osmdroid map as an accuracy circle plus either a bearing arrow
 * or a static icon, and can keep the map centred on it. A provider started through enableProvider
 * pushes fixes into onLocationChanged, which posts a LocationTask to the main-thread handler. That
 * task calls setLocation to store the fix in lastLocation and geoPosition, then starts any tasks
 * queued by runWhenFixed. draw renders only while a fix exists and the provider is enabled, and
 * setLocation either animates the map (when following) or requests a redraw. onDetach stops the
 * provider and clears the references, after which incoming fixes are ignored.
 */
package app.location;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import org.osmdroid.views.Projection;
import org.osmdroid.views.MapView;

import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

import org.osmdroid.api.IMapController;
import org.osmdroid.api.IMapView;

import resources.DefaultIcons;

import app.map3.GeoUtils;

import java.util.LinkedList;

public final class LocationOverlay extends Overlay implements IMyLocationConsumer, Overlay.Snappable {

    public static final int DEFAULT_FLAGS = Overlay.getSafeMenuId();

    //-------- Instance members
    public IMyLocationProvider locationProvider;
    public MapView mapView;
    public IMapController mapController;
    /**
     * Holds tasks handed to runWhenFixed before any fix exists; the first LocationTask that runs
     * starts them and then clears the list.
     */
    public final LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();
    public final Point drawPoint = new Point();
    public final Point hitPoint = new Point();
    /**
     * Map coordinate of lastLocation, reused across fixes; drawLocation and onSnapToItem read this
     * rather than the Location object.
     */
    public final GeoPoint geoPosition = new GeoPoint(0.0, 0.0);
    public Location lastLocation;
    public Bitmap defaultIcon, directionIcon;
    public final Paint bitmapPaint = new Paint();
    public Paint circlePaint = new Paint();
    /**
     * Pixel point of defaultIcon that is placed on the position, scaled by screen density in the
     * constructor.
     */
    public final PointF iconAnchor;
    /**
     * Half the direction icon's size, so the arrow is drawn centred on the position and rotates
     * about its middle.
     */
    public float iconOffsetX;
    public float iconOffsetY;
    public boolean stopFollowOnTouch = true;
    public boolean following = false;
    public boolean showAccuracy = true;

    public Handler handler;
    /**
     * Tag given to every posted LocationTask, so stopProvider can remove exactly those pending
     * callbacks.
     */
    public Object handlerToken = new Object();

    public boolean providerEnabled = false;
    public boolean autoFixed = true;
    /**
     * Follow state saved by onPause and checked by onResume.
     */
    public boolean resumeFollow = false;
    public boolean visible = true;

    //-------- Instance Factory
    public LocationOverlay(IMyLocationProvider locationProvider, MapView mapView) {
        this.mapView = mapView;
        final Resources res = getResources();

        float factor = res.getDisplayMetrics().density;
        mapController = mapView.getController();
        // The alpha set here is replaced by drawLocation before each circle is drawn.
        circlePaint.setARGB(0, 100, 100, 255);
        circlePaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        loadIcons(DefaultIcons.location, DefaultIcons.direction);
        // Example: at density 2.0 the anchor is (48.5, 78.5).
        iconAnchor = new PointF(factor * 24f + 0.5f, factor * 39f + 0.5f);

        // Bound to the main looper, so LocationTask, and with it setLocation and its map calls,
        // runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        // Stores the provider without starting it; updates begin only through enableMyLocation or
        // enableProvider, and a null provider throws.
        setLocationProvider(locationProvider);
    }

    //-------- Instance accesors



    public Location getLastLocation() {
        return this.lastLocation;
    }

    public final Context getContext() {
        return this.mapView.getContext();
    }

    public final Resources getResources() {
        return getContext().getResources();
    }

    public LinkedList<Runnable> getPendingTasks() {
        return this.pendingTasks;
    }

    public boolean isFollowing() {
        return this.following;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isProviderEnabled() {
        return this.providerEnabled;
    }

    /**
     * Default behavior, run location based task.
     *
     * @param task - Runnable
     * @return boolean - true if the task was started, false if it was queued until a location arrives
     */
    public boolean runWhenFixed(Runnable task) {
        // Needs both a provider and a fix; the task then runs on a new thread instead of the
        // caller's.
        if (locationProvider != null && lastLocation != null) {
            Thread runnable = new Thread(task);
            runnable.start();
            return true;
        } else {
            // A queued task starts when the next LocationTask runs, on its own thread.
            this.pendingTasks.addLast(task);
            return false;
        }
    }

    //------- Instance modifiers

    /**
     * Disable follow location.
     */
    public void disableFollow() {
        // Halts any animateTo started by setLocation without jumping to its target, so the map
        // stays where it is.
        mapController.stopAnimation(false);
        this.following = false;
    }

    /**
     * Disable location.
     */
    public void disableLocation() {
        this.providerEnabled = false;
        // Removes LocationTasks that are already posted as well; lastLocation is kept, but draw
        // skips it while the provider is disabled.
        stopProvider();
        if (this.mapView != null) {
            this.mapView.postInvalidate();
        }
    }

    public final void drawLocation(Canvas c, Projection pj, Location location) {
        // Uses geoPosition, which setLocation keeps in step with lastLocation, not the coordinates
        // of the location argument.
        pj.toPixels(geoPosition, this.drawPoint);

        //-------- Draw circle
        if (this.showAccuracy) {
            // Divides the accuracy in metres by metres per pixel at this latitude and zoom to get
            // the radius in pixels; for example, 30 m at 2 m/px draws a 15 px circle.
            float radius = location.getAccuracy() / (float) TileSystem.GroundResolution(location.getLatitude(), pj.getZoomLevel());

            // fill
            circlePaint.setAlpha(50);
            circlePaint.setStyle(Paint.Style.FILL);
            // The same paint fills at alpha 50 and then outlines at alpha 150, so style and alpha
            // are set again before each call.
            c.drawCircle(drawPoint.x, drawPoint.y, radius, circlePaint);

            // border
            circlePaint.setAlpha(150);
            circlePaint.setStyle(Paint.Style.STROKE);
            c.drawCircle(drawPoint.x, drawPoint.y, radius, circlePaint);
        }

        //-------- Draw direction arrow or location icon
        if (location.hasBearing()) {
            c.save();
            float rotation = location.getBearing();
            // Keeps the bearing below 360 degrees before the canvas is rotated.
            if (rotation >= 360)
                rotation = rotation - 360;
            c.rotate(rotation, drawPoint.x, drawPoint.y);
            c.drawBitmap(directionIcon, drawPoint.x - iconOffsetX, drawPoint.y - iconOffsetY, bitmapPaint);
            c.restore();
        } else {
            c.save();
            // With no bearing, the static icon is rotated by the negated map orientation and
            // placed so that iconAnchor falls on the position.
            float rotation = -mapView.getMapOrientation();
            c.rotate(rotation, drawPoint.x, drawPoint.y);
            c.drawBitmap(defaultIcon, drawPoint.x - iconAnchor.x, drawPoint.y - iconAnchor.y, bitmapPaint);
            c.restore();
        }
    }

    /**
     * Enable and set current location.
     */
    public void enableFollow() {
        this.following = true;
        if (isProviderEnabled()) {
            // set current location, will set following center
            Location l = locationProvider.getLastKnownLocation();
            if (l != null) {
                setLocation(l);
            }
        }

        if (mapView != null) {
            mapView.postInvalidate();
        }
    }

    /**
     * Enable current location to be shown.
     */
    public boolean enableMyLocation() {
        return enableProvider(this.locationProvider);
    }

    public boolean enableProvider(IMyLocationProvider myLocationProvider) {
        setLocationProvider(myLocationProvider);
        // Passes this overlay as the consumer so that fixes arrive in onLocationChanged; the start
        // result becomes providerEnabled.
        this.providerEnabled = locationProvider.startLocationProvider(this);
        if (this.providerEnabled) {
            // Shows a cached fix at once instead of waiting for the next update.
            Location cachedLocation = locationProvider.getLastKnownLocation();
            if (cachedLocation != null) {
                setLocation(cachedLocation);
            }
        }
        if (this.mapView != null) {
            this.mapView.postInvalidate();
        }

        return this.providerEnabled;
    }

    //---------- Overlay methods

    @Override
    public void draw(Canvas canvas, Projection pj) {
        // Draws nothing before the first fix or after the provider is disabled.
        if (this.lastLocation != null && isProviderEnabled()) {
            drawLocation(canvas, pj, this.lastLocation);
        }
    }


    @Override
    public void onDetach(MapView mapView) {
        // Must run before handler and handlerToken are cleared, because stopProvider uses them to
        // drop pending LocationTasks.
        disableLocation();
        this.mapView = null;
        this.mapController = null;
        this.handler = null;
        this.circlePaint = null;
        this.handlerToken = null;
        this.lastLocation = null;
        // Destroyed only after disableLocation has stopped it; after this, enableMyLocation throws
        // until a new provider is set.
        if (this.locationProvider != null) {
            this.locationProvider.destroy();
        }
        this.locationProvider = null;
        super.onDetach(mapView);
    }

    @Override
    public boolean onSnapToItem(int x, int y, Point modelPoint, IMapView e) {
        if (this.lastLocation != null) {
            mapView.getProjection().toPixels(geoPosition, hitPoint);
            modelPoint.x = hitPoint.x;
            modelPoint.y = hitPoint.y;
            final double dx = (x - hitPoint.x);
            final double dy = (y - hitPoint.y);
            // Compares the squared distance with 4*4*4 = 64, so a tap within 8 pixels snaps; for
            // example, dx 5 and dy 5 give 50 and snap.
            return (dx * dx + dy * dy < 4 * 4 * 4);
        }
        return false;
    }

    public void loadIcons(int resIdActiveIcon, int resIdDirectionIcon) {
        defaultIcon = GeoUtils.resourceToBitmap(getContext(), resIdActiveIcon);
        directionIcon = GeoUtils.resourceToBitmap(getContext(), resIdDirectionIcon);

        // Offsets are recomputed only when the direction icon loaded; otherwise the earlier values
        // stay.
        if (directionIcon != null) {
            iconOffsetX = directionIcon.getWidth() / 2f - 0.5f;
            iconOffsetY = directionIcon.getHeight() / 2f - 0.5f;
        }

    }
    public void setIcons(Bitmap defaultIcon, Bitmap directionIcon) {
        // A null argument keeps the current bitmap, so either icon can be replaced on its own.
        if (defaultIcon != null) {
            this.defaultIcon = defaultIcon;
        }

        if (directionIcon != null) {
            this.directionIcon = directionIcon;
        }

        // Offsets follow whichever direction icon is current after the update; for example, a
        // 40x40 arrow gives 19.5, 19.5.
        if( this.directionIcon != null ) {
            iconOffsetX = this.directionIcon.getWidth() / 2f - 0.5f;
            iconOffsetY = this.directionIcon.getHeight() / 2f - 0.5f;
        }
    }

    @Override
    public void onPause() {
        if (isVisible()) {
            return;
        }
        resumeFollow = following;
        disableLocation();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (isVisible()) {
            return;
        }
        super.onResume();
        if (resumeFollow) {
            enableFollow();
        }
        enableMyLocation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // Touching the map stops following; dragging is consumed while following
        if (event.getAction() == MotionEvent.ACTION_DOWN && stopFollowOnTouch) {
            disableFollow();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && isFollowing()) {
            // Reached while following only when stopFollowOnTouch is false, since a down event
            // otherwise ends following; returning true keeps the drag from reaching the map.
            return true;
        }
        return super.onTouchEvent(event, mapView);
    }

    public void setFollowing(boolean following) {
        if (following) {
            enableFollow();
        } else {
            disableFollow();
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Replaces the location provider, stopping the current one first if updates are enabled.
     */
    public void setLocationProvider(IMyLocationProvider myLocationProvider) {
        if (myLocationProvider == null) {
            throw new RuntimeException(
                    "You must pass an IMyLocationProvider to setMyLocationProvider()");
        }
        // Stops the old provider's updates and its queued fixes before the swap.
        if (isProviderEnabled()) {
            stopProvider();
        }

        this.locationProvider = myLocationProvider;
    }

    public final void stopProvider() {
        if (this.locationProvider != null) {
            this.locationProvider.stopLocationProvider();
        }
        if (this.handler != null && this.handlerToken != null) {
            this.handler.removeCallbacksAndMessages(this.handlerToken);
        }
    }

    /**
     * Expects a non-null location and an attached map; callers reach it through LocationTask on
     * the main thread, or from enableFollow and enableProvider.
     */
    public final void setLocation(Location location) {
        lastLocation = location;
        geoPosition.setCoords(lastLocation.getLatitude(), lastLocation.getLongitude());
        // When following, the map is moved to the fix; otherwise only a redraw is requested.
        if (following) {
            mapController.animateTo(geoPosition);
        } else {
            mapView.postInvalidate();
        }
    }

    public static void applyLocation(LocationOverlay overlay, Location location) {
        overlay.setLocation(location);
    }

    /**
     * Carries one fix onto the handler's thread; onLocationChanged creates one per update.
     */
    public static class LocationTask implements Runnable {
        public final LocationOverlay overlay;
        public final Location location;
        public LocationTask(LocationOverlay overlay, Location location) {
            this.overlay = overlay;
            this.location = location;
        }

        public void run() {
            applyLocation(this.overlay, this.location);
            // Queued tasks start only after the fix is stored, so they see a non-null
            // lastLocation.
            LinkedList<Runnable> tasks = this.overlay.getPendingTasks();
            if (tasks != null && !tasks.isEmpty()) {
                for (Runnable task : tasks) {
                    Thread runnable = new Thread(task);
                    runnable.start();
                }
                // Cleared so that each queued task runs once.
                tasks.clear();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location, IMyLocationProvider source) {
        // Ignores null fixes, and also fixes that arrive after onDetach has nulled the handler.
        if (location != null && handler != null) {
            LocationTask runnable = new LocationTask(this, location);
            // Uptime 0 is already past, so the task runs as soon as the main queue reaches it; the
            // token lets stopProvider remove it if it has not run yet.
            handler.postAtTime(runnable, this.handlerToken, 0);
        }
    }
}
