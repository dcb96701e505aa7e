/*
 * Wraps an Android ModuleInfo as a script-callable function object exposing its name, package name
 * and hidden flag. The constructor rejects null, stores the instance and passes itself to
 * XOneJavascript.addFunctions, and each getter reads the wrapped instance directly.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.pm.ModuleInfo;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.BaseFunction;

@ScriptAllowed
@Keep
public final class ScriptModuleInfo extends BaseFunction {
    /**
     * Never null, because the constructor throws before assigning.
     */
    private final ModuleInfo moduleInfo;

    public ScriptModuleInfo(@NonNull ModuleInfo moduleInfo) {
        if (moduleInfo == null)
            throw new IllegalArgumentException("moduleInfo == null");

        this.moduleInfo = moduleInfo;
        XOneJavascript.addFunctions(this);
    }

    @ScriptAllowed
    public String getName() {
        CharSequence sName =  this.moduleInfo.getName();
        // TextUtils.isEmpty covers both null and zero length, so scripts get "" rather than null;
        // getPackageName below follows the same rule.
        return TextUtils.isEmpty(sName) ? "" : sName.toString();
    }

    @ScriptAllowed
    public String getPackageName() {
        String sName = this.moduleInfo.getPackageName();
        return TextUtils.isEmpty(sName) ? "" : sName;
    }

    @ScriptAllowed
    public boolean isHidden() {
        return this.moduleInfo.isHidden();
    }
}
