/*
 * Gives scripts Base64 conversion of text. toBase64 turns a string into bytes in an optional named
 * charset (UTF-8 by default) and encodes them with no line breaks, and fromBase64 reverses this.
 * Scripts reach these methods directly, as @ScriptAllowed methods registered by
 * XOneJavascript.addFunctions in the constructor, or by name through Invoke, which lower-cases the
 * name and dispatches to the same methods. GetTypeInfo answers from a static signature table built
 * once at class load.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.script.ScriptDescriptor;
import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.StateConstants;
import app.util.StringUtils;
import invocation.CallContext;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

@ScriptAllowed
@Keep
public final class Encoder extends BaseFunction implements IRuntimeObject
{
    private final Context context;
	private final IXoneApp appData;
    /**
     * Built once at class load and only read afterwards; keys are lower-cased method names, so
     * "TOBASE64" and "ToBase64" both find the same entry.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = Encoder.createTypeInfoData();

    private static Map<String, MethodSignature> createTypeInfoData() {
        Map<String, MethodSignature> mapData  = new Hashtable<>();

        ScriptDescriptor descriptor = new ScriptDescriptor("ToBase64", StateConstants.firstState);
        descriptor.addParameter("string", 1, false);
        descriptor.addParameter("encoding", 1, true);
        mapData.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("FromBase64", StateConstants.firstState);
        descriptor.addParameter("base64", 1, false);
        descriptor.addParameter("encoding", 1, true);
        mapData.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        return mapData;
    }


	public Encoder(Context context, IXoneApp appData) {
		this.context = context;
		this.appData = appData;
        XOneJavascript.addFunctions(this);
	}

	@Override
	public Object GetPropertyManager(String methodName, Object[] ptrPar) {
		return null;
	}

	@Override
	public MethodSignature GetTypeInfo(String methodName) {
	    // Locale.US keeps lower-casing independent of the device language, so names match the keys
	    // stored by createTypeInfoData; a name with no entry gives null.
	    String methodNameCheck = methodName.toLowerCase(Locale.US); 
	    if (mapTypeInfo.containsKey(methodNameCheck)) {
	        return mapTypeInfo.get(methodNameCheck);
	    }
	    
		return null;
	}

	@Override
	public Object Invoke(String methodName, CallContext callContext, Object[] pars) {
        String methodNameCheck = methodName.toLowerCase(Locale.US);

        switch (methodNameCheck) {
            case "tobase64":
                return toBase64(pars);
            case "frombase64":
                return fromBase64(pars);
            default:
                // Any name other than the two handled ones fails; for example "Encode" gives
                // "Encoder(): Function/method/property Encode not implemented".
                throw new UnsupportedOperationException(getName() + "(): Function/method/property " + methodName + " not implemented");
        }
	}

	@Override
	public String getDefaultMethod() {
		return null;
	}

    @SneakyThrows
    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.FROYO)
    public String fromBase64(Object... pars) {
        Utils.checkArgsPresent("FromBase64", pars);
        // Accepts one or two arguments: the Base64 text and an optional charset name.
        Utils.checkArgRange("FromBase64", pars, 1, 2);

        String base64Data = StringUtils.asString(pars[0]);

        byte[] encodeBytes;

        if (pars.length >= 2) {
            String szEncoding = StringUtils.asString(pars[1]);
            // The same named charset is applied to the input text and again to the decoded bytes
            // on return; an unknown name makes getBytes throw UnsupportedEncodingException, which
            // @SneakyThrows rethrows without declaring it.
            encodeBytes = base64Data.getBytes(szEncoding);
        } else {
            encodeBytes = base64Data.getBytes(StandardCharsets.UTF_8);
        }

        int flags = Base64.NO_WRAP;
        byte[] originalBytes = Base64.decode(encodeBytes, flags);

        // Without a charset argument, the decoded bytes become a string through the platform
        // default charset.
        return pars.length >= 2 ? new String(originalBytes, StringUtils.asString(pars[1])) : new String(originalBytes);
    }

    @Override
	public String getName() {
		return "Encoder";
	}

    @Override
	public ScriptStack getScope() {
		return null;
	}

    @SneakyThrows
    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.FROYO)
    public String toBase64(Object... pars) {
        Utils.checkArgsPresent("ToBase64", pars);
        Utils.checkArgRange("ToBase64", pars, 1, 2);

        String strValue = StringUtils.asString(pars[0]);
		byte[] value;

		if (pars.length >= 2) {
			String szEncoding = StringUtils.asString(pars[1]);
            value = strValue.getBytes(szEncoding);
        } else {
            value = strValue.getBytes(StandardCharsets.UTF_8);
        }

        // NO_WRAP keeps the output on one line; for example "hi" is the bytes 0x68 0x69, which
        // encode to "aGk=", with '=' padding the incomplete final group of three bytes.
        return Base64.encodeToString(value, Base64.NO_WRAP);
     }

	@Override
    public Object call(org.mozilla.javascript.Context jsContext, Scriptable scope, Scriptable thisObj,
            Object[] args) {
        // Each call through the function interface returns a new Encoder that shares this one's
        // context and app data; the call arguments are ignored.
        return new Encoder(context, appData);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return("Encoder");
    }
}
