/*
 * Backs a list of map markers with one header row followed by one row per MapMarker, so adapter
 * positions are offset by one from the list index. The header is a single cached button that
 * cycles the GoogleMap type. Each marker row holds a title button and an image button, both built
 * fresh on every getView call. Both row buttons carry a tag and lead to handleItemClick, which
 * hides the list and moves the camera to the marker; the image tag also starts a driving route.
 * Failures are passed to the host map's reportError instead of being thrown.
 */
package app.map.marker;

import markerdata.MapMarker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import com.pelvera.maps.ui.XoneMapsViewEmbed;

import app.error.ImageUtils;

import app.tasks.DrawRouteTask;

import routes.TravelMode;

import resources.MarkerDrawables;
import resources.LocationMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MarkerListAdapter extends BaseAdapter {

    /**
     * Host map view; supplies the Context, the GoogleMap, error reporting and the action that
     * hides the marker list.
     */
    public final XoneMapsViewEmbed map;
    /**
     * MapMarker entries in display order; adapter row n shows entry n-1 because row 0 is the
     * header.
     */
    public final List markers;
    /**
     * Created lazily by createHeaderButton and reused for every header row afterwards.
     */
    public Button headerButton;

    public MarkerListAdapter(final XoneMapsViewEmbed parentMap) {
        if(parentMap == null) {
            throw new NullPointerException("parentMap == null");
        }
        map = parentMap;
        markers = new ArrayList();
    }

    public void clear() {
        markers.clear();
    }

    /**
     * Linear scan that returns the first entry whose id compares equal to the argument, or null
     * when none matches.
     */
    public MapMarker findMarkerById(final String id) {
        for(Object o : markers) {
            final MapMarker data = (MapMarker) o;
            final int cmp = data
                .getMarkerId()
                .compareTo(id)
                ;
            if(cmp == 0) {
                return data;
            }
        }
        return null;
    }

    public void addMarkerData(final MapMarker data) {
        markers.add(data);
    }

    public final Context getContext() {
        return this.map.getContext();
    }

    /**
     * Positions in the same order as the marker rows, header excluded.
     */
    public List getPositions() {
        final List list = new ArrayList(markers.size());
        for(Object obj : markers) {
            final MapMarker data = (MapMarker) obj;
            list.add(data.getPosition());
        }
        return list;
    }

    //********* BASE ADAPTER **************/

    @Override
    public int getCount() {
        // One extra row for the map-type header at position 0, so an empty list still shows the
        // header; for example, 3 markers give 4 rows.
        return markers.size() + 1;
    }

    @Override
    public MapMarker getItem(final int position) {
        // Shifts by one to skip the header; position 0 would index -1 and throw.
        return (MapMarker) markers.get(position - 1);
    }

    @Override
    public long getItemId(final int position) {
        // Every row reports id 0, so rows are told apart by position only.
        return 0;
    }

    @Override
    public View getView(
        final int position,
        final View convertView,
        final ViewGroup parent) {

        try {
            // The header row is the cached button, not a fresh view; convertView is not reused for
            // any row.
            if(position == 0) {
                return createHeaderButton();
            }

            final MapMarker markerData = (MapMarker) markers.get(position - 1);
            if(markerData == null) {
                throw new NullPointerException("markerData == null");
            }

            final Context context = map.getContext();
            final LinearLayout layout = new LinearLayout(context);
            final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            );
            titleParams.weight = 1;

            final Button titleButton = new Button(context);
            titleButton.setBackgroundColor(Color.TRANSPARENT);
            // Falls back to the label when the title is null or empty.
            final String title = !TextUtils.isEmpty(markerData.getTitle())
                ?markerData.getTitle()
                :markerData.getLabel();

            final Typeface font = markerData.getTypeface();
            if(font != null) {
                titleButton.setTypeface(font);
            }
            final int fontSize = markerData.getFontSize();
            // A non-positive size or a color of 0 leaves the button's default text styling in
            // place.
            if(fontSize > 0) {
                titleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            }
            final int fontColor = markerData.getFontColor();
            if(fontColor != 0) {
                titleButton.setTextColor(fontColor);
            }

            titleButton.setText(title);
            titleButton.setLayoutParams(titleParams);
            titleButton.setOnClickListener(v -> onTitleClick(markerData, v));
            // Tags 1 and 2 tell handleItemClick whether the title or the image was tapped.
            titleButton.setTag(1);

            layout.addView(titleButton);

            final LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            );
            imageParams.weight = 3;
            // Margins are in pixels: none on the left and 30 on the other three sides.
            imageParams.setMargins(0, 30, 30, 30);

            final Button imageButton = new Button(map.getContext());
            imageButton.setBackgroundColor(Color.TRANSPARENT);
            final File descrImage = markerData.getImageFile();
            if(descrImage != null) {
                // The bitmap is loaded from the file's absolute path, with 128 and 128 passed as
                // the size arguments.
                final Bitmap orig = ImageUtils.loadBitmap(descrImage.getAbsolutePath(), 128, 128, false);
                final BitmapDrawable img = new BitmapDrawable(context.getResources(), orig);
                imageButton.setBackgroundDrawable(img);
            }
            else {
                imageButton.setBackgroundResource(MarkerDrawables.defaultImage);
            }
            imageButton.setLayoutParams(imageParams);
            imageButton.setOnClickListener(v -> onImageClick(markerData, v));
            imageButton.setTag(2);
            layout.addView(imageButton);

            return layout;
        }
        catch(Exception ex) {
            // Any failure while building the row is reported to the map, and an empty layout is
            // returned so the list still receives a view.
            map.reportError(ex);
        }
        return new LinearLayout(getContext());
    }

    //********** HELPERS ****************/

    public final void onTitleClick(final MapMarker markerData, final View v) {
        handleItemClick(v, this.map, markerData);
    }

    public final void onImageClick(final MapMarker markerData, final View v) {
        handleItemClick(v, this.map, markerData);
    }

    /**
     * Shared click path for both row buttons: closes the marker list, then centers the camera on
     * the marker at zoom level 17. With no GoogleMap available, neither the camera move nor the
     * route happens. Any exception, including one from a view without an Integer tag, goes to
     * reportError.
     */
    public static void handleItemClick(
        final View v,
        final XoneMapsViewEmbed parentMap,
        final MapMarker markerData) {

        try {
            final int tag = (Integer) v.getTag();
            parentMap.hideMarkerList();
            final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                markerData.getPosition(),
                17
            );
            final GoogleMap map = parentMap.getGoogleMap();
            if(map != null) {
                map.moveCamera(update);
                // The image button also draws a driving route to the marker
                if(tag == 2) {
                    // Existing routes are cleared first so earlier routes are not shown alongside
                    // the new one.
                    parentMap.clearRoutes();
                    final TravelMode mode = TravelMode.Driving;
                    final DrawRouteTask rt = new DrawRouteTask(parentMap,
                        null,
                        markerData.getPosition(),
                        mode,
                        Color.BLUE,
                        5f,
                        false,
                        "none",
                        null
                    );
                    rt.execute();
                }
            }
        }
        catch(Exception ex) {
            parentMap.reportError(ex);
        }
    }


    /**
     * Builds the header once; later calls return the same Button, so its styling and listener are
     * set only on first creation.
     */
    public final Button createHeaderButton() {
        if(headerButton != null) {
            return headerButton;
        }
        headerButton = new Button(map.getContext());
        headerButton.setBackgroundResource(MarkerDrawables.headerBackground);
        headerButton.setTextColor(Color.parseColor("#777777"));
        headerButton.setText(LocationMessages.mapType);
        headerButton.setOnClickListener(v -> onHeaderClick(v));
        headerButton.setLayoutParams(new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT,
            AbsListView.LayoutParams.MATCH_PARENT
        ));
        return headerButton;
    }

    /**
     * Returns without hiding the list when the GoogleMap is not available.
     */
    public final void onHeaderClick(final View v) {
        final GoogleMap map = this.map.getGoogleMap();
        if(map == null) {
            return;
        }
        // Cycle through the map types
        switch(map.getMapType()) {
        case 0:
            map.setMapType(1);
            break;
        case 1:
            map.setMapType(2);
            break;
        case 2:
            map.setMapType(3);
            break;
        case 3:
            map.setMapType(4);
            break;
        case 4:
            map.setMapType(1);
            break;
        }
        this.map.hideMarkerList();
    }
}
