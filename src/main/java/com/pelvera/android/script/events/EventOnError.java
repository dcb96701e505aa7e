/*
 * Turns a Throwable into a script-visible onError argument, copying the exception's class name,
 * message and formatted stack trace into plain string fields when the event is built.
 */
package com.pelvera.android.script.events;

import androidx.annotation.Keep;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onError.
 *
 * @package events
 */
@SuppressWarnings({ "unused", "WeakerAccess" })
@ScriptAllowed
@Keep
public final class EventOnError extends EventParamObject {
    /** JSDoc
     * Error name.
     */

    @ScriptAllowed
    public String name;

    /** JSDoc
     * Error message.
     */

    @ScriptAllowed
    public String message;

    /** JSDoc
     * Stack trace of the error.
     */

    @ScriptAllowed
    public String stackTrace;

    public EventOnError(
    IXoneApp appData, IXoneObject dataObject, String source,
    Throwable ex) {
        super(appData, dataObject, source);
        // This is the fully qualified class name, for example "java.lang.IllegalStateException"
        // for that exception type.
        name = ex.getClass().getName();

        message = ex.getMessage();

        // An exception without a message yields "", so scripts never see null here.
        if(message == null)
            message = "";

        stackTrace = Utils.stackTraceText(ex);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onError event object.\nName: " + name + "\nMessage: " +
        message + super.toString();
    }
}
