/*
 * A clickable URL span that raises an EventOnLinkClicked script event instead of opening the link
 * when the data object defines onlinkclicked callbacks for its property. onClick looks the
 * callbacks up, classifies the URL with getLinkType and passes the type and URL to
 * fireLinkClicked. fireLinkClicked finds the hosting activity through getActivity and runs the
 * callbacks serially with the event as argument "e". Without callbacks the standard URLSpan click
 * is used. Any exception is logged through the activity or printed.
 */
package app.callbacks3;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnLinkClicked;
import com.pelvera.interfaces.IXoneObject;

import app.core.ActivityHost2;
import app.events.EventArg;

import java.util.List;

public final class LinkSpan extends URLSpan {

    public final Context context;
    public final IXoneObject dataObject;
    public final String propName;

    public LinkSpan(Context context, String url, IXoneObject dataObject, String propName) {
        super(url);
        this.context = context;
        this.dataObject = dataObject;
        this.propName = propName;

        // Fields are assigned first, but a null data object or empty property name aborts
        // construction, so every instance has both.
        if (dataObject == null) {
            throw new IllegalArgumentException("Empty data object argument");
        }

        if (TextUtils.isEmpty(propName)) {
            throw new IllegalArgumentException("Empty prop name argument");
        }
    }

    /**
     * Maps a URL's scheme to a type string: http or https give "http_link", mailto gives "email",
     * tel gives "phone". For example, "tel:123" gives "phone". Any other scheme or none gives
     * "unknown", and the switch is case-sensitive, so "HTTP" is unknown.
     */
    public static String getLinkType(String str) {

        Uri uri = Uri.parse(str);
        String scheme = uri.getScheme();

        if (!TextUtils.isEmpty(scheme)) {
            switch (scheme) {
                case "http":
                case "https":
                    return "http_link";
                case "mailto":
                    return "email";
                case "tel":
                    return "phone";
            }
        }

        return "unknown";
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. The result is cast to
     * ActivityHost2, so the context must be one or wrap one.
     */
    public ActivityHost2 getActivity() {
        Context activity = context;
        // A XoneBaseActivity context is returned at once, without unwrapping.
        if (activity instanceof XoneBaseActivity) return (ActivityHost2) activity;

        while (activity instanceof ContextWrapper) {
            if (activity instanceof Activity) {
                return (ActivityHost2) activity;
            }
            activity = ((ContextWrapper) activity).getBaseContext();
        }
        // Reached when no Activity was found in the chain. The innermost context is cast as is, so
        // it must itself implement ActivityHost2.
        return (ActivityHost2) activity;
    }

    public final void fireLinkClicked(List scriptSpecs, String linkType, String linkValue) {

        final ActivityHost2 activity = getActivity();
        EventOnLinkClicked e = new EventOnLinkClicked(
                dataObject.getOwnerApp(),
                dataObject,
                propName,
                linkType,
                linkValue);
        new EventCallbackTask.Builder()
                .setActivity(activity)
                .setDataObject(dataObject)
                .setHandler(activity.getHandler())
                .setEventHolders(scriptSpecs)
                .setArguments(new Object[]{new EventArg("e", e)})
                .build()
                .runSeriallyAsyncTask();

    }

    @Override
    public void onClick(View widget) {

        try {

            List scriptSpecs;
            scriptSpecs = dataObject.getEventCallback("onlinkclicked", propName);
            // No callbacks are registered for this property, so URLSpan's default click handling
            // opens the link.
            if (scriptSpecs == null) {
                super.onClick(widget);
                return;
            }

            String url = getURL();
            // A null URL is passed on as an empty string, which has no scheme and is classified as
            // "unknown".
            if (url == null) url = "";

            fireLinkClicked(scriptSpecs, getLinkType(url), url);

        } catch (Exception e) {
            XoneBaseActivity activity = (XoneBaseActivity) getActivity();
            if (activity != null) {
                activity.logError(e);
            } else {
                e.printStackTrace();
            }
        }

    }

}
