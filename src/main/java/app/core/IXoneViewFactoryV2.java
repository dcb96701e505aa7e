package app.core;

import android.content.Context;
import android.view.View;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * A plugin class that builds views from the second plugin interface, which also hands it the
 * running app, as plugin runtime objects get it. ViewFactory makes one instance of it
 * (no-argument constructor) and asks it for the view of each field whose classid names it.
 */
public interface IXoneViewFactoryV2 {
    /** The field's view, an IXoneView like the framework's own controls. */
    View createView(Context context, IXoneApp app, IXoneObject dataObject, String propName);
}
