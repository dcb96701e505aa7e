/*
 * Shows a zoomable background image with touchable markers painted over it, loaded from the
 * contents collection named by the bound property. createView must run first: it reads the
 * property settings, creates the marker adapter and icon cache, installs the tap detector and
 * starts the first load through scheduleRefresh. Drawing and hit testing share selectedIndex and
 * the scaleX/scaleY pair, and both convert marker source coordinates to view coordinates. A
 * confirmed single tap that lands on a marker selects it and opens its record, either through the
 * collection's selecteditem node or an edit activity. A tap that misses every marker goes to the
 * ontouch callbacks, or to the collection's ontouch node when there are none.
 */
package app.ui;

import app.adapter.DummyListAdapter;
import app.image.ViewLayoutHelper;
import app.list.ListItemBuilder;
import app.list.ListItemCache;
import app.macro.MacroUtils;
import app.messaging.MessageDispatcher;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import app.overlay.TouchMarker;
import app.task2.ExecuteNodeTask;
import app.task2.PictureMapTask;
import app.util.StringUtils;
import app.util.ValueConverter;
import app.error.Throwables;

import app.css.CssStyle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnTouch;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.util.concurrent.ConcurrentHashMap;

import app.events.EventArg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.core.FlagHolder;
import app.core.ItemList;
import app.core.ListPagingView;
import app.core.ListViewHelper;
import app.core.AppContext;
import app.core.PropertyNamed;
import app.core.WebViewHost;
import app.core.XmlNode;

import app.page.PageSource;
import app.layout.ViewLayout;

/**
 * Vista de overlay con mapa de puntos táctiles.
 * 
 * <p>
 * La aplicación puede pintar puntos sobre la imagen de base.
 * Cada vez que el usuario toca la pantalla, se compara la ubicación del toque con los puntos posibles y si se cumple
 * se accede al registro.
 * </p>
 * 
 * @see SubsamplingScaleImageView
 */
public final class HotspotView extends SubsamplingScaleImageView implements IXoneView, ListPagingView, FlagHolder {
    /**
     * View set through setItemSelected; the selection getters and the invoke methods forward to it
     * only when it is a ListPagingView, and otherwise return null or do nothing.
     */
    @Nullable public View selectedView;
    /**
     * Taken from the screen in createView; it receives the posted openSelectedItem and pending
     * refreshes, and is handed to node tasks and error messages.
     */
    public Handler uiHandler;

    @Nullable public String propName;
    @Nullable public IXoneObject dataObject;
    @Nullable public List<CssStyle> listPropData;
    @Nullable public WebViewHost screen;
    public boolean created;

    /**
     * Index into itemAdapter of the highlighted marker, or -1 for none; drawOffIcons skips this
     * index so that drawOnIcon can paint it on top.
     */
    public int selectedIndex;
    /**
     * Set to the inverse of readOnly in createView; when false, openSelectedItem stops before
     * launching the edit activity.
     */
    public boolean editable;

    /**
     * Value of the bound property's "contents" attribute, passed to dataObject.Contents wherever
     * the marker collection is needed.
     */
    @Nullable public String contentsName; // Colección de puntos
    /**
     * Parts of the contents node's "macros" attribute split on ';', or null; applied to the
     * collection before each load in scheduleRefresh.
     */
    public String[] macros;
    /**
     * One-shot flag: the next updateLayout call clears it and returns without doing anything else.
     */
    public boolean skipNextUpdate;
    /**
     * From "ignore-touch-in-transparent-area", default false; when true, an icon counts as hit
     * only if the bitmap pixel under the touch has nonzero alpha.
     */
    public boolean ignoreTouchInTransparent;
    
    /**
     * Start at 1 in createView and are overwritten with the image view's scale whenever getState
     * is non-null during drawing or hit testing; otherwise they keep their last value.
     */
    public float scaleX, scaleY;
    public String backgroundImageName;
    /**
     * Event holders for "ontouch" on the bound property; when null, handleOnTouchEvent runs the
     * collection's ontouch node instead.
     */
    public List touchCallbacks;
    /**
     * From "autosave", default false, and returned as is by isChanged.
     */
    public boolean autoSave;

    @Nullable public PageSource rowLayout;

    /**
     * Keys are icon names prefixed "##OFF##" for marker icons and "##ON##" for touch icons; this
     * class only reads entries and skips any that are absent. It is exposed through
     * getCachedIcons.
     */
    @Nullable public ConcurrentHashMap<String, Bitmap> cachedIcons;

    /**
     * Every entry read from it is cast to TouchMarker by the drawing, hit test and open code.
     */
    public ItemList itemAdapter;
    
    /**
     * "records-limit" of the collection, default 200, passed to each PictureMapTask.
     */
    public int recordsLimit;
    /**
     * From "load-async": when true scheduleRefresh uses startAsync, otherwise
     * runSeriallyAsyncTask.
     */
    public boolean loadAsync;

    /**
     * Set from createView's preferredScale and visibilityIndex arguments; updateLayout uses them
     * as its size defaults.
     */
    public int defaultWidth;
    public int defaultHeight;

