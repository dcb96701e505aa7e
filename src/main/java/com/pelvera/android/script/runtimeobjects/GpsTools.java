/*
 * Exposes geographic helpers to Rhino scripts: coordinate parsing, distances, bearings, areas,
 * polyline encoding and simplification, point-in-polygon tests, geocoding, last known location,
 * launching map or navigation apps, and writing GPS EXIF tags into image files. Script calls
 * arrive either as direct @ScriptAllowed method calls or through Invoke, which lowercases the
 * function name and dispatches to the matching method. GetTypeInfo answers parameter descriptions
 * from the static typeInfos table, which is built once at class load. Many methods pass their
 * arguments through a family of converters (toLatLngValue, toLatLngAny, toLatLngList and
 * relatives) that accept maps, arrays or "lat,lng" strings, and they return NativeObject or
 * NativeArray values built by latLngToMap and latLngListToArray. Methods that need Android
 * services reach them through the stored application context, which getApp casts to AppContext.
 */
package com.pelvera.android.script.runtimeobjects;

import app.permissions.PermissionsManager;

import app.javascript.JsConversions;
import app.javascript.ScriptUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import geometry.PolylineUtils;
import geometry.SphericalMath;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.util.ValueConverter;
import app.util.StringUtils;

import app.error.Throwables;

import app.script.ScriptDescriptor;

import invocation.CallContext;

import androidx.exifinterface.media.ExifInterface;

import coordinates.CoordinateConverter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import app.core.Cancellable;
import app.core.StateConstants;
import app.core.ActivityHost;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.ActivityHost2;
import app.core.AppContext;

@ScriptAllowed
public final class GpsTools extends BaseFunction implements IRuntimeObject {

    /**
     * Holds the application context taken in the constructor. getContext asks it for its
     * application context again, and getApp casts that to AppContext, so the host application
     * object must be an AppContext.
     */
    public final Context appContext;
    /**
     * Passed on unchanged to each new instance that call creates; no other method here reads it.
     */
    public final IXoneApp xoneApp;

    /**
     * Descriptor table keyed by lowercase function name. It is filled once when the class loads,
     * shared by all instances and read by GetTypeInfo.
     */
    public static final Map typeInfos = createTypeInfoData();


    /**
     * Stores the application context rather than the context passed in, so the object never keeps
     * an Activity reference, then registers itself through XOneJavascript.addFunctions.
     */
    public GpsTools(Context appContext, IXoneApp xoneApp) {
        this.appContext = appContext.getApplicationContext();
        this.xoneApp = xoneApp;
        XOneJavascript.addFunctions(this);
    }

    /**
     * Reads "latitude"/"longitude" with 0 as the default; when both come back 0 it retries with
     * the keys "latitud"/"longitud", and if those are also both 0 it returns null. Example:
     * {latitud: 40.4, longitud: -3.7} gives LatLng(40.4, -3.7), while {latitude: 0, longitude: 0}
     * gives null, so the point 0,0 cannot be expressed this way. A single zero is kept: {latitude:
     * 0, longitude: 12} yields LatLng(0, 12).
     */
    public static LatLng mapToLatLngOrNull(NativeObject value) {
        double latitude = ScriptUtils.getDouble(value, "latitude", 0);
        double longitude = ScriptUtils.getDouble(value, "longitude", 0);
        if (latitude == 0 && longitude == 0) {
            latitude = ScriptUtils.getDouble(value, "latitud", 0);
            longitude = ScriptUtils.getDouble(value, "longitud", 0);
            if (latitude == 0 && longitude == 0) {
                return null;
            }
        }
        return new LatLng(latitude, longitude);
    }

    public static LatLng toLatLng(Object latitudeValue, Object longitudeValue) {
        double latitude = ValueConverter.toDoubleOr(latitudeValue, 0.0);
        double longitude = ValueConverter.toDoubleOr(longitudeValue, 0.0);
        if (latitude == 0.0 && longitude == 0.0) {
            return null;
        }
        return new LatLng(latitude, longitude);
    }

