/*
 * Argument object for onDistanceMeter, holding a precomputed distance and two script location
 * objects exactly as the caller passes them. Nothing here computes the distance or checks it
 * against the locations.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.NativeObject;

/** JSDoc
 * Arguments for event onDistanceMeter for controls.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnDistanceMeter extends EventParamObject {
    /** JSDoc
     * Distance between both locations.
     */

    @ScriptAllowed public double distance;

    /** JSDoc
     * First location.
     */

    @ScriptAllowed public NativeObject location1;

    /** JSDoc
     * Second location.
     */

    @ScriptAllowed public NativeObject location2;

    public EventOnDistanceMeter(
    IXoneApp appData, IXoneObject dataObject,
    String source, double distance,
    NativeObject location1, NativeObject location2) {
        super(appData, dataObject, source);
        this.distance = distance;
        this.location1 = location1;
        this.location2 = location2;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        // Only the distance is printed; the two locations are left out of the text.
        return "onDistanceMeter event object.\nDistance: " + distance + super.toString();
    }
}
