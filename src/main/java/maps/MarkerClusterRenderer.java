package maps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.CameraPosition;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import e4.o_2;
import e4.p_2;

import java.util.Collection;

import markers.MarkerData;

/**
 * Defines rendering each marker in map, either clustered or not.
 *
 */
public final class MarkerClusterRenderer extends f6.h_2 {

    public final Context context;
    public final boolean useCameraZoom;
    public final c4.c_2 map;

    public MarkerIconBuilder markerIconBuilder;

    public MarkerClusterRenderer(Context context, final c4.c_2 map, boolean useCameraZoom, d6.c_2 k) {
        super(context, map, k);
        this.context = context;
        this.map = map;
        this.useCameraZoom = useCameraZoom;

        c0(2);
    }

    @Override
    public e4.b_2 L(final d6.a_2 cluster) {

        String path;
        // Only the first item's settings style the whole cluster. An empty cluster, a missing
        // cluster icon path or a disabled cluster icon falls back to the default icon.
        final Collection<? extends MarkerData> items = cluster.b();

        if (items == null || items.isEmpty()) {
            return super.L(cluster);
        }

        final MarkerData markerData = items.iterator().next();
        path = markerData.getClusterIconPath();
        if (TextUtils.isEmpty(path)) {
            return super.L(cluster);
        }
        if (!markerData.isClusterIconEnabled()) {
            return super.L(cluster);
        }
        // A single builder is created lazily and reused for every cluster. Each call therefore
        // sets all of its fields again.
        if (this.markerIconBuilder == null) {
            this.markerIconBuilder = new MarkerIconBuilder(context);
        }

        int width, height;
        float textSize;
        int textColor, gravity;
        CharSequence label;
        width = markerData.getClusterIconWidth();
        height = markerData.getClusterIconHeight();
        textSize = markerData.getClusterTextSize();
        textColor = markerData.getClusterTextColor();
        gravity = markerData.getClusterGravity();
        label = I(H(cluster));

        // createFromPath returns null for a missing or unreadable file, and the icon is then drawn
        // with no background.
        final Drawable d = Drawable.createFromPath(path);
        this.markerIconBuilder.setBackground(d);
        this.markerIconBuilder.setTextSize(textSize);
        this.markerIconBuilder.setTextColor(textColor);
        this.markerIconBuilder.setWidth(width);
        this.markerIconBuilder.setHeight(height);
        this.markerIconBuilder.setGravity(gravity);
        this.markerIconBuilder.setLabel(label);

        return e4.c_2.b(this.markerIconBuilder.createBitmap());
    }

    @Override
    public void W(final d6.b_2 r, final p_2 markerOptions) {
        MarkerData cast = (MarkerData)r;
        addTextIcon(cast, markerOptions);
    }

    @Override
    public void X(final d6.a_2 cluster, final p_2 markerOptions) {

        String path, text_icon;
        final Collection<? extends MarkerData> items = cluster.b();

        if (items == null || items.isEmpty()) {
            super.X(cluster, markerOptions);
            return;
        }

        final MarkerData markerData = items.iterator().next();
        path = markerData.getClusterIconPath();
        if (TextUtils.isEmpty(path)) {
            super.X(cluster, markerOptions);
            return;
        }
        if (!markerData.isClusterIconEnabled()) {
            super.X(cluster, markerOptions);
            return;
        }
        // Without a text icon, the first item is rendered as a single item. This is the same
        // fallback addTextIcon uses.
        if (TextUtils.isEmpty(text_icon = markerData.getTextIcon())) {
            super.W(markerData, markerOptions);
            return;
        }

        int num = H(cluster);
        // A cluster of one item or fewer shows the text icon itself instead of a bitmap with a
        // count.
        if (num <= 1) {
            markerOptions.y1(e4.c_2.c(text_icon));
            return;
        }

        if (this.markerIconBuilder == null) {
            this.markerIconBuilder = new MarkerIconBuilder(context);
        }

        int width, height;
        float textSize;
        int textColor, gravity;
        CharSequence label;
        width = markerData.getClusterIconWidth();
        height = markerData.getClusterIconHeight();
        textSize = markerData.getClusterTextSize();
        textColor = markerData.getClusterTextColor();
        gravity = markerData.getClusterGravity();
        label = I(num);

        final Drawable d = Drawable.createFromPath(path);
        this.markerIconBuilder.setBackground(d);
        this.markerIconBuilder.setTextSize(textSize);
        this.markerIconBuilder.setTextColor(textColor);
        this.markerIconBuilder.setWidth(width);
        this.markerIconBuilder.setHeight(height);
        this.markerIconBuilder.setGravity(gravity);
        this.markerIconBuilder.setLabel(label);

        markerOptions.y1(e4.c_2.b(this.markerIconBuilder.createBitmap()));
    }

    @Override
    public void Z(final d6.b_2 r, final o_2 canBeSet) {
        MarkerData cast = (MarkerData)r;
        setTextIcon(cast, canBeSet);
    }

    @Override
    public boolean e0(final d6.a_2 cluster) {
        // With camera zoom enabled, the group is clustered only when it has more than one item and
        // the current zoom is below the value read through map.k(). For example, zoom 12 against
        // 15 clusters; zoom 16 does not.
        if (!this.useCameraZoom) {
            return super.e0(cluster);
        }

        CameraPosition cameraPosition;
        float currentZoom;
        float clusterMinimum;

        // The camera and the comparison value are both read on the map thread. With no camera
        // position, the default rule decides.
        cameraPosition = (CameraPosition) XoneMapsViewEmbed.callOnMapThread(() -> map.i());
        if (cameraPosition == null) {
            return super.e0(cluster);
        }
        clusterMinimum = (Float) XoneMapsViewEmbed.callOnMapThread(() -> map.k());
        currentZoom = cameraPosition.m;
        return cluster.s() > 1 && currentZoom < clusterMinimum;
    }

    /** Uses the item's text icon as marker icon, if it has one. */
    public void addTextIcon(final MarkerData r, final p_2 markerOptions) {
        String text_icon;
        if (TextUtils.isEmpty(text_icon = r.getTextIcon())) {
            super.W(r, markerOptions);
            return;
        }
        // A text icon replaces the default marker icon. An empty text icon leaves the default
        // rendering.
        markerOptions.y1(e4.c_2.c(text_icon));
    }

    /** Uses the item's text icon as marker icon, if it has one. */
    public void setTextIcon(final MarkerData r, final o_2 canBeSet) {
        String text_icon;
        if (TextUtils.isEmpty(text_icon = r.getTextIcon())) {
            super.Z(r, canBeSet);
            return;
        }
        canBeSet.o(e4.c_2.c(text_icon));
    }
}