    /**
     * Forward geocodes with the platform Geocoder and asks for a single match. It returns null
     * when no geocoder backend is present, when nothing matches, or when the lookup fails with
     * IOException, which is printed rather than rethrown. getPositionFromAddress turns that null
     * into a null script result.
     */
    public static LatLng geocodeAddress(Context context, String address) {
        try {
            if (!Geocoder.isPresent()) {
                return null;
            }
            List<Address> results = new Geocoder(context).getFromLocationName(address, 1);
            if (results != null && !results.isEmpty()) {
                Address result = results.get(0);
                return new LatLng(result.getLatitude(), result.getLongitude());
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverse geocodes up to five candidate addresses for the point. It returns null, never an
     * empty array, when no geocoder is present, when nothing is found or when an IOException
     * occurs, so a null check alone covers every failure.
     */
    public static Address[] reverseGeocode(Context context, double latitude, double longitude) {
        try {
            if (!Geocoder.isPresent()) {
                return null;
            }
            List<Address> results = new Geocoder(context).getFromLocation(latitude, longitude, 5);
            if (results != null && !results.isEmpty()) {
                return results.toArray(new Address[0]);
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks up typeInfos without regard to case: the name is lowercased with Locale.US, the same
     * way the keys were stored, so "StartGPS", "startgps" and "STARTGPS" all find the same
     * descriptor. Locale.US keeps the lowercasing independent of the device language. Names
     * without a descriptor return null; CalculateCenterBounds is one of them, even though Invoke
     * dispatches it.
     */
    @Override
    public MethodSignature GetTypeInfo(String functionName) {
        String lowerCaseName = functionName.toLowerCase(Locale.US);
        if (typeInfos.containsKey(lowerCaseName)) {
            return (MethodSignature) typeInfos.get(lowerCaseName);
        }
        return null;
    }

    /**
     * Builds one ScriptDescriptor per scriptable function and stores it under the lowercased name.
     * A function added to Invoke without an entry here makes GetTypeInfo return null for it. The
     * numeric codes passed to addParameter are defined by ScriptDescriptor.
     */
    private static Map createTypeInfoData() {
        Map ret = new Hashtable();

        final ScriptDescriptor d1 = new ScriptDescriptor("StartGPS", StateConstants.firstState);
        ret.put(d1.getName().toLowerCase(Locale.US), d1);

        final ScriptDescriptor d2 = new ScriptDescriptor("StopGPS", StateConstants.firstState);
        ret.put(d2.getName().toLowerCase(Locale.US), d2);

        // Declares the four coordinate parameters in the order source latitude, source longitude,
        // destination latitude, destination longitude. distanceBetweenCoordinates and
        // bearingBetweenCoordinates read args positionally in this same order.
        final ScriptDescriptor d3 = new ScriptDescriptor("DistanceBetweenCoordinates", StateConstants.firstState);
        d3.addParameter("sourcelatitude", 5, false);
        d3.addParameter("sourcelongitude", 5, false);
        d3.addParameter("destinationlatitude", 5, false);
        d3.addParameter("destinationlongitude", 5, false);
        ret.put(d3.getName().toLowerCase(Locale.US), d3);

        final ScriptDescriptor d4 = new ScriptDescriptor("BearingBetweenCoordinates", StateConstants.firstState);
        d4.addParameter("sourcelatitude", 5, false);
        d4.addParameter("sourcelongitude", 5, false);
        d4.addParameter("destinationlatitude", 5, false);
        d4.addParameter("destinationlongitude", 5, false);
        ret.put(d4.getName().toLowerCase(Locale.US), d4);

        final ScriptDescriptor d5 = new ScriptDescriptor("SimplifyPolyline", StateConstants.firstState);
        d5.addParameter("options", 8, false);
        ret.put(d5.getName().toLowerCase(Locale.US), d5);

        final ScriptDescriptor d6 = new ScriptDescriptor("GetArea", StateConstants.firstState);
        d6.addParameter("locationsArray", 8, false);
        ret.put(d6.getName().toLowerCase(Locale.US), d6);

        final ScriptDescriptor d7 = new ScriptDescriptor("GetLength", StateConstants.firstState);
        d7.addParameter("locationsArray", 8, false);
        ret.put(d7.getName().toLowerCase(Locale.US), d7);

        final ScriptDescriptor d8 = new ScriptDescriptor("Encode", StateConstants.firstState);
        d8.addParameter("object", 8, false);
        ret.put(d8.getName().toLowerCase(Locale.US), d8);

        final ScriptDescriptor d9 = new ScriptDescriptor("CalculateEncodeBounds", StateConstants.firstState);
        d9.addParameter("object", 8, false);
        ret.put(d9.getName().toLowerCase(Locale.US), d9);

        final ScriptDescriptor d10 = new ScriptDescriptor("DistanceToLine", StateConstants.firstState);
        d10.addParameter("object", 8, false);
        ret.put(d10.getName().toLowerCase(Locale.US), d10);

        final ScriptDescriptor d11 = new ScriptDescriptor("ComputeOffset", StateConstants.firstState);
        d11.addParameter("object", 8, false);
        ret.put(d11.getName().toLowerCase(Locale.US), d11);

        final ScriptDescriptor d12 = new ScriptDescriptor("Decode", StateConstants.firstState);
        d12.addParameter("object", 8, false);
        ret.put(d12.getName().toLowerCase(Locale.US), d12);

        final ScriptDescriptor d13 = new ScriptDescriptor("IsClosedPolygon", StateConstants.firstState);
        d13.addParameter("object", 8, false);
        ret.put(d13.getName().toLowerCase(Locale.US), d13);

        final ScriptDescriptor d14 = new ScriptDescriptor("IsLocationOnEdge", StateConstants.firstState);
        d14.addParameter("object", 8, false);
        ret.put(d14.getName().toLowerCase(Locale.US), d14);

        final ScriptDescriptor d15 = new ScriptDescriptor("IsLocationOnPath", StateConstants.firstState);
        d15.addParameter("object", 8, false);
        ret.put(d15.getName().toLowerCase(Locale.US), d15);

        final ScriptDescriptor d16 = new ScriptDescriptor("ContainsLocation", StateConstants.firstState);
        d16.addParameter("object", 8, false);
        ret.put(d16.getName().toLowerCase(Locale.US), d16);

        final ScriptDescriptor d17 = new ScriptDescriptor("GetAddressFromPosition", StateConstants.firstState);
        d17.addParameter("object", 8, false);
        ret.put(d17.getName().toLowerCase(Locale.US), d17);

        final ScriptDescriptor d18 = new ScriptDescriptor("GetPositionFromAddress", StateConstants.firstState);
        d18.addParameter("address", 1, false);
        ret.put(d18.getName().toLowerCase(Locale.US), d18);

        final ScriptDescriptor d19 = new ScriptDescriptor("GetLastKnownLocation", StateConstants.firstState);
        ret.put(d19.getName().toLowerCase(Locale.US), d19);

        final ScriptDescriptor d20 = new ScriptDescriptor("LaunchMaps", StateConstants.firstState);
        d20.addParameter("object", 8, false);
        ret.put(d20.getName().toLowerCase(Locale.US), d20);

        final ScriptDescriptor d21 = new ScriptDescriptor("AddExifLocationToFile", StateConstants.firstState);
        d21.addParameter("object", 8, false);
        ret.put(d21.getName().toLowerCase(Locale.US), d21);

        final ScriptDescriptor d22 = new ScriptDescriptor("ToGeographicalCoordinate", StateConstants.firstState);
        d22.addParameter("object", 8, false);
        ret.put(d22.getName().toLowerCase(Locale.US), d22);

        return ret;
    }

    /**
     * Starts from defaults of interval 30000, minDistance 0 and an empty provider. Only when
     * arguments are given are they validated and read positionally as provider, interval and
     * minDistance, with the last two optional depending on length. The three values are then
     * handed to the app's logEvent; for example startGps("gps", 5000) calls logEvent("gps", 5000,
     * 0). Any exception is rethrown through Throwables.propagate, so the method either returns
     * true or throws.
     */
    @ScriptAllowed
    public boolean startGps(Object... args) {
        try {
            long interval = 30000;
            int minDistance = 0;
            String provider = "";

            if (args != null && args.length !=0) {
                Utils.checkArgsPresent("StartGPS", args);
                Utils.checkArgCount("StartGPS", args, 3);

                provider = StringUtils.asString(args[0]);
                if (args.length > 1) {
                    interval = ValueConverter.toLong(args[1]);
                }
                if (args.length > 2) {
                    minDistance = ValueConverter.toInt(args[2]);
                }
            }
            getApp().logEvent(provider, interval, minDistance);
        }
        catch (Exception e) {
            throw Throwables.propagate(e);
        }
        return true;
    }

    /**
     * Ignores its arguments and returns the app's isPaused result; Invoke calls it with no
     * arguments at all.
     */
    @ScriptAllowed
    public boolean stopGps(Object... args) {
        return getApp().isPaused();
    }

    /**
     * Expects exactly four values in the order source latitude, source longitude, destination
     * latitude, destination longitude, and passes the two points to SphericalMath.computeHeading.
     * Example: bearingBetweenCoordinates(40, -3, 41, -3) asks for the heading from 40,-3 to 41,-3.
     * Unlike distanceBetweenCoordinates, this method has no form that takes map objects.
     */
    @ScriptAllowed
    public static double bearingBetweenCoordinates(Object... args) {
        Utils.checkArgsPresent("BearingBetweenCoordinates", args);
        Utils.checkArgCount("BearingBetweenCoordinates", args, 4);
        double startLatitude = ValueConverter.toDouble(args[0]);
        double startLongitude = ValueConverter.toDouble(args[1]);
        double endLatitude = ValueConverter.toDouble(args[2]);
        double endLongitude = ValueConverter.toDouble(args[3]);

        return SphericalMath.computeHeading(new LatLng(startLatitude, startLongitude), new LatLng(endLatitude, endLongitude));
    }

    /**
     * Accepts two shapes, chosen by the type of the first argument: two map objects, or four
     * values in the order source latitude, source longitude, destination latitude, destination
     * longitude.
     */
    @ScriptAllowed
    public static double distanceBetweenCoordinates(Object... args) {
        Utils.checkArgsPresent("DistanceBetweenCoordinates", args);
        Utils.checkArgRange("DistanceBetweenCoordinates", args, 1, 4);
        final LatLng start;
        final LatLng end;
        // In the map form each map goes through mapToLatLng, which reads only
        // "latitude"/"longitude" and uses 0 for a missing key. The null checks below therefore
        // fire only when a map argument itself is null, and a second argument that isn't a map
        // fails the cast.
        if (args[0] instanceof NativeObject) {
            NativeObject startArg = (NativeObject) args[0];
            NativeObject endArg = (NativeObject) args[1];

            if (args.length != 2) {
                throw new IllegalArgumentException("DistanceBetweenCoordinates" + "(): You must pass two coordinates");
            }
            start = mapToLatLng(startArg);
            end = mapToLatLng(endArg);
            if (start == null) {
                throw new IllegalArgumentException("DistanceBetweenCoordinates" + "(): Cannot obtain start location");
            }
            if (end == null) {
                throw new IllegalArgumentException("DistanceBetweenCoordinates" + "(): Cannot obtain end location");
            }
        }
        else {
            // In the numeric form the values are converted positionally, in the same order as the
            // descriptor declares them.
            double startLatitude = ValueConverter.toDouble(args[0]);
            double startLongitude = ValueConverter.toDouble(args[1]);
            double endLatitude = ValueConverter.toDouble(args[2]);
            double endLongitude = ValueConverter.toDouble(args[3]);
            start = new LatLng(startLatitude, startLongitude);
            end = new LatLng(endLatitude, endLongitude);
        }
        return SphericalMath.computeDistanceBetween(start, end);
    }

    @ScriptAllowed
    public static double distanceTo(Object... args) {
        Utils.checkArgsPresent("DistanceTo", args);
        Utils.checkArgCount("DistanceTo", args, 1);

        final LatLng start;
        final LatLng end;
        if (args[0] instanceof NativeArray) {
            NativeArray array = (NativeArray) args[0];
            int len = array.size();
            if (len != 2) {
                throw new IllegalArgumentException("DistanceTo(): Invalid coordinate array size " + len);
            }
            start = toLatLngAny(array.get(0));
            end = toLatLngAny(array.get(1));
            if (start == null) {
                throw new IllegalArgumentException("DistanceTo" + "(): Cannot obtain start location");
            }
            if (end == null) {
                throw new IllegalArgumentException("DistanceTo" + "(): Cannot obtain end location");
            }
        }
        else {
            if (args[0] == null) {
                throw new IllegalArgumentException("DistanceTo" + "(): Empty location array argument");
            }
            throw new IllegalArgumentException("DistanceTo(): Unknown argument of type " + args[0].getClass().getSimpleName());
        }
        return SphericalMath.computeDistanceBetween(start, end);
    }

    @ScriptAllowed
    public static double getArea(Object... args) {
        Utils.checkArgsPresent("GetArea", args);
        Utils.checkArgCount("GetArea", args, 1);

        NativeArray array = (NativeArray) args[0];
        int len = array.size();
        if (len == 0) {
            throw new IllegalArgumentException("GetArea" + "(): Empty latitude/longitude array");
        }
        final List<LatLng> points = new ArrayList<>();
        for (int a = 0; a < len; a++) {
            NativeObject item = (NativeObject) array.get(a);
            double lat = ScriptUtils.getDouble(item, "lat", -1);
            double lon = ScriptUtils.getDouble(item, "long", -1);

            if (lat == -1) {
                throw new IllegalArgumentException("GetArea(): Empty latitude in array position " + a);
            }
            if (lon == -1) {
                throw new IllegalArgumentException("GetArea(): Empty longitude in array position " + a);
            }
            points.add(new LatLng(lat, lon));
        }
        return SphericalMath.computeArea(points);
    }

    @ScriptAllowed
    public static double getLength(Object... args) {
        Utils.checkArgsPresent("GetLength", args);
        Utils.checkArgCount("GetLength", args, 1);

        NativeArray array = (NativeArray) args[0];
        int len = array.size();
        if (len == 0) {
            throw new IllegalArgumentException("GetLength" + "(): Empty latitude/longitude array");
        }
        final List<LatLng> points = new ArrayList<>();
        for (int a = 0; a < len; a++) {
            NativeObject item = (NativeObject) array.get(a);
            double lat = ScriptUtils.getDouble(item, "lat", -1);
            double lon = ScriptUtils.getDouble(item, "long", -1);

            if (lat == -1) {
                throw new IllegalArgumentException("GetLength(): Empty latitude in array position " + a);
            }
            if (lon == -1) {
                throw new IllegalArgumentException("GetLength(): Empty longitude in array position " + a);
            }
            points.add(new LatLng(lat, lon));
        }
        return SphericalMath.computeLength(points);
    }

    @ScriptAllowed
    public String encode(Object... args) {
        Utils.checkArgsPresent("Encode", args);
        Utils.checkArgCount("Encode", args, 1);

        if (args[0] instanceof NativeArray) {
            NativeArray array = (NativeArray) args[0];
            List<LatLng> points = toLatLngListWithNulls(array);
            return PolylineUtils.encode(points);
        }
        return "";
    }

    /**
     * Uses the same key fallback as mapToLatLngOrNull ("latitude"/"longitude", then
     * "latitud"/"longitud" when both are 0) but never returns null: if neither pair is present the
     * result is LatLng(0, 0). boundsFromObjects relies on it, so such a map stretches the bounds
     * to reach 0,0.
     */
    public static LatLng parseLatLngMap(NativeObject map) {
        double latitude = ScriptUtils.getDouble(map, "latitude", 0);
        double longitude = ScriptUtils.getDouble(map, "longitude", 0);
        if (latitude == 0 && longitude == 0) {
            latitude = ScriptUtils.getDouble(map, "latitud", 0);
            longitude = ScriptUtils.getDouble(map, "longitud", 0);
        }
        return new LatLng(latitude, longitude);
    }

    /**
     * Strict converter. Null gives null; a map goes to mapToLatLng, which has no "latitud"
     * fallback; an array goes to objectToLatLng, which reads named properties of the array object
     * rather than its elements 0 and 1; and a string must be exactly "lat,lng". Any other type,
     * including a plain number, throws IllegalArgumentException. toLatLngValue, by contrast, reads
     * array elements and returns null instead of throwing.
     */
    public static LatLng toLatLngAny(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof NativeObject) {
            return mapToLatLng((NativeObject) value);
        }
        if (value instanceof NativeArray) {
            return objectToLatLng((NativeArray) value);
        }
        if (value instanceof CharSequence) {
            return parseLatLngString((CharSequence) value);
        }
        throw new IllegalArgumentException("Unknown argument of type " + value.getClass().getSimpleName());
    }

    /**
     * Lenient converter used by the distance, offset and containment functions. An existing LatLng
     * passes through, a map uses mapToLatLngOrNull, an array reads elements 0 and 1, and a string
     * is split on commas and its first two tokens are used. Unknown types, arrays shorter than two
     * and 0,0 pairs give null. Example: "40.4,-3.7,extra" still yields LatLng(40.4, -3.7), whereas
     * parseLatLngString rejects it.
     */
    public static LatLng toLatLngValue(Object value) {
        if (value instanceof LatLng) {
            return (LatLng) value;
        }
        if (value instanceof NativeObject) {
            return mapToLatLngOrNull((NativeObject) value);
        }
        if (value instanceof NativeArray) {
            NativeArray array = (NativeArray) value;
            if (array.getLength() < 2L) {
                return null;
            }
            return toLatLng(array.get(0), array.get(1));
        }
        if (value instanceof CharSequence) {
            String[] tokens = value.toString().split(",");
            if (tokens.length < 2) {
                return null;
            }
            return toLatLng(tokens[0], tokens[1]);
        }
        return null;
    }

    /**
     * Requires exactly two comma-separated tokens, trims each one and parses it with
     * Double.parseDouble. Example: " 40.4 , -3.7 " gives LatLng(40.4, -3.7), while "40.4" and
     * "1,2,3" give null. "a,b" throws NumberFormatException rather than returning null.
     */
    public static LatLng parseLatLngString(CharSequence value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String[] tokens = value.toString().split(",");
        if (tokens == null) {
            return null;
        }
        if (tokens.length != 2) {
            return null;
        }
        final String latitude = tokens[0].trim();
        final String longitude = tokens[1].trim();
        return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
    }

    /**
     * Calls toString on each element, so every element must be non-null. The callers here use it
     * to turn script arrays of encoded polylines into Java strings.
     */
    public static List<String> toStringList(Object[] args) {
        List<String> ret = new ArrayList<>();
        for (Object value: args) {
            ret.add(value.toString());
        }
        return ret;
    }

    /**
     * Returns northeast first, then southwest, each as a full latLngToMap object. Null bounds
     * produce two 0,0 entries, so the caller always gets a two-element array.
     */
    public static NativeArray boundsToArray(LatLngBounds bounds) {
        NativeObject[] array = new NativeObject[2];
        if (bounds != null) {
            array[0] = latLngToMap(bounds.northeast);
            array[1] = latLngToMap(bounds.southwest);
        }
        else {
            LatLng pos = new LatLng(0, 0);
            array[0] = latLngToMap(pos);
            array[1] = latLngToMap(pos);
        }
        return new NativeArray(array);
    }

    @ScriptAllowed
    public NativeObject calculateCenterBounds(Object... args) {
        Utils.checkArgsPresent("CalculateCenterBounds", args);
        Utils.checkArgCount("CalculateCenterBounds", args, 1);

        if (args[0] instanceof NativeArray) {
            NativeArray array = (NativeArray) args[0];
            List<String> addresses = toStringList(array.toArray());
            LatLngBounds bounds = boundsOfAddresses(addresses);
            LatLng pos = bounds.getCenter();

            NativeObject ret = new NativeObject();
            ScriptableObject.putProperty(ret, "latitude", pos.latitude);
            ScriptableObject.putProperty(ret, "longitude", pos.longitude);
            return ret;
        }
        return null;
    }

    @ScriptAllowed
    public NativeObject calculateEncodeBounds(Object... args) {
        Utils.checkArgsPresent("CalculateEncodeBounds", args);
        Utils.checkArgCount("CalculateEncodeBounds", args, 1);

        if (args[0] instanceof NativeArray) {
            NativeArray array = (NativeArray) args[0];
            List<String> addresses = toStringList(array.toArray());
            LatLngBounds bounds = boundsOfAddresses(addresses);

            NativeObject ret = new NativeObject();
            ScriptableObject.putProperty(ret, "NE", latLngToString(bounds.northeast));
            ScriptableObject.putProperty(ret, "SW", latLngToString(bounds.southwest));
            return ret;
        }
        return null;
    }

    @ScriptAllowed
    public double distanceToLine(Object... args) {
        Utils.checkArgsPresent("DistanceToLine", args);
        Utils.checkArgCount("DistanceToLine", args, 3);
        final LatLng location = toLatLngValue(args[0]);
        final LatLng start = toLatLngValue(args[1]);
        final LatLng end = toLatLngValue(args[2]);

        if (location == null) {
            throw new IllegalArgumentException("DistanceToLine" + "(): Empty location argument");
        }
        if (start == null) {
            throw new IllegalArgumentException("DistanceToLine" + "(): Empty start argument");
        }
        if (end == null) {
            throw new IllegalArgumentException("DistanceToLine" + "(): Empty end argument");
        }
        return PolylineUtils.distanceToLine(location, start, end);
    }

    @ScriptAllowed
    public String computeOffset(Object... args) {
        Utils.checkArgsPresent("ComputeOffset", args);
        Utils.checkArgCount("ComputeOffset", args, 3);
        final LatLng start = toLatLngValue(args[0]);
        double distance = ValueConverter.toDoubleOr(args[1], 0);
        double heading = ValueConverter.toDoubleOr(args[2], 0);

        if (start == null) {
            throw new IllegalArgumentException("ComputeOffset" + "(): Empty location argument");
        }
        final LatLng coord = SphericalMath.computeOffset(start, distance, heading);
        return latLngToString(coord);
    }

    @ScriptAllowed
    public NativeArray decode(Object... args) {
        Utils.checkArgsPresent("Decode", args);
        Utils.checkArgCount("Decode", args, 1);

        final String thePath = StringUtils.asString(args[0]);
        if (TextUtils.isEmpty(thePath)) {
            throw new IllegalArgumentException("Decode" + "(): Empty polyline argument");
        }
        List<LatLng> points = PolylineUtils.decode(thePath);
        return latLngListToArray(points);
    }

    @ScriptAllowed
    public boolean isClosedPolygon(Object... args) {
        Utils.checkArgsPresent("IsClosedPolygon", args);
        Utils.checkArgCount("IsClosedPolygon", args, 1);

        final List<LatLng> polygon = toLatLngList(args[0]);
        if (polygon == null) {
            throw new IllegalArgumentException("IsClosedPolygon" + "(): Empty polyline argument");
        }
        return PolylineUtils.isClosedPolygon(polygon);
    }

    @ScriptAllowed
    public boolean containsLocation(Object... args) {
        Utils.checkArgsPresent("ContainsLocation", args);
        Utils.checkArgRange("ContainsLocation", args, 2, 3);
        final LatLng location = toLatLngValue(args[0]);
        if (location == null) {
            return false;
        }
        final List<LatLng> polygon = toLatLngList(args[1]);
        if (polygon == null) {
            return false;
        }
        boolean includeEdges = false;
        if (args.length >= 3) {
            includeEdges = StringUtils.parseBooleanOr(StringUtils.asString(args[2]), false);
        }

        return PolylineUtils.containsLocation(location, polygon, includeEdges);
    }

    @ScriptAllowed
    public boolean isLocationOnPath(Object... args) {
        Utils.checkArgsPresent("IsLocationOnPath", args);
        Utils.checkArgRange("IsLocationOnPath", args, 2, 4);
        final LatLng location = toLatLngValue(args[0]);
        if (location == null) {
            return false;
        }
        final List<LatLng> polygon = toLatLngList(args[1]);
        if (polygon == null) {
            return false;
        }
        boolean isGeodesic = false;
        if (args.length >= 3) {
            isGeodesic = StringUtils.parseBooleanOr(StringUtils.asString(args[2]), false);
        }

        double tolerance = 0.1;
        if (args.length >= 4) {
            tolerance = ValueConverter.toDoubleOr(args[3], tolerance);
        }
        return PolylineUtils.isLocationOnPath(location, polygon, isGeodesic, tolerance);
    }

    @ScriptAllowed
    public boolean isLocationOnEdge(Object... args) {
        Utils.checkArgsPresent("IsLocationOnEdge", args);
        Utils.checkArgRange("IsLocationOnEdge", args, 2, 4);
        final LatLng location = toLatLngValue(args[0]);
        if (location == null) {
            return false;
        }
        final List<LatLng> polygon = toLatLngList(args[1]);
        if (polygon == null) {
            return false;
        }
        boolean isGeodesic = false;
        if (args.length >= 3) {
            isGeodesic = StringUtils.parseBooleanOr(StringUtils.asString(args[2]), false);
        }

        double tolerance = 0.1;
        if (args.length >= 4) {
            tolerance = ValueConverter.toDoubleOr(args[3], tolerance);
        }
        return PolylineUtils.isLocationOnEdge(location, polygon, isGeodesic, tolerance);
    }

    @ScriptAllowed
    public NativeObject getAddressFromPosition(Object... args) {

        Utils.checkArgsPresent("GetAddressFromPosition", args);
        Utils.checkArgCount("GetAddressFromPosition", args, 1);

        final LatLng location = toLatLngValue(args[0]);
        if (location == null) {
            return new NativeObject();
        }
        Address[] addresses = reverseGeocode(getContext(), location.latitude, location.longitude);
        if (addresses == null) {
            return new NativeObject();
        }
        if (addresses.length == 0) {
            return new NativeObject();
        }

        // Uses only the first of up to five candidates from reverseGeocode; the rest are dropped.
        Address address = addresses[0];
        NativeObject ret = new NativeObject();

        ScriptUtils.putStringOrDefault(ret, "locality", address.getLocality(), "");
        ScriptUtils.putStringOrDefault(ret, "subLocality", address.getSubLocality(), "");
        ScriptUtils.putStringOrDefault(ret, "adminArea", address.getAdminArea(), "");
        ScriptUtils.putStringOrDefault(ret, "subAdminArea", address.getSubAdminArea(), "");
        ScriptUtils.putStringOrDefault(ret, "features", address.getFeatureName(), "");
        ScriptUtils.putStringOrDefault(ret, "country", address.getCountryName(), "");
        ScriptUtils.putStringOrDefault(ret, "countryCode", address.getCountryCode(), "");
        // "full" holds whatever Address.toString produces, while "address" holds the address lines
        // joined with newlines by formatAddressLines.
        ScriptUtils.putStringOrDefault(ret, "full", address.toString(), "");
        ScriptUtils.putStringOrDefault(ret, "street", address.getThoroughfare(), "");
        ScriptUtils.putStringOrDefault(ret, "number", address.getSubThoroughfare(), "");
        ScriptUtils.putStringOrDefault(ret, "address", formatAddressLines(address), "");
        ScriptUtils.putStringOrDefault(ret, "postal", address.getPostalCode(), "");

        // Exposes extras only when present, wrapped in ScriptBundleWrapper so that scripts receive
        // a wrapper object instead of the raw Bundle.
        Bundle extras = address.getExtras();
        if (extras != null) {
            ScriptUtils.putObject(ret, "extras", new ScriptBundleWrapper(extras));
        }
        return ret;
    }

    @ScriptAllowed
    public NativeObject getPositionFromAddress(Object... args) {

        Utils.checkArgsPresent("GetPositionFromAddress", args);
        Utils.checkArgCount("GetPositionFromAddress", args, 1);

        String address = StringUtils.toStringOr(args[0], null);
        if (TextUtils.isEmpty(address)) {
            return null;
        }

        LatLng location = geocodeAddress(getContext(), address);
        if (location == null) {
            return null;
        }

        NativeObject ret = new NativeObject();
        ScriptUtils.putDouble(ret, "latitude", location.latitude);
        ScriptUtils.putDouble(ret, "longitude", location.longitude);
        return ret;
    }

    @ScriptAllowed
    @SuppressLint({"MissingPermission", "InlinedApi"})
    public NativeObject getLastKnownLocation() {
        if (!PermissionsManager.isSingleGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            return emptyLocationMap();
        }
        LocationManager manager = getLocationManager();
        Location location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (location == null) {
            return emptyLocationMap();
        }
        NativeObject ret = new NativeObject();
        ScriptUtils.putDouble(ret, "latitude", location.getLatitude());
        ScriptUtils.putDouble(ret, "longitude", location.getLongitude());
        ScriptUtils.putDouble(ret, "accuracy", location.getAccuracy());
        ScriptUtils.putDouble(ret, "altitude", location.getAltitude());
        ScriptUtils.putDouble(ret, "bearing", location.getBearing());
        ScriptUtils.putDouble(ret, "speed", location.getSpeed());
        // Converts the time to a script Date here, whereas locationToMap stores it as a
        // millisecond long.
        ScriptUtils.putObject(ret, "time", JsConversions.longToScriptableDate(location.getTime()));
        return ret;
    }

    @ScriptAllowed
    public GpsTools launchMaps(Object... args) {
        Utils.checkArgsPresent("LaunchMaps", args);
        Utils.checkArgCount("LaunchMaps", args, 1);
        NativeObject mapOptions = (NativeObject) args[0];

        String type = ScriptUtils.getStringOr(mapOptions, "type", "google_maps");
        double latitude = ScriptUtils.getDouble(mapOptions, "latitude", 0);
        double longitude = ScriptUtils.getDouble(mapOptions, "longitude", 0);
        String place = ScriptUtils.getStringOr(mapOptions, "query", null);
        if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("LaunchMaps" + "(): Type argument cannot be empty");
        }

        String packageName;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        switch (type) {
            default:
                checkMapAppInstalled("LaunchMaps", type);
                packageName = type;
                intent.setPackage(packageName);
                break;
            case "googlemaps":
            case "google_maps":
                packageName = "com.google.android.apps.maps";
                checkMapAppInstalled("LaunchMaps", packageName);
                intent.setPackage(packageName);
                break;
            case "osmand":
                packageName = "net.osmand";
                checkMapAppInstalled("LaunchMaps", packageName);
                intent.setPackage(packageName);
                break;
            case "osmand_plus":
                packageName = "net.osmand.plus";
                checkMapAppInstalled("LaunchMaps", packageName);
                intent.setPackage(packageName);
                break;
        }
        // With a query, the URI centers on the coordinates and searches for the encoded text:
        // latitude 40.4, longitude -3.7 and query "Main St" give "geo:40.4,-3.7?q=Main%20St".
        // Without one, the coordinates are repeated as the query, giving
        // "geo:40.4,-3.7?q=40.4,-3.7". Missing coordinates default to 0.
        StringBuilder buffer = new StringBuilder();
        if (!TextUtils.isEmpty(place)) {
            buffer.append("geo:");
            buffer.append(latitude);
            buffer.append(",");
            buffer.append(longitude);
            buffer.append("?q=");
            buffer.append(Uri.encode(place));
        }
        else {
            buffer.append("geo:");
            buffer.append(latitude);
            buffer.append(",");
            buffer.append(longitude);
            buffer.append("?q=");
            buffer.append(latitude);
            buffer.append(",");
            buffer.append(longitude);
        }
        intent.setData(Uri.parse(buffer.toString()));
        // Adds FLAG_ACTIVITY_NEW_TASK because the context here is the application context, not an
        // Activity, and Android requires that flag to start an activity from outside one; without
        // it startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);

        return this;
    }

    @ScriptAllowed
    public void routeTo(Object... args) {
        Utils.checkArgsPresent("RouteTo", args);
        Utils.checkArgCount("RouteTo", args, 1);

        if (args[0] instanceof NativeObject) {
            NativeObject address = (NativeObject) args[0];
            String source = ScriptUtils.getStringOr(address, "source", "internal");
            if (TextUtils.isEmpty(source)) {
                source = "internal";
            }

            switch (source) {
                default:
                    checkMapAppInstalled("RouteTo", source);
                    navigateTo(address, source);
                    break;
                case "google_maps":
                case "external":
                    checkMapAppInstalled("RouteTo", "com.google.android.apps.maps");
                    navigateTo(address, "com.google.android.apps.maps");
                    break;
                case "osmand_plus":
                    checkMapAppInstalled("RouteTo", "net.osmand.plus");
                    navigateTo(address, "net.osmand.plus");
                    break;
                case "osmand":
                    checkMapAppInstalled("RouteTo", "net.osmand");
                    navigateTo(address, "net.osmand");
                    break;
                case "internal":
                    address.remove("source");
                    break;
            }
        }
    }

    private void navigateTo(NativeObject options, String packageName) {
        // Uses -1 as the missing marker for both coordinates: a destination is built when either
        // value differs from -1, and otherwise the "address" text is used. Example:
        // {destinationLatitude: 40.4, destinationLongitude: -3.7, mode: "walking"} becomes
        // destination 40.4,-3.7 with mode "w".
        double latitude = ScriptUtils.getDouble(options, "destinationLatitude", -1);
        double longitude = ScriptUtils.getDouble(options, "destinationLongitude", -1);
        String address = ScriptUtils.getStringOr(options, "address", null);
        String mode = ScriptUtils.getStringOr(options, "mode", "driving");
        // Only the first letter of the travel mode is passed to the navigation intent
        startNavigation(address,
                latitude != -1 || longitude != -1 ? new LatLng(latitude, longitude) : null,
                TextUtils.isEmpty(mode) ? "d" : mode.substring(0, 1),
                packageName);
    }

    private void startNavigation(String address, LatLng destination, String mode, String packageName) {
        // Builds a "google.navigation:q=" URI from either "lat,lng" or the raw address text, then
        // appends "&mode=" and the mode letter. Example: destination 40.4,-3.7 with mode "d" gives
        // "google.navigation:q=40.4,-3.7&mode=d". With neither a destination nor an address it
        // returns without launching. The intent is started from the Activity that getActivity
        // finds; when that is null, nothing is launched and no error is raised.
        StringBuilder buffer = new StringBuilder();
        buffer.append("google.navigation:q=");
        if (destination != null) {
            buffer.append(destination.latitude);
            buffer.append(",");
            buffer.append(destination.longitude);
        }
        else {
            if (TextUtils.isEmpty(address)) {
                return;
            }
            buffer.append(address);
        }
        if (!TextUtils.isEmpty(mode)) {
            buffer.append("&mode=");
            buffer.append(mode);
        }
        Uri uri = Uri.parse(buffer.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(packageName);
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Probes the package with getApplicationInfo, which throws NameNotFoundException when the
     * package is absent, and turns that into an IllegalArgumentException whose message names the
     * calling script function. The three fixed map packages get a readable app name in the
     * message; any other package is named by its package name.
     */
    private void checkMapAppInstalled(String functionName, String packageName) {
        if (TextUtils.isEmpty(functionName)) {
            throw new IllegalArgumentException("Empty function name argument");
        }
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException(functionName + "(): Empty package name argument");
        }
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            switch (packageName) {
                case "net.osmand":
                    throw new IllegalArgumentException(functionName + "(): OsmAnd is not installed on this device");
                case "com.google.android.apps.maps":
                    throw new IllegalArgumentException(functionName + "(): Google Maps is not installed on this device");
                case "net.osmand.plus":
                    throw new IllegalArgumentException(functionName + "(): OsmAnd+ is not installed on this device");
                default:
                    throw new IllegalArgumentException(functionName + "(): Map application " + packageName
                            + " is not installed on this device");
            }
        }
    }

    /**
     * Joins the two values with Java's default double-to-string conversion and no spaces:
     * LatLng(40.4, -3.7) gives "40.4,-3.7" and LatLng(41, 2) gives "41.0,2.0". This is the format
     * that parseLatLngString and toLatLngValue read back.
     */
    public static String latLngToString(LatLng location) {
        return location.latitude + "," +  location.longitude;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "GpsTools";
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        return new GpsTools(getContext(), xoneApp);
    }

    @Override
    public String getName() {
        return "GpsTools";
    }

    @Override
    public Object GetPropertyManager(String functionName, Object[] args) {
        return null;
    }

    @Override
    public Object Invoke(String sFunction, CallContext context, Object[] args) {
        String lowerCaseName = sFunction.toLowerCase(Locale.US);

        switch (lowerCaseName) {
            case "startgps":
                return startGps(args);
            case "stopgps":
                return stopGps();
            case "bearingbetweencoordinates":
                return bearingBetweenCoordinates(args);
            case "distancebetweencoordinates":
                return distanceBetweenCoordinates(args);
            case "getarea":
                return getArea(args);
            case "getlength":
                return getLength(args);
            case "encode":
                return encode(args);
            case "calculateencodebounds":
                return calculateEncodeBounds(args);
            case "distancetoline":
                return distanceToLine(args);
            case "computeoffset":
                return computeOffset(args);
            case "decode":
                return decode(args);
            case "isclosedpolygon":
                return isClosedPolygon(args);
            case "containslocation":
                return containsLocation(args);
            case "islocationonpath":
                return isLocationOnPath(args);
            case "islocationonedge":
                return isLocationOnEdge(args);
            case "getaddressfromposition":
                return getAddressFromPosition(args);
            case "getpositionfromaddress":
                return getPositionFromAddress(args);
            case "calculatecenterbounds":
                return calculateCenterBounds(args);
            case "getlastknownlocation":
                return getLastKnownLocation();
            case "launchmaps":
                return launchMaps(args);
            case "simplifypolyline":
                return simplifyPolyline(args);
            case "addexiflocationtofile":
                return addExifLocationToFile(args);
            case "togeographicalcoordinate":
                return toGeographicalCoordinate(args);
        }
        throw new IllegalArgumentException(getName() + ": Function/method/property " + sFunction + " not implemented");
    }

    @Override
    public ScriptStack getScope() {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    /**
     * Asks the stored context for its application context; all the Android access below goes
     * through this call.
     */
    private Context getContext() {
        return appContext.getApplicationContext();
    }

    /**
     * Casts the application context to AppContext, which throws ClassCastException if the host
     * application is some other class. startGps, stopGps, addExifLocationToFile and getActivity
     * all depend on this cast.
     */
    private AppContext getApp() {
        return (AppContext) getContext();
    }

    /**
     * Goes through getSystemService, so a missing location service surfaces as a
     * NullPointerException with a message instead of a null manager.
     */
    private LocationManager getLocationManager() {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Turns both an empty service name and an unavailable service into a NullPointerException with
     * a descriptive message, so callers can cast the result without their own null check.
     */
    private Object getSystemService(String name) {
        if (TextUtils.isEmpty(name)) {
            throw new NullPointerException("Service name cannot be empty");
        }
        Object service = getContext().getSystemService(name);
        if (service == null) {
            throw new NullPointerException("Cannot obtain system service " + name);
        }
        return service;
    }

    private PackageManager getPackageManager() {
        return getContext().getPackageManager();
    }

    /**
     * Looks for an Activity to start navigation from. If the app's fragment manager is set, it is
     * cast to ActivityHost2 and returned as the Activity only when isCancelled is false. Otherwise
     * the settings host is returned only when isActive is false, and null is returned when that
     * host is missing or active. Any other case yields null, and startNavigation then launches
     * nothing. Both casts require those objects to be Activities.
     */
    private Activity getActivity() {
        AppContext appContext = getApp();
        Cancellable activityHost = (ActivityHost2)appContext.getFragmentManager();
        if (activityHost != null) {
            if (!activityHost.isCancelled() ) {
                return (Activity)activityHost;
            }
        } else {
            ActivityHost host = appContext.getSettings();
            if (host == null) {
                return null;
            }
            if (host.isActive()) {
                return null;
            } else {
                return (Activity)host;
            }
        }
        return null;
    }

    /**
     * Chooses the input shape from the first argument: an array is read element by element through
     * boundsFromArray, and anything else makes every argument a map or "lat,lng" string for
     * boundsFromObjects. args must hold at least one element.
     */
    public static LatLngBounds boundsFromArgs(Object... args) {
        final LatLngBounds bounds;
        if (args[0] instanceof NativeArray) {
            NativeArray array = (NativeArray) args[0];
            bounds = boundsFromArray(array);
        }
        else {
            bounds = boundsFromObjects(args);
        }
        return bounds;
    }

    /**
     * Treats each string as an encoded polyline; every decoded point widens one shared builder, so
     * the bounds cover all the polylines together.
     */
    public static LatLngBounds boundsOfAddresses(List<String> addresses) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (String address: addresses) {
            extendBounds(builder, PolylineUtils.decode(address));
        }
        return builder.build();
    }

    /**
     * Produces the same field names as locationToMap apart from "provider", with altitude,
     * accuracy, bearing, speed and time all 0, so scripts get one shape for computed points. A
     * null location becomes 0,0 instead of throwing.
     */
    public static NativeObject latLngToMap(LatLng location) {
        NativeObject ret = new NativeObject();
        if (location != null) {
            ScriptUtils.putDouble(ret, "latitude", location.latitude);
            ScriptUtils.putDouble(ret, "longitude", location.longitude);
        }
        else {
            ScriptUtils.putDouble(ret, "latitude", 0);
            ScriptUtils.putDouble(ret, "longitude", 0);
        }
        ScriptUtils.putDouble(ret, "altitude", 0);
        ScriptUtils.putFloat(ret, "accuracy", 0);
        ScriptUtils.putFloat(ret, "bearing", 0);
        ScriptUtils.putFloat(ret, "speed", 0);
        ScriptUtils.putLong(ret, "time", 0);

        return ret;
    }

    /**
     * Adds the points to the builder in order. The builder is changed in place, so the caller
     * keeps using the same builder afterwards.
     */
    public static void extendBounds(LatLngBounds.Builder builder, List<LatLng> points) {
        for (LatLng pos: points) {
            builder.include(pos);
        }
    }

    /**
     * Builds bounds from array elements converted with toLatLngAny. A null element converts to
     * null and throws "Cannot obtain location", and an unsupported type throws inside toLatLngAny.
     * A null array goes straight to build with no points included.
     */
    public static LatLngBounds boundsFromArray(NativeArray args) {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (args == null) {
            return builder.build();
        }
        final int len = args.size();
        for (int i = 0; i < len; i++) {
            Object item = args.get(i);
            LatLng location = toLatLngAny(item);
            if (location == null) {
                throw new IllegalArgumentException("Cannot obtain location");
            }
            builder.include(location);
        }
        return builder.build();
    }

    /**
     * Reads maps with parseLatLngMap, so a map without usable keys adds 0,0. Other values are
     * split on commas and need at least two tokens; shorter ones are skipped. Example: ({latitude:
     * 40, longitude: -3}, "41,-2", "bad") gives bounds spanning latitudes 40 to 41 and longitudes
     * -3 to -2. Non-numeric tokens throw NumberFormatException, and a null argument throws when
     * toString is called on it.
     */
    public static LatLngBounds boundsFromObjects(Object[] args) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Object arg: args) {
            if (arg instanceof NativeObject) {
                NativeObject map = (NativeObject) arg;
                LatLng tmp = parseLatLngMap(map);
                builder.include(tmp);
            }
            else {
                String coordinate = arg.toString();
                String[] tokens = TextUtils.split(coordinate, ",");
                if (tokens.length < 2) {
                    continue;
                }
                builder.include(new LatLng(Double.parseDouble(tokens[0]), Double.parseDouble(tokens[1])));
            }
        }
        return builder.build();
    }

    /**
     * Builds the placeholder that getLastKnownLocation returns when there is no fix or no
     * permission. Every number is 0, but "time" is the current moment as a script Date, so a 0,0
     * position with a fresh time marks this placeholder.
     */
    public static NativeObject emptyLocationMap() {

        NativeObject ret = new NativeObject();
        ScriptUtils.putDouble(ret, "latitude", 0);
        ScriptUtils.putDouble(ret, "longitude", 0);
        ScriptUtils.putDouble(ret, "accuracy", 0);
        ScriptUtils.putDouble(ret, "altitude", 0);
        ScriptUtils.putDouble(ret, "bearing", 0);
        ScriptUtils.putDouble(ret, "speed", 0);
        ScriptUtils.putObject(ret, "time", JsConversions.dateToScriptable(new Date()));
        return ret;
    }

    /**
     * Returns "" when there are no lines, since getMaxAddressLineIndex is then -1. Lines are
     * joined with "\n", and the separator is added only once the buffer is non-empty, so leading
     * empty lines add no blank line. Example: the lines "Main St 1" and "Madrid" give "Main St
     * 1\nMadrid".
     */
    public final String formatAddressLines(Address address) {
        StringBuilder buffer = new StringBuilder();
        for (int a = 0; a <= address.getMaxAddressLineIndex(); a++) {
            if (!TextUtils.isEmpty(buffer)) {
                buffer.append("\n");
            }
            buffer.append(address.getAddressLine(a));
        }
        return buffer.toString();
    }

    /**
     * Converts a platform Location in full, including the provider name. Unlike
     * getLastKnownLocation, the time stays a millisecond long, and accuracy, bearing and speed are
     * stored as floats. A null location gives zeros, time 0 and an empty provider.
     */
    public static NativeObject locationToMap(Location location) {

        if (location != null) {
            NativeObject ret = new NativeObject();
            ScriptUtils.putDouble(ret, "latitude", location.getLatitude());
            ScriptUtils.putDouble(ret, "longitude", location.getLongitude());
            ScriptUtils.putDouble(ret, "altitude", location.getAltitude());
            ScriptUtils.putFloat(ret, "accuracy", location.getAccuracy());
            ScriptUtils.putFloat(ret, "bearing", location.getBearing());
            ScriptUtils.putFloat(ret, "speed", location.getSpeed());
            ScriptUtils.putLong(ret, "time", location.getTime());
            ScriptUtils.putString(ret, "provider", location.getProvider());
            return ret;
        }
        else {
            NativeObject ret = new NativeObject();
            ScriptUtils.putDouble(ret, "latitude", 0);
            ScriptUtils.putDouble(ret, "longitude", 0);
            ScriptUtils.putDouble(ret, "altitude", 0);
            ScriptUtils.putFloat(ret, "accuracy", 0);
            ScriptUtils.putFloat(ret, "bearing", 0);
            ScriptUtils.putFloat(ret, "speed", 0);
            ScriptUtils.putLong(ret, "time", 0);
            ScriptUtils.putString(ret, "provider", "");
            return ret;
        }
    }

    @ScriptAllowed
    public static NativeArray simplifyPolyline(Object... args) {
        Utils.checkArgsPresent("SimplifyPolyline", args);
        Utils.checkArgCount("SimplifyPolyline", args, 1);
        final NativeObject options = (NativeObject) args[0];
        final NativeArray points = ScriptUtils.getArrayOr(options, "polyline", null);
        double tolerance = ScriptUtils.getDouble(options, "tolerance", 1);
        final List<LatLng> polyline = toLatLngListFromArgs(points);
        final List<LatLng> simplifiedPolyline = PolylineUtils.simplify(polyline, tolerance);
        return latLngListToArray(simplifiedPolyline);
    }

    @ScriptAllowed
    public GpsTools addExifLocationToFile(Object... args) {
        Utils.checkArgCount("AddExifLocationToFile", args, 1);
        final NativeObject options = (NativeObject) args[0];
        final String filePath = ScriptUtils.getStringOr(options, "file", "");
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("AddExifLocationToFile" + "(): Empty file path argument");
        }
        final double latitude = ScriptUtils.getDouble(options, "latitude", 0);
        final double longitude = ScriptUtils.getDouble(options, "longitude", 0);
        // Reads "date" as a raw value and casts it to Scriptable. When the key is absent it is
        // null, and the date and time tags are skipped.
        final Scriptable date = (Scriptable) ScriptUtils.getRawOr(options, "date", null);

        AppContext app = getApp();
        File imageFile = Utils.getFileFromPathFlagged(app.getVersionName(), app.getLanguage(), filePath, false);
        if (!imageFile.exists()) {
            throw new IllegalArgumentException("AddExifLocationToFile" + "(): Image file " + imageFile.getAbsolutePath() + " does not exist");
        }
        if (!imageFile.isFile()) {
            throw new IllegalArgumentException("AddExifLocationToFile" + "(): Image file " + imageFile.getAbsolutePath() + " is not a file");
        }
        try {
            ExifInterface exif = new ExifInterface(imageFile);
            // Stores unsigned magnitudes, because EXIF keeps the sign in a separate reference
            // letter: the Ref tag carries the sign and toExifCoordinate drops it. Example:
            // latitude -33.5 is written as "33/1,30/1,0/10000" with GPSLatitudeRef "S".
            exif.setAttribute("GPSLatitude", toExifCoordinate(latitude));
            exif.setAttribute("GPSLatitudeRef", latitude < 0 ? "S" : "N");
            exif.setAttribute("GPSLongitude", toExifCoordinate(longitude));
            exif.setAttribute("GPSLongitudeRef", longitude < 0 ? "W" : "E");
            // Converts the script Date with JsConversions.toJava and formats it with Locale.US
            // digits in the device's default time zone, as a "yyyy:MM:dd" date stamp and an
            // "HH:mm:ss" time stamp.
            if (date != null) {
                Date d = (Date) JsConversions.toJava(date);
                exif.setAttribute("GPSDateStamp", new SimpleDateFormat("yyyy:MM:dd", Locale.US).format(d));
                exif.setAttribute("GPSTimeStamp", new SimpleDateFormat("HH:mm:ss", Locale.US).format(d));
            }
            // Writes the file only here, when saveAttributes runs; an IOException from reading or
            // saving is rethrown through Throwables.propagate.
            exif.saveAttributes();
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
        return this;
    }

    /**
     * Reads properties named "latitude" and "longitude" from the array object rather than its
     * indexed elements, with 0 for values that don't convert. Only a null array returns null.
     */
    public static LatLng objectToLatLng(NativeArray map) {
        if (map == null) {
            return null;
        }
        double latitude = ValueConverter.toDoubleOr(map.get("latitude"), 0);
        double longitude = ValueConverter.toDoubleOr(map.get("longitude"), 0);
        return new LatLng(latitude, longitude);
    }

    /**
     * Returns null only for a null map. Missing keys become 0, so {} gives LatLng(0, 0), and there
     * is no "latitud"/"longitud" fallback, unlike mapToLatLngOrNull and parseLatLngMap.
     */
    public static LatLng mapToLatLng(NativeObject map) {
        if (map == null) {
            return null;
        }
        double latitude = ScriptUtils.getDouble(map, "latitude", 0);
        double longitude = ScriptUtils.getDouble(map, "longitude", 0);
        return new LatLng(latitude, longitude);
    }

    /**
     * Returns an empty script array for a null list. Otherwise each point becomes a full
     * latLngToMap object at the same index, and a null point becomes a 0,0 entry.
     */
    public static NativeArray latLngListToArray(List<LatLng> locations) {
        if (locations == null) {
            return new NativeArray(0);
        }

        final int len = locations.size();
        NativeArray ret = new NativeArray(len);
        for (int a = 0; a < len; a++) {
            ScriptableObject.putProperty(ret, a, latLngToMap(locations.get(a)));
        }
        return ret;
    }

    /**
     * Chooses by the first argument: an array is read with toLatLngListFromArray, and otherwise
     * every argument is treated as one point. At least one argument is required.
     */
    public static List<LatLng> toLatLngListFromArgs(Object... args) {
        if (args[0] instanceof NativeArray) {
            NativeArray array = (NativeArray) args[0];
            return toLatLngListFromArray(array);
        }
        return argsToLatLngList(args);
    }

    /**
     * Returns null both for an empty array and for unsupported types; callers report that as empty
     * input or turn it into false. A string with no space after its first character goes to
     * PolylineUtils.decode.
     */
    public static List<LatLng> toLatLngList(Object value) {
        if (value instanceof NativeArray) {
            NativeArray array = (NativeArray) value;
            if (array.getLength() < 1) {
                return null;
            }
            return toLatLngListFromArray(array);
        }
        if (value instanceof CharSequence) {
            String path = value.toString();
            // A path with spaces is a list of "lat,lng" pairs, otherwise an encoded polyline
            if (path.indexOf(" ") > 0) {
                return parsePathString(path);
            }
            return PolylineUtils.decode(path);
        }
        return null;
    }

    /**
     * Passes map elements through mapToLatLngOrNull, so a map with no usable keys adds a null
     * entry. Other elements are split on commas and skipped if they give fewer than two tokens.
     * Example: [{latitude: 40, longitude: -3}, "41,-2", "x"] gives two points. Non-numeric tokens
     * throw NumberFormatException, and a null element throws when toString is called on it.
     */
    public static List<LatLng> toLatLngListFromArray(NativeArray array) {
        List<LatLng> ret = new ArrayList<>();
        for (Object value: array) {
            if (value instanceof NativeObject) {
                NativeObject map = (NativeObject) value;
                ret.add(mapToLatLngOrNull(map));
            }
            else {
                String location = value.toString();
                String[] tokens = TextUtils.split(location, ",");
                if (tokens.length < 2) {
                    continue;
                }
                ret.add(new LatLng(Double.parseDouble(tokens[0]), Double.parseDouble(tokens[1])));
            }
        }
        return ret;
    }

    /**
     * Keeps one entry per element, with null for a null element, so indexes line up with the
     * script array; unsupported types throw from toLatLngAny.
     */
    public static List<LatLng> toLatLngListWithNulls(NativeArray array) {
        List<LatLng> ret = new ArrayList<>();
        if (array != null) {
            final int len = array.size();
            for (int i = 0; i < len; i++) {
                final Object value = array.get(i);
                ret.add(toLatLngAny(value));
            }
        }
        return ret;
    }

    /**
     * Applies the same element rules as toLatLngListFromArray to the varargs themselves.
     */
    public static List<LatLng> argsToLatLngList(Object[] args) {
        List<LatLng> ret = new ArrayList<>();
        for (Object value: args) {
            if (value instanceof NativeObject) {
                NativeObject map = (NativeObject) value;
                ret.add(mapToLatLngOrNull(map));
            }
            else {
                String location = value.toString();
                String[] tokens = TextUtils.split(location, ",");
                if (tokens.length < 2) {
                    continue;
                }
                ret.add(new LatLng(Double.parseDouble(tokens[0]), Double.parseDouble(tokens[1])));
            }
        }
        return ret;
    }

    /**
     * Splits on single spaces, then splits each piece on commas. Pieces with fewer than two values
     * are skipped, including the empty pieces that repeated spaces create, and values after the
     * second are ignored. Example: "40,-3  41,-2,5" gives the points 40,-3 and 41,-2.
     */
    public static List<LatLng> parsePathString(String path) {
        List<LatLng> ret = new ArrayList<>();

        String[] tokens = path.split(" ");
        for (String location: tokens) {
            String[] coordinates = TextUtils.split(location, ",");
            if (coordinates.length < 2) {
                continue;
            }
            ret.add(new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1])));
        }
        return ret;
    }

