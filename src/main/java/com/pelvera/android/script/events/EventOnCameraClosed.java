/*
 * Script-visible argument object for the onCameraClosed event, carrying only the app, data object
 * and source passed to EventParamObject.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event <i>onCameraClosed</i>.
 *
 * @package events
 */

@SuppressWarnings({
    "unused",
    "WeakerAccess"
})

@ScriptAllowed
public final class EventOnCameraClosed extends EventParamObject {
    public EventOnCameraClosed(
    IXoneApp appData, IXoneObject dataObject, String source) {
        super(appData, dataObject, source);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        // The event name is placed before whatever the base class prints.
        return "onCameraClosed event" + super.toString();
    }
}
