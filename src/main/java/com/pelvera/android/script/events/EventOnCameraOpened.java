/*
 * Script-visible argument object for the onCameraOpened event, carrying only the app, data object
 * and source passed to EventParamObject.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event <i>onCameraOpened</i>.
 *
 * @package events
 */

@SuppressWarnings({
    "unused",
    "WeakerAccess"
})

@ScriptAllowed
public final class EventOnCameraOpened extends EventParamObject {
    public EventOnCameraOpened(
    IXoneApp appData, IXoneObject dataObject, String source) {
        super(appData, dataObject, source);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        // The event name is placed before whatever the base class prints.
        return "onCameraOpened event" + super.toString();
    }
}
