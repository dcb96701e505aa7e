package xone.runtime.core;

import com.pelvera.interfaces.IRuntimeObject;

import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.SourceParseException;
import invocation.CallContext;

/**
 * The object that VBScript gets from CreateObject("xone.encodingutils"). The code names no
 * member of it, so it exposes none: every call reports an unknown member.
 */
public final class XoneEncodingUtils implements IRuntimeObject {
    public final XoneApplication app;

    public XoneEncodingUtils(XoneApplication app) {
        this.app = app;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return "EncodingUtils";
    }

    @Override
    public Object Invoke(String name, CallContext cc, Object[] params) {
        throw new SourceParseException("VBS Runtime Error. Unknown symbol '" + name + "'", -1, app.getCurrentLine());
    }

    @Override
    public Object GetPropertyManager(String name, Object[] params) {
        return null;
    }

    @Override
    public MethodSignature GetTypeInfo(String name) {
        return null;
    }

    @Override
    public ScriptStack getScope() {
        return null;
    }
}