    /**
     * Future of the latest load; scheduleRefresh cancels it while unfinished and getMoreRecords
     * waits on it.
     */
    @Nullable public Future loadFuture; // Cargar puntos en imagen
    /**
     * Retry posted after an unfinished load is cancelled; any earlier one is removed from the
     * handler before it is replaced, so this field tracks at most one queued retry.
     */
    public Runnable pendingRefresh;

    /**
     * Result of buildColumnMap for the marker attributes, passed to every PictureMapTask.
     */
    public Map columnMap;

    @Nullable
    @Override
    public String getSelectedProperty() {
        if (selectedView instanceof ListPagingView) {
            return ((ListPagingView)selectedView).getSelectedProperty();
        }
        return null;
    }

    /**
     * Reports the autosave setting rather than tracking any edit.
     */
    @Override
    public boolean isChanged(){return autoSave;}

    @Nullable
    @Override
    public IXoneObject getSelectedObject() {
        if( selectedView instanceof ListPagingView) {
            return ((ListPagingView)selectedView).getSelectedObject();
        }

        return null;
    }

    /**
     * Fields stay at their defaults until createView runs; the drawing and touch code reads
     * itemAdapter and cachedIcons, which createView assigns.
     */
    public HotspotView(final Context context) {
        super(context);
    }

    @Override
    public void setSelectedView(final View selectedView) {
        // Passes true, so the activity also updates its last focused view.
        setItemSelected(selectedView, true);
    }

    @Override
    public void logError(Throwable ex) {
        // When getBaseActivity returns null, the stack trace is printed instead.
        XoneBaseActivity dataActivity = getBaseActivity();
        if(dataActivity!=null) {
            dataActivity.logError(ex);
        }else {
            ex.printStackTrace();
        }
    }

