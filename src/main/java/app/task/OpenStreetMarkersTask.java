/*
 * Builds map markers from a collection's objects on a worker thread and feeds them to the map view
 * and its adapter on the UI thread. call first reads which fields hold the address, latitude,
 * longitude, descriptions and icon. It then walks the collection either by index or through its
 * browse cursor, turning each object into a MapItem via createMarker. Each marker is published as
 * progress, where addMarkers adds it to the adapter and draws its overlay. onPostExecute then
 * zooms and notifies the adapter, or reports the exception call returned. A collected view or an
 * interrupted thread stops the work at the next isStopped check.
 */
package app.task;

import org.osmdroid.util.GeoPoint;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.task3.AsyncJob;
import app.task3.TaskRunner;

import app.util.StringUtils;
import app.util.ValueConverter;

import app.error.Throwables;

import app.map.MapItemAdapter;

import app.style.ViewStyler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;
import app.core.XmlNode;

import exceptions.AddressNotFoundException;

import app.markers.MapItem;
import app.markers.MarkerSpec;
import app.markers.MarkerStyle;

/**
 * Background task used to fill the OpenStreetMap view with markers from the specified IXoneCollection
 */

public final class OpenStreetMarkersTask implements AsyncJob
{
    /**
     * Weak so the task does not keep a closed map reachable; once cleared, isStopped reports true
     * and most steps bail out.
     */
    public final WeakReference viewRef;

    public final MapItemAdapter adapter;
    public final IXoneCollection collection;

    /**
     * Description specs in tag order; every one contributes a line to the snippet, and the first
     * enabled one supplies the styled marker text.
     */
    public final List<MarkerSpec> items;

    /**
     * These field names are filled in by call from the collection's properties and are null when
     * readName gets no node or no name attribute.
     */
    public String addressField;
    public String latitudeField;
    public String longitudeField;
    public String markerIconField;
    public final float anchorX;
    public final float anchorY;
    /**
     * When false, an object with no position aborts the whole run with AddressNotFoundException,
     * which call returns as its result; when true, that object is skipped.
     */
    public final boolean ignoreNotFound;