    @ScriptAllowed
    public NativeObject toGeographicalCoordinate(Object... args) {
        Utils.checkArgCount("ToGeographicalCoordinate", args, 1);
        final NativeObject options = (NativeObject) args[0];
        final String sourceCoordinateSystem = ScriptUtils.getStringOr(options, "sourceCoordinateSystem", "");
        final String targetCoordinateSystem = ScriptUtils.getStringOr(options, "targetCoordinateSystem", "");
        final double x = ScriptUtils.getDouble(options, "x", 0);
        final double y = ScriptUtils.getDouble(options, "y", 0);
        final Location location = CoordinateConverter.convert(sourceCoordinateSystem, targetCoordinateSystem, x, y);

        NativeObject ret = new NativeObject();
        ScriptUtils.putDouble(ret, "latitude", location.getLatitude());
        ScriptUtils.putDouble(ret, "longitude", location.getLongitude());
        return ret;
    }

    // Converts a decimal coordinate to the EXIF rational form "deg/1,min/1,sec*10000/10000"
    public static String toExifCoordinate(double coordinate) {
        // Gets "deg:min:sec" text from Location.convert with FORMAT_SECONDS, where only the
        // degrees carry a sign. Example: -3.5 gives "-3:30:0", which becomes "3/1,30/1,0/10000".
        // Seconds of 12.34567 become 123456, because the cast to int truncates.
        String coordText = Location.convert(coordinate, Location.FORMAT_SECONDS);
        String[] tokens = coordText.split(":");
        StringBuilder buffer = new StringBuilder();
        buffer.append(Math.abs(Integer.parseInt(tokens[0])));
        buffer.append("/1,");
        buffer.append(tokens[1]);
        buffer.append("/1,");
        // Replaces a comma decimal separator in the seconds with a dot, because locale-dependent
        // number formatting can produce a comma and Double.parseDouble accepts only a dot.
        tokens[2] = tokens[2].replace(',', '.');
        int seconds = (int) (Double.parseDouble(tokens[2]) * 10000);
        buffer.append(seconds);
        buffer.append("/10000");
        return buffer.toString();
    }
}
