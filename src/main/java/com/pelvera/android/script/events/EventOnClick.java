package com.pelvera.android.script.events;

import android.view.MotionEvent;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

/** JSDoc
 * Arguments for event function onClick for controls.
 *
 * @package events
 */
@SuppressWarnings({ "unused", "WeakerAccess" })
@ScriptAllowed
@Keep
public final class EventOnClick extends EventParamObject {
    /** JSDoc
     * The X-coordinate of the press.
     */

    @ScriptAllowed public float x;

    /** JSDoc
     * The Y-coordinate of the press.
     */

    @ScriptAllowed public float y;

    /** JSDoc
     * View associated with the event.
     */
     
    @ScriptAllowed public IXoneView view;
    
    public EventOnClick(
    IXoneApp appData, IXoneObject dataObject, String source) {
        // Without a motion event, x and y keep their default of 0.
        this(appData, dataObject, source, null);
    }

    public EventOnClick(
    IXoneApp appData, IXoneObject dataObject, String source,
    MotionEvent motionEvent) {
        super(appData, dataObject, source);

        // MotionEvent getX and getY are in pixels, relative to the view that received the touch.
        if (motionEvent != null) {
            x = motionEvent.getX();
            y = motionEvent.getY();
        }
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onClick event object.\nX: " + x +
        "\nY: " + y + super.toString();
    }
}