    public OpenStreetMarkersTask(XOneOpenStreetMapView view,
                                 MapItemAdapter adapter,
                                 IXoneCollection collection,
                                 boolean ignoreNotFound,
                                 float anchorX, float anchorY)
    {
        this.viewRef = new WeakReference(view);

        this.adapter = adapter;

        this.collection = collection;

        this.ignoreNotFound = ignoreNotFound;
        this.items = new ArrayList<MarkerSpec>();
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public void publishProgress(Object... values)
    {
        TaskRunner.publishProgressToUi(this, values);
    }

    @Override
    public Exception call()
    {
        Thread.currentThread().setName("OpenStreetMarkersTask::" + collection.getName());

        try
        {
            // Checked before reading properties and again before walking items, so a closed view
            // or an interrupt ends the task with no error.
            if (isStopped())
            {
                return null;
            }

            XmlNode node = collection.getProperties();
            addressField = readName(node.createChildNode("prop", "mapview-address", "true"));
            latitudeField = readName(node.createChildNode("prop", "mapview-latitude", "true"));
            longitudeField = readName(node.createChildNode("prop", "mapview-longitude", "true"));

            // The specs are rebuilt only when the query returns a node list; a null result leaves
            // any earlier specs in place.
            Iterable<XmlNode> tokens = node.selectNodesByTag("prop", "mapview-description", "true");
            if (null != tokens)
            {
                items.clear();
                for (XmlNode token : tokens)
                {
                    items.add(new MarkerSpec(token));
                }
            }

            markerIconField = readName(node.createChildNode("prop", "mapview-marker-icon", "true"));

            if (isStopped())
            {
                return null;
            }

            // The index walk is used when loadall is set or the owner object has an empty id;
            // otherwise the browse cursor walks the collection.
            if (StringUtils.parseBoolean(collection.CollPropertyValue("loadall"), false)
                    || isOwnerIdEmpty(collection))
            {
                processAllItems();
            }
            else
            {
                processBrowsedItems();
            }

            return null;
        }
        catch (Exception e)
        {
            return e;
        }
    }

    public static String readName(XmlNode node)
    {
        return null == node ? null : node.getAttribute("name");
    }

    /**
     * Rethrows the exception from CollPropertyValue as an unchecked one via Throwables.propagate,
     * so it travels up to call's catch and becomes the returned result.
     */
    public static String getCollectionProperty(IXoneCollection collection, String propertyName)
    {
        try
        {
            return collection.CollPropertyValue(propertyName);
        }
        catch (Exception e)
        {
            throw Throwables.propagate(e);
        }
    }

    /**
     * True only when check-owner is not set to false, the collection has an owner object, and that
     * owner's id string is empty. A null collection, a missing owner, or a failure reading the id
     * all give false.
     */
    public static boolean isOwnerIdEmpty(IXoneCollection collection)
    {
        if (null == collection)
            return false;

        if (!StringUtils.parseBoolean(getCollectionProperty(collection, "check-owner"), true))
        {
            return false;
        }

        if (null == collection.getOwnerObject())
            return false;

        try
        {
            return TextUtils.isEmpty(collection.getOwnerObject().GetObjectIdString());
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static String getRawField(IXoneObject iXoneObject, String fieldName)
    {
        try
        {
            return iXoneObject.GetRawStringField(fieldName);
        }
        catch (Exception e)
        {
            throw Throwables.propagate(e);
        }
    }

    public static String getFieldProperty(IXoneObject iXoneObject, String fieldName, String propertyName)
    {
        try
        {
            return iXoneObject.FieldPropertyValue(fieldName, propertyName);
        }
        catch (Exception e)
        {
            throw Throwables.propagate(e);
        }
    }
    
    public String getRawFieldValue(IXoneObject iXoneObject, String fieldName)
    {
        try
        {
            return iXoneObject.GetRawStringField(fieldName);
        }
        catch (Exception e)
        {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Loads the collection only when it is not already full, its owner id is present, and
     * manual-load is off. Then it publishes one marker per index. For example, three items produce
     * three progress calls of one element each; a null marker is still published and later skipped
     * by addMarkers.
     */
    private void processAllItems()
    {
        if (getView() == null || isStopped()) return;

        if (!collection.getFull() && !isOwnerIdEmpty(collection))
        {
            if (!StringUtils.parseBoolean(getCollectionProperty(collection, "manual-load"), false))
            {
                collection.LoadAll();
            }
        }

        if (isStopped())
        {
            return;
        }

        long max = collection.getCount();

        for (int i = 0; i < max; i++)
        {
            MapItem markerOptions = createMarker(collection.get(i));
            publishProgress(new MapItem[]{markerOptions});

            if (isStopped())
                return;
        }
    }

    /**
     * EndBrowse in the finally block pairs with StartBrowse on every exit, including a stop return
     * and an exception from createMarker. MoveNext returning false ends the loop.
     */
    private void processBrowsedItems()
    {
        if (getView() == null || isStopped()) return;

        collection.StartBrowse();
        try
        {
            IXoneObject object = collection.getCurrentItem();
            while (object != null)
            {
                MapItem markerOptions = createMarker(object);
                publishProgress(new MapItem[]{markerOptions});

                if (collection.MoveNext())
                {
                    object = collection.getCurrentItem();
                    if (isStopped())
                        return;
                }
                else
                {
                    object = null;
                }
            }
        }
        finally
        {
            collection.EndBrowse();
        }
    }

    public final MapItem createMarker(IXoneObject object)
    {
        String address = getRawField(object, addressField);
        
        // Stored coordinates take precedence; the address is geocoded only when getLatLng finds
        // none.
        GeoPoint latLng = getLatLng(object);
        if(isStopped()) return null;
        
        if (latLng == null)
        {
            latLng = geocodeAddress(address);
        }

        if(isStopped()) return null;

        // Neither source gave a position: without ignoreNotFound the run fails here; with it, null
        // is published and then skipped by addMarkers.
        if (latLng == null)
        {
            if (!ignoreNotFound) throw new AddressNotFoundException(address);
            return null;
        }

        Context context = getContext();

        String icon = buildIconPath(object);

        MarkerStyle markerStyle = buildMarker(context, object);

        // Joins the description values with newlines; for example, values A and B give "A\nB". The
        // separator check looks at whether anything is in the builder yet, so an empty first value
        // adds no leading newline.
        StringBuilder snippet = new StringBuilder();
        for (MarkerSpec item : items)
        {
            if (!TextUtils.isEmpty(snippet))
            {
                snippet.append("\n");
            }
            snippet.append(getRawFieldValue(object, item.getFieldName()));
        }

        return new MapItem.MapMarkerBuilder()
                .setDataObject(object)
                .setAddress(address)
                .setPosition(latLng)
                .setIcon(context, icon, markerStyle)
                .setSnippet(snippet.toString())
                .setAnchorX(anchorX)
                .setAnchorY(anchorY)
               .build();
    }

    /**
     * Returns null when the context, object, app context, enabled spec or its field value is
     * missing. Otherwise it reads the marker-* field properties, falling back to black text, size
     * 3, a white background and a black border.
     */
    public final MarkerStyle buildMarker(Context context, IXoneObject object)
    {
        if (null == context)
            return null;

        if (null == object)
            return null;

        AppContext appContext = getAppContext();
        if (null == appContext)
            return null;


        MarkerSpec targetItem = findEnabledItem();
        if (null == targetItem)
        {
            return null;
        }

        String descriptionField = targetItem.getFieldName();
        String descValueField = getRawFieldValue(object, descriptionField);
        if (TextUtils.isEmpty(descValueField))
        {
            return null;
        }

        String fontBaseName = getFieldProperty(object, descriptionField, "marker-fontname");

        if (!TextUtils.isEmpty(fontBaseName))
        {
            // A configured font name is resolved against the app's name and path before use.
            fontBaseName = Utils.getFilePathOrUrl(appContext.getAppName(), appContext.getAppPath(), fontBaseName);
        }

        int color = StringUtils.parseColor(
                getFieldProperty(object, descriptionField, "marker-forecolor"), Color.BLACK);

         int iSize = ValueConverter.toIntOr(getFieldProperty(object, descriptionField, "marker-fontsize"), 3);

        int bgColor = StringUtils.parseColor(
                getFieldProperty(object, descriptionField, "marker-bgcolor"), Color.WHITE);

        int borderColor = StringUtils.parseColor(
                getFieldProperty(object, descriptionField, "marker-bordercolor"), Color.BLACK);

        // The size is converted by ViewStyler.dpToPixels with the app's default font scale, then
        // truncated to an int.
        int fontSizeInPx = (int) ViewStyler.dpToPixels(context, iSize, appContext.getDefaultScaleFontSize());

        return new MarkerStyle.MarkerStyleBuilder()
                .setText(descValueField)
                .setFontName(fontBaseName)
                .setTextColor(color)
                .setTextSize(fontSizeInPx)
                .setBackgroundColor(bgColor)
                .setBorderColor(borderColor)
                .build();
    }

    /**
     * Empty or unparsable values count as 0, and exactly 0,0 counts as no position. For example,
     * "40.4" and "" give 40.4,0, which is kept, while "" and "" give null and send the caller to
     * geocoding.
     */
    public final GeoPoint getLatLng(IXoneObject object)
    {
        if (TextUtils.isEmpty(latitudeField)
                || TextUtils.isEmpty(longitudeField))
        {
            return null;
        }

        String latitudeValue = getRawField(object, latitudeField);
        String longitudeVlaue = getRawField(object, longitudeField);

        if (TextUtils.isEmpty(latitudeValue))
        {
            latitudeValue = "0";
        }

        if (TextUtils.isEmpty(longitudeVlaue))
        {
            longitudeVlaue = "0";
        }

        double lat = ValueConverter.toDoubleOr(latitudeValue, 0);
        double lng = ValueConverter.toDoubleOr(longitudeVlaue, 0);

        if (lat == 0 && lng == 0)
            return null;

        return new GeoPoint(lat, lng);
    }

    /**
     * Geocoding is skipped when the view is gone or the address is empty.
     */
    public final GeoPoint geocodeAddress(String address)
    {
        if (getView() == null)
            return null;

        if (TextUtils.isEmpty(address))
        {
            return null;
        }

        return geocode(address);
    }

    /**
     * Returns null when the app context or app is gone, no icon field is configured, or the
     * object's icon value is empty. Otherwise it resolves the value against the application name
     * and path. A null object only throws once those checks pass.
     */
    public final String buildIconPath(IXoneObject currentItem)
    {
        AppContext appContext = getAppContext();
        if (null == appContext)
            return null;

        if (TextUtils.isEmpty(markerIconField))
        {
            return null;
        }

        IXoneApp iXoneApp = getApp();
        if (null == iXoneApp)
            return null;

        if (null == currentItem)
        {
            throw new NullPointerException("Empty data object");
        }

        String iconPath = getRawField(currentItem, markerIconField);
        if (TextUtils.isEmpty(iconPath))
            return null;

        return Utils.resolvePath(iXoneApp.getApplicationName(), iXoneApp.getAppPath(), iconPath, false, 2);
    }

    public final MarkerSpec findEnabledItem()
    {
        if (items.isEmpty())
            return null;

        for (MarkerSpec item : items)
        {
            if (item.isEnabled()) return item;
        }

        return null;
    }

    public final XOneOpenStreetMapView getView()
    {
        return (XOneOpenStreetMapView) viewRef.get();
    }

    private ActivityHost2 getActivity()
    {
        XOneOpenStreetMapView host = getView();

        if (host == null)
        {
            return null;
        }

        // The view's context is cast to ActivityHost2; a view created with any other context type
        // throws ClassCastException here.
        return (ActivityHost2) host.getContext();
    }

    public final AppContext getAppContext()
    {
        XOneOpenStreetMapView host = getView();

        if (host == null)
        {
            return null;
        }

        return (AppContext) host.getContext().getApplicationContext();
    }

    public final IXoneApp getApp()
    {
        AppContext appContext = getAppContext();

        if (appContext == null)
        {
            return null;
        }

        return appContext.getXoneApp();
    }

    private Context getContext()
    {
        XOneOpenStreetMapView host = getView();

        if (host == null)
        {
            return null;
        }

        return host.getContext();
    }

    /**
     * Asks the platform Geocoder for a single match when one is present, using the first address's
     * coordinates. An empty result, or an IOException after its stack trace is printed, gives
     * null. Without a Geocoder, lookupLocation is called instead.
     */
    public final GeoPoint geocode(String location)
    {
        Context context = getContext();
        if (context == null)
            return null;

        List<Address> addresses = null;

        GeoPoint latLngPoint = null;

        try
        {
            if (Geocoder.isPresent())
            {
                Geocoder geocoder = new Geocoder(context);

                addresses = geocoder.getFromLocationName(location, 1);

                if (addresses != null && !addresses.isEmpty())
                {
                    android.location.Address address = addresses.get(0);

                    latLngPoint =
                            new GeoPoint(address.getLatitude(), address.getLongitude());

                    return latLngPoint;
                }
                else
                {
                    return null;
                }
            }

            return lookupLocation(context, location);
        }
        catch (IOException e)
        {
            e.printStackTrace();

            return null;
        }
    }

    public static GeoPoint lookupLocation(Context context, String location)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void onPreExecute()
    {
        // Runs on the UI thread before call starts, so adapter entries from an earlier run are
        // dropped before new markers arrive.
        adapter.clear();
    }

    @Override
    public void onPostExecute(Object result)
    {
        // call returns null on success or stop and the exception on failure, so the cast always
        // sees one of these.
        onResult((Exception) result);
    }

    @Override
    public void onProgressUpdate(Object[] values)
    {
        // The process methods publish MapItem arrays, which is what makes this cast hold.
        addMarkers((MapItem[]) values);
    }

    @Override
    public Future postToUiThread(Runnable r)
    {
        return TaskRunner.postToUiThread(this, r);
    }

    @Override
    public Future runExecutor(ExecutorService executor)
    {
        return TaskRunner.runOn(this, executor);
    }

    @Override
    public Future runSerially()
    {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public Future runSeriallyAsyncTask()
    {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }

    /**
     * Runs on the UI thread for each progress batch and skips null entries from unplaced objects.
     * Each marker goes into the adapter before its overlay is added. An exception ends the batch
     * and is handed to the view's handleError.
     */
    public void addMarkers(MapItem... markersOptions)
    {
        if (isStopped())
        {
            return;
        }

        XOneOpenStreetMapView glView = getView();

        if (glView == null)
        {
            return;
        }

        if (glView.getOpenStreetMap() == null)
        {
            return;
        }

        try
        {
            for (MapItem markerOptions : markersOptions)
            {
                if (markerOptions != null)
                {
                    if (isStopped())
                        return;

                    adapter.add(markerOptions);

                    glView.addOverlayAtMarkerIndex(markerOptions.createOverlay(glView));
                }
            }
        }
        catch (Exception e)
        {
            glView.handleError(e);
        }

    }

    /**
     * On success, zooms to the adapter's names when the view asks for it, and notifies the adapter
     * only when it has entries.
     */
    public void onResult(Exception result)
    {
        if (result != null)
        {
            reportError(result);
            return;
        }

        try
        {
            XOneOpenStreetMapView glView = getView();

            if (glView == null || isStopped())
            {
                return;
            }

            if (glView.isZoomToPois())
            {
                glView.zoomToPoints(adapter.getNames());
            }

            if (adapter.getCount() > 0)
            {
                adapter.notifyDataSetChanged();
            }
        }
        catch (Exception e)
        {
            reportError(e);
        }

    }

    /**
     * Logs through the host screen as an ErrorReporter when one is available; after a stop, or
     * with no screen, the trace is only printed.
     */
    private void reportError(Exception result)
    {
        if (result == null) return;

        if (isStopped())
        {
            result.printStackTrace();
            return;
        }

        ErrorReporter reporter = getActivity();
        if (reporter != null)
        {
            reporter.logError(result);
            return;
        }

        result.printStackTrace();
    }

    /**
     * Called from both worker and UI threads; a collected view or an interrupt on the current
     * thread both count as stopped.
     */
    private boolean isStopped()
    {
        if (getView() == null) return true;

        return Thread.currentThread().isInterrupted();
    }
}
