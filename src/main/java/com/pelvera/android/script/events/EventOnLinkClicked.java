/*
 * Argument object for onLinkClicked, storing the clicked link and its type string as the caller
 * gives them, for scripts to read.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onLinkClicked for controls.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnLinkClicked extends EventParamObject {
    /** JSDoc
     * Link type.
     */

    @ScriptAllowed public String type;

    /** JSDoc
     * The clicked link.
     */

    @ScriptAllowed public String link;

    public EventOnLinkClicked(
    IXoneApp appData, IXoneObject dataObject,
    String source, String type, String link) {
        super(appData, dataObject, source);
        this.type = type;
        this.link = link;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        // A field that was passed as null prints as "null".
        return "onLinkClicked event object.\nType: " + type +
        "\nLink: " + link + super.toString();
    }
}