    /**
     * Re-reads imgbk, width and height from the bound property, reloads the image only when a new
     * non-empty name appears, and resizes the view only when the computed size differs from the
     * current layout params. setRowSelected calls it for layout 1.
     */
    private void updateLayout() {
        
         if(skipNextUpdate){
             skipNextUpdate=false;
             return;
         }

        String imageName = dataObject.FieldPropertyValue(propName, "imgbk");
        // An unchanged or empty name only redraws, which repaints the markers over the current
        // image.
        if (!TextUtils.isEmpty(imageName) && !imageName.equals(backgroundImageName)) {
            applyBackgroundImage(imageName);
        }else{
            invalidate();
        }

        // Runs before backgroundImageName is overwritten below, so it compares with the previous
        // name; a new image or persist-selected-item set to false clears the selection.
        if (!TextUtils.equals(imageName, backgroundImageName) || !StringUtils.parseBoolean2(dataObject.FieldPropertyValue(propName, "persist-selected-item"), true)) {
            selectedIndex = -1;
        }

        final xoneApp app = xoneApp.getInstance();
        final String strWidth = dataObject.FieldPropertyValue(propName, "width");
        final String strHeight = dataObject.FieldPropertyValue(propName, "height");

        Resources r = getContext().getResources();
        // A negative result is turned into WRAP_CONTENT below.
        int width = Utils.parseSizeRes(r, strWidth, app.getVersionCode(), defaultWidth,defaultWidth,  ViewGroup.LayoutParams.WRAP_CONTENT);
        int height = Utils.parseSizeRes(r, strHeight, app.getStackSize(), defaultHeight,defaultHeight,  ViewGroup.LayoutParams.WRAP_CONTENT);
        // Assigned only after both comparisons above, which need the old value.
        backgroundImageName = imageName;
        ViewGroup.LayoutParams lp = getLayoutParams();

        // Skips setLayoutParams and the layout pass it triggers when nothing changed.
        if (lp.width == width && lp.height == height) {
            return;
        }

        if (width >= 0) {
            lp.width = Utils.scaleByPercent(width, 100);
        } else {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (height >= 0) {
            lp.height = Utils.scaleByPercent(height, 100);
        } else {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        setLayoutParams(lp);
    }

    public final void applyBackgroundImage(String imageName) {
        // An empty name only makes the background transparent and leaves any image already set in
        // place.
        if (StringUtils.isNullOrEmpty(imageName)) {
            setBackgroundColor(Color.TRANSPARENT);
            return;
        }
        xoneApp app = xoneApp.getInstance();
        // The name is resolved against the app's name and path, and the result is loaded as a URI.
        setImage(ImageSource.uri(Utils.resolvePath(app.getAppName(), app.getAppPath(), imageName, false, 2)));
    }

    
    /**
     * Casts the context, so the view must be created with a XoneBaseActivity context.
     */
    private XoneBaseActivity getBaseActivity(){return (XoneBaseActivity)getParentActivity();}

    public <T extends Activity> T getParentActivity() {
        // Unchecked cast; a wrong activity type fails with ClassCastException at the caller's
        // assignment.
        return (T) getContext();
    }
    
    private XmlNode getSelectedItemNode(){
        // Returns the "selecteditem" node of the contents collection, or null when the collection
        // is missing. Its presence decides the initial selectedIndex and whether showSelectedItem
        // runs that node.
        IXoneCollection collection = dataObject.Contents(contentsName);
        if (collection == null) {
            return null;
        }
        return collection.getProperties().selectNode("selecteditem");
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Paint order is the image, then the unselected icons, then the selected marker on top.
        super.onDraw(canvas);
        drawOffIcons(canvas);
        drawOnIcon(canvas);
    }

    public final void drawOffIcons(Canvas canvas) {
        int count = itemAdapter.getItemCount();
        // Markers without an icon mark, or whose icon has no cached bitmap, are not drawn at all.
        if(count>0){
            TouchMarker item;
            String imageName;
            Bitmap bitmap;
            for (int ix = 0; ix < count; ix++) {
                item = (TouchMarker)itemAdapter.getItem(ix);
                if(selectedIndex != ix){
                    if(item.getIconMark()!=null) {
                        imageName = "##OFF##" + item.getIconMark();
                        bitmap = cachedIcons.get(imageName);
                        if (bitmap != null) {
                            drawIconBitmap(canvas, item, bitmap);
                        }
                    }
                }
            }
        }
    }

    public final void drawOnIcon(Canvas canvas) {

        // The bounds check keeps a stale index from reading past the end after a reload shrinks
        // the list.
        if( selectedIndex >= 0 && selectedIndex<itemAdapter.getItemCount()){
            TouchMarker item = (TouchMarker)itemAdapter.getItem(selectedIndex);
            
            // Without a touch icon, only the colored circle marks the selection.
            if(TextUtils.isEmpty(item.getIconTouch())) {
                drawCircleMark(canvas, item);
                return;
            }

            String imageName = "##ON##"+item.getIconTouch();
            Bitmap bitmap = cachedIcons.get(imageName);
            
            if (bitmap != null) {
                drawIconBitmap(canvas, item, bitmap);
            }

            // The circle is drawn even when a touch icon exists, after the bitmap and so over it.
            drawCircleMark(canvas, item);
        }
    }

    /**
     * Centers a circle of the marker's touch color on the marker. Example: radius 20 at scale 0.5
     * draws a 10-pixel circle.
     */
    public final void drawCircleMark(Canvas canvas, TouchMarker item ) {
        Paint paint = new Paint();
        paint.setColor( item.getTouchColor() );
        float x, y;
        ImageViewState state = getState();
        
        // Also updates the shared scale fields that the hit test relies on.
        if (state != null) {
            scaleX = scaleY = state.getScale();
        }

        // x, y son el centro del círculo
        x = scaleX * item.getXCoord();
        y = scaleY * item.getYCoord();

        // sourceToViewCoord accounts for both pan and zoom, so it replaces the plain scaled
        // coordinates whenever the view state is available.
        if (state != null) {
            PointF pt = sourceToViewCoord(item.getXCoord(), item.getYCoord());
            x = pt.x;
            y = pt.y;
        }

        canvas.drawCircle(x, y, item.getCircleRadius() * ((scaleX + scaleY) / 2f), paint);
    }

    /**
     * Draws the icon either fitted inside the marker's circle or scaled at the marker point.
     */
    public final void drawIconBitmap(Canvas canvas, TouchMarker item, Bitmap bitmap) {
        
        Paint paint = new Paint();
        paint.setColor( Color.parseColor("#FFFFFF"));

        float x, y;
        ImageViewState state = getState();
        
        if (state != null) {
            scaleX = scaleY = state.getScale();
        }

        x = scaleX * item.getXCoord();
        y = scaleY * item.getYCoord();

        if (state != null) {
            PointF pt = sourceToViewCoord(item.getXCoord(), item.getYCoord());
            x = pt.x;
            y = pt.y;
        }

        // Fits the icon into a square of the circle's diameter minus 4 pixels of padding. Example:
        // radius 20 at scale 1 gives maxWidth 36, so a 72x48 bitmap is drawn at 36x24 with its
        // top-left at (x-18, y-18).
        if(item.getCircleRadius()>0){

            float radius =  item.getCircleRadius() * ((scaleX + scaleY) / 2f);
            
            float padding = 4;
            float maxWidth = (radius*2f)-padding;
            
            // Ajusta el icono dentro del círculo manteniendo la proporción
            PointF newSize = scaleSize( bitmap.getWidth(), bitmap.getHeight(), maxWidth );
            // A tiny radius can round a side down to zero, and createScaledBitmap rejects zero
            // dimensions with IllegalArgumentException.
            if ((int) newSize.x <= 0 || (int) newSize.y <= 0) {
                return;
            }
            // A new scaled bitmap is created on every draw.
            Bitmap b = Bitmap.createScaledBitmap(bitmap, (int)newSize.x, (int)newSize.y, false);
            canvas.drawBitmap(b, x-radius + (padding/2f), y-radius + (padding/2f), paint);

        }else {
            // Without a circle, the icon is scaled by the view scale and its top-left corner sits
            // on the marker point instead of being centered.
            canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleX), (int) (bitmap.getHeight() * scaleY), false), x, y, paint);
        }
    }

    /**
     *
     * @param width ancho original
     * @param height alto original
     * @param maxWidth ancho deseado
     */
    public final PointF scaleSize(int width, int height, float maxWidth){
        
        // The longer side becomes maxWidth and the other keeps the aspect ratio; a square takes
        // this branch. Example: 72x48 with maxWidth 36 gives 36x24, and 48x72 gives 24x36.
        if(width >= height){
            return new PointF( maxWidth, height * ( maxWidth / width  ) );
        }
        
        return new PointF( width * ( maxWidth / height  ), maxWidth  );
    }
    
    
    /**
     * Called for each confirmed single tap; returns true when the touch is consumed.
     */
    public final boolean handleTouch(MotionEvent event) {
        // Obtiene el ítem
        
        int index = hitTestIndex(event.getX(), event.getY());
        // On a hit the index is stored before openSelectedItem, which reads it, is posted to run
        // later on the handler's thread.
        if(index >= 0){
            selectedIndex = index;
            uiHandler.post(()->openSelectedItem());
            invalidate();
            return true;
        }
        
        // With no script callbacks, the collection's ontouch node decides, and its result tells
        // whether the tap was consumed.
        if(touchCallbacks==null) {
            return handleOnTouchEvent(event);
        }

        EventOnTouch eventTouch =  new EventOnTouch(dataObject.getOwnerApp(), dataObject, propName);
        // The event carries the touch in view pixels and in image source pixels, plus the current
        // scale.
        PointF pt = viewToSourceCoord(event.getX(), event.getY());

        eventTouch.setPositionAndScale( ValueConverter.toInt(event.getX()),
                ValueConverter.toInt(event.getY()),
                ValueConverter.toInt(pt.x),
                ValueConverter.toInt(pt.y), getScale());

        Object[] arg = new Object[1];
        arg[0] = new EventArg("e", eventTouch);

        EventCallbackTask build = new EventCallbackTask.Builder()
                .setActivity(screen.getXoneActivity())
                .setDataObject(dataObject)
                .setEventHolders(touchCallbacks)
                .setArguments(arg)
                .build();

        // The callbacks run serially off the UI thread, and the tap counts as consumed whatever
        // they do.
        build.runSeriallyAsyncTask();
        return true;
    }

    public boolean handleOnTouchEvent(MotionEvent event) {

        // Returns false, leaving the tap unconsumed, when there is no owner collection or no
        // ontouch node.
        IXoneCollection collection = dataObject.getOwnerCollection();
        if (collection == null) {
            return false;
        }

        XmlNode node = collection.getProperties().selectNode("ontouch");
        if (node == null) {
            return false;
        }

        PointF pt = viewToSourceCoord(event.getX(), event.getY());

        // The node gets the property name, the view x and y, the source x and y, and the scale, as
        // integers.
        ExecuteNodeTask build = new ExecuteNodeTask.Builder()
                .activity(getBaseActivity())
                .target(dataObject)
                .handler(uiHandler)
                .methodName("ontouch")
                .args(propName,
                        ValueConverter.toInt(event.getX()),
                        ValueConverter.toInt(event.getY()),
                        ValueConverter.toInt(pt.x),
                        ValueConverter.toInt(pt.y), getScale())
                .build();
        
        // The serial executor makes successive ontouch runs happen in tap order.
        build.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        return true;
        
    }

    /**
     * Returns the first marker in adapter order whose test rectangle contains the point, or -1, so
     * earlier markers win where markers overlap.
     */
    public final int hitTestIndex(float x, float y) {
        Rect visibleRect = new Rect();
        getGlobalVisibleRect(visibleRect);
        ImageViewState state = getState();
        if (state != null) {
            scaleX = scaleY = state.getScale();
        }
        for (int ix = 0; ix < itemAdapter.getItemCount(); ix++) {
            TouchMarker item = (TouchMarker)itemAdapter.getItem(ix);
            float x1 = item.getXCoord()*scaleX;
            float y1 = item.getYCoord()*scaleY;
            if (state != null) {
                PointF pt = sourceToViewCoord(item.getXCoord(), item.getYCoord());
                x1 = pt.x;
                y1 = pt.y;
            }

            String imageName = null;
            Bitmap bitmap = null;
            RectF rectTest;
            // Circle markers are tested against the square around the circle, so its corners also
            // count. The radius is truncated: 15 at scale 0.5 gives 7.
            if(item.getCircleRadius()>0){

                int radius = (int)(item.getCircleRadius() * (scaleX+scaleY)/2f);
                rectTest = new RectF( x1-radius, y1-radius, x1+radius, y1+radius);

            }else{

                // The mark icon takes precedence over the touch icon for hit size; a marker with
                // no radius and neither icon can never be hit.
                if( !TextUtils.isEmpty(item.getIconMark())) {
                    imageName = "##OFF##" + item.getIconMark();
                }else if(!TextUtils.isEmpty(item.getIconTouch())){
                    imageName = "##ON##" + item.getIconTouch();
                }else {
                    continue;
                }

                bitmap = cachedIcons.get(imageName);
                if (bitmap != null) {

                    // A marker width or height of 0 means the bitmap's own pixel size, multiplied
                    // by the scale as when it is drawn.
                    int w = (int)((item.getWidth()==0)?(bitmap.getWidth() * scaleX):(item.getWidth() * scaleX));
                    int h = (int)((item.getHeight() == 0) ? (bitmap.getHeight() * scaleY) : (item.getHeight() * scaleY));

                    if(ignoreTouchInTransparent){

                        // Maps the touch offset back to bitmap pixels. Example: 30 view pixels
                        // right of the marker at scale 2 reads pixel column 15. Touches outside
                        // the bitmap or on a transparent pixel skip this marker, and later markers
                        // may still be hit.
                        int xx = (int)((x-x1) / scaleX);
                        int yy = (int)((y-y1) / scaleY);
                        
                        if(!(xx < 0 || xx >= bitmap.getWidth() || yy < 0 || yy >= bitmap.getHeight())){
                            
                            int bitmapPixel = bitmap.getPixel(xx,yy);
                            if(Color.alpha(bitmapPixel) != 0){
                                rectTest = new RectF(x1, y1, x1 + w, y1 + h);
                            }else{
                                continue;
                            }
                        }else{
                            continue;
                        }
                    }else {
                        rectTest = new RectF(x1, y1, x1 + w, y1 + h);
                    }

                }else{
                    // An icon that is not cached yields an empty rectangle, which RectF.contains
                    // never matches.
                    rectTest = new RectF(x1, y1,x1,y1);
                }
            }

            // The touch coordinates are truncated to whole pixels before the test.
            if( rectTest.contains((int)x, (int)y))
                return ix;
            
        }
        return -1;
    }
    
    /**
     * Runs the selecteditem node for the marker's record when one is defined; otherwise, when
     * editable, opens an edit activity for that record. Every exception is logged and not
     * rethrown.
     */
    public final void openSelectedItem() {
        try {
            // selectedIndex was set by handleTouch before this was posted.
            ListItemCache source = (TouchMarker)(itemAdapter.getItem(selectedIndex));
            if(source!=null) {
                Object key = source.getObjectKey();
                // A true result means the node ran, so no edit screen opens.
                if (showSelectedItem(key)) {
                    return;
                }
                if (!editable) {
                    // No se permite editar.
                    return;
                }

                XoneBaseActivity activity = getBaseActivity();
                // The activity records this view as selected before the child activity starts.
                activity.setSelectedView(this);
                activity.showToast(propName);

                IXoneCollection collection = fetchCollection(dataObject, this.getContentsName());

                // Turns a missing collection into an exception so logError records it.
                if (collection == null) {
                    throw new NullPointerException("Cannot obtain target collection");
                }

                // The extras give the contents name, the parent's request code and a save-and-quit
                // flag; 503 is the request code used for the result.
                final Intent intent = XoneBaseActivity.createActivityIntent(collection);
                intent.putExtra("contentName", contentsName);
                intent.putExtra("parentID", activity.getRequestCode());
                intent.putExtra("saveandquit", true);

                // The key must be a String ID or an Integer position; any other type fails the
                // cast and is logged.
                if (key instanceof String) {
                    intent.putExtra("ID", (String)key);
                } else {
                    intent.putExtra("index", (Integer)key);
                }

                activity.startActivityForResult(intent, 503);
            }
        } catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * Returns false when the selecteditem node, the collection or the record is missing, so the
     * caller can fall back to the edit screen. Returns true after starting the node thread.
     */
    public final boolean showSelectedItem(Object key) {
        try {
            if (this.getSelectedItemNode()==null) { // Si no está definido, no se muestra
                return false;
            }

            IXoneCollection collection = dataObject.Contents(contentsName);
            if (collection == null) {
                return false;
            }

            IXoneObject selectedObject;
            // String keys look the record up by ID, and Integer keys by position.
            if (key instanceof String) {
                selectedObject = collection.get((String)key);
            } else {
                selectedObject = collection.get(((Integer)key).intValue());
            }

            if (selectedObject == null) {
                return false;
            }

            app.editview2.ExecuteNodeTask.startThread(getBaseActivity(), selectedObject, uiHandler, "selecteditem", 0, false, null, null).start();

            return true;
        } finally {
            // Runs on every exit, including a thrown exception; persist-selected-item defaults to
            // true, and false clears the selection after each open.
            boolean isPersist = StringUtils.parseBoolean2(dataObject.FieldPropertyValue(propName, "persist-selected-item"), true);
            if (!isPersist) {
                selectedIndex = -1;
            }
        }
    }

    /**
     * Obtiene una colección del nodo de contenido.
     */
    private static IXoneCollection fetchCollection(IXoneObject parentObject, String contentsName) {
        // Any exception is printed and turned into null, which openSelectedItem then turns into a
        // logged exception.
        try {
            return parentObject.Contents(contentsName);
        }catch (Exception ex){
            ex.printStackTrace();;
            return null;
        }
    }

    /**
     * Obtiene el nombre del contenido al que está vinculada la vista.
     */
    @Nullable
    private String getContentsValue(@Nullable final IXoneObject dataObject, @Nullable final String propName) {
        // Either argument null gives null, which leaves contentsName unset.
        if ((dataObject == null) || (propName == null)) {
            return null;
        }

        return dataObject.FieldPropertyValue(propName, "contents");
    }

    private String[] getMacros(@Nullable final IXoneObject dataObject, @Nullable final String propName) {
        if ((dataObject == null) || (propName == null)) {
            return null;
        }

        // Looks up the contents node by name in the owner collection. Example: macros "a;b" gives
        // ["a", "b"], and a missing node or empty attribute gives null.
        String contents = dataObject.FieldPropertyValue(propName, "contents");
        XmlNode contentNode = dataObject.getOwnerCollection().GetNode("contents", "name", contents);
        if (contentNode == null) {
            return null;
        }

        String macroValue = contentNode.getAttribute("macros");
        if (TextUtils.isEmpty(macroValue)) {
            return null;
        }

        return macroValue.split(";");
    }

    /**
     * For each property of the collection and each requested field name, adds the property name
     * when that property's attribute of that name parses as true. Example: properties X and Y both
     * with xcoord true give "xcoord" -> "X;Y". Field names that no property sets are left out.
     */
    public static Map buildColumnMap(IXoneCollection targetCollection, String... fieldNames) {
        try {
            Map result = new HashMap<String, String>();

            int itemMax = targetCollection.getPropertyCount();
            for (int i = 0; i < itemMax; i++) {
                String name = targetCollection.PropertyName(i);
                for (String fieldName : fieldNames) {
                    if (StringUtils.parseBoolean2(targetCollection.FieldPropertyValue(name, fieldName), false)) {
                        if (result.containsKey(fieldName)) {
                            String oldValue = (String)result.get(fieldName);
                            String newValue = oldValue + ";" + name;
                            result.put(fieldName, newValue);
                        } else {
                            result.put(fieldName, name);
                        }
                    }
                }
            }

            return result;
        } catch (Exception ex) {
            // Any exception is handed to Throwables.propagate, and its result is thrown.
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Crea una vista.
     * 
     * <p>
     * Primero se llama a este método para crear la vista.
     * </p>
     */

    @Override
    public void createView(Context context, AppContext appContext, WebViewHost screen,
                           IXoneObject dataObject, PageSource currentArgument,
                           Boolean searchOnStart, Boolean multiSearchServer,
                           Boolean callFocusChanged, Boolean readOnly,
                           PropertyNamed layoutElement,  int preferredScale,
                           int visibilityIndex, int preferredFixedValue, int maxSources,
                           int layoutOrientation, List configScales,
                           int tag, int bounds) {
        // These resets run even when the early return below is taken, so a rebuilt view starts
        // with unit scale and an empty icon cache.
        this.created = false;
        this.scaleX = 1f;
        this.scaleY = 1f;
        this.cachedIcons = new ConcurrentHashMap<>();

        setBackgroundColor(Color.TRANSPARENT);

        // Without data or an argument the view stays uncreated, so a later Refresh calls
        // createView again.
        if (dataObject == null || currentArgument == null) {
            return;
        }

        this.uiHandler = screen.getUiHandler();
        this.propName = currentArgument.getKey().getValue();
        this.dataObject = dataObject;
        this.editable = !readOnly;
        this.screen = screen;
        this.skipNextUpdate = false;
        // Kept so that updateLayout can reuse these size defaults.
        this.defaultWidth = preferredScale;
        this.defaultHeight = visibilityIndex;
        this.macros = getMacros(dataObject, this.propName);
        this.contentsName = getContentsValue(dataObject, this.propName);

        if (this.listPropData == null) {
            this.listPropData = new ArrayList<>();
        } else {
            this.listPropData.clear();
        }

        // A fresh adapter on every creation; each PictureMapTask receives it to hold the markers.
        this.itemAdapter = new DummyListAdapter();
        String propName = this.propName;
        boolean hidden = currentArgument.isHidden();

        ViewLayoutHelper.applyMargins(this,dataObject,propName, preferredScale, visibilityIndex, preferredFixedValue, maxSources,tag, bounds);

        this.setTag(propName);

        // These two values are passed to parseSizeRes as the bounds for width and height.
        int maxWidth = appContext.getVersionCode();
        int maxHeight = appContext.getStackSize();

        String strHeight = dataObject.FieldPropertyValue(propName, "height");
        String strWidth = dataObject.FieldPropertyValue(propName, "width");

        Resources r = context.getResources();
        int width = Utils.parseSizeRes(r, strWidth, maxWidth, preferredScale, preferredFixedValue, ViewGroup.LayoutParams.WRAP_CONTENT);
        int height = Utils.parseSizeRes(r, strHeight, maxHeight, visibilityIndex, maxSources, ViewGroup.LayoutParams.WRAP_CONTENT);
        // "scale" sets the image view's minimum DPI, default 160.
        this.setMinimumDpi(ValueConverter.toIntOr(dataObject.FieldPropertyValue(propName, "scale"), 160));

        ViewGroup.LayoutParams lp = this.getLayoutParams();

        // Here tag and bounds act as percentages for scaleByPercent, while updateLayout always
        // uses 100.
        if (width >= 0) {
            lp.width = Utils.scaleByPercent(width, tag);
        } else {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (height >= 0) {
            lp.height = Utils.scaleByPercent(height, bounds);
        } else {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        IXoneCollection collection = dataObject.Contents(contentsName);

        this.listPropData = ListItemBuilder.getListItems(collection,4);;

        // When a selecteditem node exists the first marker starts selected; otherwise nothing is.
        this.selectedIndex = (getSelectedItemNode() == null) ? -1 : 0;

        this.recordsLimit = Utils.decodeInt(collection.CollPropertyValue("records-limit"), 200);

        this.loadAsync = Boolean.parseBoolean(dataObject.FieldPropertyValue(propName, "load-async"));

        this.backgroundImageName = dataObject.FieldPropertyValue(propName, "imgbk");

        ViewLayout viewLayoutDesigner = collection.getViewLayout();

        // A collection without view layout data stops creation here, leaving created false.
        if(viewLayoutDesigner == null){
            throw new NullPointerException("View layout data not found for collection " + collection.getName());
        }

        // Elegir layout
        ViewLayout normalLayout = viewLayoutDesigner.forIndex(4);
        PageSource rowLayout = normalLayout.getSource().getPage(normalLayout.getSource().getNames().get(0));
        PageSource layout = ViewLayout.pickLayout(rowLayout);
        this.rowLayout = (layout.isPreferred()) ? layout : rowLayout;

        applyBackgroundImage(this.backgroundImageName);
        // Zoom defaults to on.
        setZoomEnabled(StringUtils.parseBoolean2(dataObject.FieldPropertyValue(propName, "zoom"), true));
        this.ignoreTouchInTransparent = StringUtils.parseBoolean2(dataObject.FieldPropertyValue(propName, "ignore-touch-in-transparent-area"), false);
        this.autoSave = StringUtils.parseBoolean2(dataObject.FieldPropertyValue(propName, "autosave"), false);


        // Single taps pick the hotspot; panning and zooming stay with the image view.
        final GestureDetector tapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return handleTouch(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double taps are not claimed here.
                return false;
            }
        });
        setOnTouchListener((v, e) -> tapDetector.onTouchEvent(e));
        this.touchCallbacks = dataObject.getEventCallback("ontouch", propName);

        String align = dataObject.FieldPropertyValue(propName,"align");

        if (!TextUtils.isEmpty(align)) {
            ViewLayoutHelper.applyViewGravity(this, align);
        }

        this.setVisibility(hidden?View.GONE:View.VISIBLE);
        this.columnMap = buildColumnMap(collection, new String[] {"xcoord", "ycoord", "wcoord", "hcoord", "touchcolor", "circle-radius", "icon-mark", "icon-touch" });

        // Llena la plantilla con datos.
        boolean autoCreateFill = StringUtils.parseBoolean2(collection.CollPropertyValue("autocreatefill"), true);

        if(autoCreateFill) {
            scheduleRefresh(null);
        }

        // Set only at the very end, so any exception above leaves the view uncreated.
        this.created = true;
    }

    /**
     * Starts a marker load, unless the previous one is unfinished: that one is cancelled without
     * interruption and a retry is posted. Cancelling makes the future report done, so the retry
     * passes the check and starts the load. refreshIndex is handed to the task unchanged, and any
     * exception is logged.
     */
    public void scheduleRefresh(String refreshIndex) {
        if (loadFuture != null) {
            if (loadFuture.isDone()) {
                // A finished load means any queued retry is dropped before the new load starts.
                if(pendingRefresh!=null){
                    uiHandler.removeCallbacks(pendingRefresh);
                }
                pendingRefresh = null;
                if (!loadFuture.isDone()) {
                    loadFuture.cancel(false);
                }
            } else {
                // Cancela la carga pendiente y vuelve a pedir los registros desde el hilo de UI
                loadFuture.cancel(false);
                if(pendingRefresh!=null){
                    uiHandler.removeCallbacks(pendingRefresh);
                }

                pendingRefresh = ()-> refreshSafely( refreshIndex );

                uiHandler.post(pendingRefresh);
                return;
            }
        }

        try{
            // Macros are applied to the collection before the task reads it.
            MacroUtils.applyMacros(dataObject, dataObject.Contents(contentsName), macros);

            IXoneCollection contentsCollection = dataObject.Contents(contentsName);

            PictureMapTask build = new PictureMapTask(this, contentsCollection, rowLayout, itemAdapter, columnMap, true, refreshIndex, recordsLimit);

            // runSeriallyAsyncTask is used unless load-async is true.
            if (!loadAsync) {
                loadFuture = build.runSeriallyAsyncTask();
            } else {
                loadFuture = build.startAsync();
            }

        }catch (Exception ex){
            logError(ex);
        }
    }

        /**
         * Used by the posted retry so that exceptions are logged instead of reaching the handler's
         * thread.
         */
        public final void refreshSafely(String refreshIndex) {
            try{
                scheduleRefresh(refreshIndex);
            }catch (Exception ex){
                 logError(ex);
            }
        }

    @Override
    public int getLastIndexObjectView() {
        // Always 0, and the matching setter ignores its value.
        return 0;
    }

    @Override
    public void setLastIndexObjectView(int lastIndex) {
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    @Override
    public void setItemSelected(View currentItem, boolean selectedFromFocusChanged) {
        // Stores the view, optionally refreshes the activity's focus record, then marks this view
        // selected and shows a toast with the property name.
        this.selectedView = currentItem;
        XoneBaseActivity activity = getBaseActivity();

        if(selectedFromFocusChanged){
            activity.updateLastFocusedView2();
        }

        activity.setSelectedView(this);
        activity.showToast(propName);
    }

    @Override
    public void refreshList() {
        // Delegates to ListViewHelper.onStart.
        ListViewHelper.onStart(this);
    }

    @Override
    public void getMoreRecords() throws InterruptedException, ExecutionException, TimeoutException {
        // Waits up to one second for the previous load; a timeout or a failure of that load
        // propagates and no new load starts.
        if(loadFuture!=null) {
            loadFuture.get(1000, TimeUnit.MILLISECONDS);
        }

        // Always asynchronous, regardless of loadAsync, with a false flag and no refresh index,
        // unlike scheduleRefresh.
        loadFuture = new PictureMapTask(this, dataObject.Contents(contentsName), rowLayout, itemAdapter, columnMap, false, null, recordsLimit).startAsync();
    }

    @Override
    public void startIntent(Intent intent) {
        // Omitir
    }

    @Override
    public void setExternalEnabled(boolean isEnabled) {
        // Omitir
    }

    @Override
    public void Refresh(Context context, AppContext appContext, WebViewHost screen, IXoneObject dataObject, PageSource currentArgument,
                        Boolean searchOnStart, PropertyNamed layoutElement,
                        int preferredScale, int visibilityIndex,
                        int preferredFixedValue, int maxSources,
                        int layoutOrientation, List configScales,
                        int tag, int bounds) {
        // Before creation this builds the view; afterwards it only reloads the markers, using the
        // collection's refreshindex variable.
        if (!created) {
            createView(context, appContext, screen,
                    dataObject, currentArgument,
                    false,
                    false, false,
                    searchOnStart, layoutElement,
                    preferredScale, visibilityIndex,
                    preferredFixedValue, maxSources, layoutOrientation, configScales,
                    tag, bounds );
        } else {

            IXoneCollection collection = dataObject.Contents(contentsName);
            String refreshIndex = StringUtils.asString(collection.getVariables("refreshindex"));
            scheduleRefresh(refreshIndex);
        }
    }

    @Nullable
    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Nullable
    @Override
    public String getPropName() {
        return propName;
    }

    @Nullable
    @Override
    public PropertyNamed getCssItem() {
        return null;
    }

    @Override
    public void setSelectedIndex(int selectedIndex) {
        // Does not change selectedIndex; only notifies ListViewHelper.
        ListViewHelper.onScrolled(this,selectedIndex);
    }

    @Override
    public void scrollTo2(int index) {
        // Delegates to ListViewHelper.onPageChanged.
        ListViewHelper.onPageChanged(this, index);
    }

    @Nullable
    @Override
    public String getCellBackgroundImage() {
        return null;
    }

    @Override
    public boolean getRecordsEof() {
        // Always false; setRecordsEof ignores its argument.
        return false;
    }

    @Override
    public void setRecordsEof(boolean recordsEof) {
        // Se ignora
    }

    @Nullable
    @Override
    public List<CssStyle> getListPropData() {
        return this.listPropData;
    }

    public Map<String, Bitmap> getCachedIcons() {
        return cachedIcons;
    }

    public String getContentsName() {
        return contentsName;
    }

    public View getSelectedView() {
        return selectedView;
    }

    @Nullable
    @Override
    public String getFilter() {
        return null;
    }

    @Nullable
    @Override
    public View getFooterView() {
        return ListViewHelper.getFooterView(this);
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return false;
    }

    @Override
    public void setIsListViewRefreshing(boolean isRefreshing) {
        // No se utiliza
    }

    @Override
    public void setRowSelected(int layout, boolean isSelected) {
        // Only layout 1 reruns updateLayout; every other value is ignored.
        if(layout != 1){
            return;
        }
        updateLayout();
    }

    @Override
    public synchronized void invokeMethod(String methodNode, String methodName, boolean isReference) {
        // The invoke methods are synchronized on this view, forward only to a ListPagingView
        // selection and then call onLoadComplete; otherwise they do nothing. Failures are posted
        // as error messages on uiHandler.
        if( selectedView instanceof ListPagingView){
            try {
                ((ListPagingView) selectedView).invokeMethod(methodNode,methodName,isReference);
                onLoadComplete();
            } catch (Exception ex) {
                MessageDispatcher.postErrorMessage(uiHandler, "", ex, dataObject.getOwnerApp());
            }
        }
    }

    @Override
    public synchronized void invokeArray(Object[] arrNodeObj, boolean isReference) {
        // Same forwarding and error posting as invokeMethod, for an array of node objects.
        if( selectedView instanceof ListPagingView){
            try {
                ((ListPagingView) selectedView).invokeArray(arrNodeObj,isReference);
                onLoadComplete();
            } catch (Exception ex) {
                MessageDispatcher.postErrorMessage(uiHandler, "", ex, dataObject.getOwnerApp());
            }
        }
    }

    @Override
    public synchronized void invokeNamed(String methodName, Object[] namedArr, boolean isReference) {

        // Same forwarding and error posting as invokeMethod, for a named call.
        if( selectedView instanceof ListPagingView){
            try {
                ((ListPagingView) selectedView).invokeNamed(methodName,namedArr,isReference);
                onLoadComplete();
            } catch (Exception ex) {
                MessageDispatcher.postErrorMessage(uiHandler, "", ex, dataObject.getOwnerApp());
            }
        }
    }

    /**
     * The invoke methods call this after forwarding, and it does nothing.
     */
    @Override
    public void onLoadComplete() {
        // no op
    }

}
