package app.core;

import android.content.Context;
import android.view.View;

import com.pelvera.interfaces.IXoneObject;

/**
 * A plugin class that builds views from the first plugin interface. ViewFactory makes one
 * instance of it (no-argument constructor) and asks it for the view of each field whose classid
 * names it.
 */
public interface IXoneViewFactory {
    /** The field's view, an IXoneView like the framework's own controls. */
    View createView(Context context, IXoneObject dataObject, String propName);
}
