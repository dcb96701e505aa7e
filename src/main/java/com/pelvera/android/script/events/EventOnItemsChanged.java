/*
 * Argument object for onItemsChanged that converts the Java lists of item IDs and values into
 * script arrays once, at construction, so scripts can index them directly.
 */
package com.pelvera.android.script.events;

import app.javascript.JsConversions;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.List;

import org.mozilla.javascript.NativeArray;

/** JSDoc
 * Arguments for onItemsChanged event.
 *
 * @package events
 */
@SuppressWarnings({ "unused", "WeakerAccess" })
@ScriptAllowed
@Keep
public final class EventOnItemsChanged extends EventParamObject {
    /** JSDoc
     * Identifier of changed items.
     */

    @ScriptAllowed public NativeArray ids;

    /** JSDoc
     * Value of changed items.
     */

    @ScriptAllowed public NativeArray values;

    public EventOnItemsChanged(
    IXoneApp appData, IXoneObject dataObject,
    String source, List<Long> lstIDs, List<String> lstValues) {
        super(appData, dataObject, source);
        // Each list is converted on its own; nothing here checks that both lists have the same
        // length.
        this.ids = JsConversions.listToScriptable(lstIDs);
        this.values = JsConversions.listToScriptable(lstValues);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        // The two arrays are not included in the text.
        return "onItemsChanged event object." + super.toString();
    }
}
