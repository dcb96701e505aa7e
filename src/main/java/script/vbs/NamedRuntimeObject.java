/*
 * Base for named runtime objects, holding the name, the environment and the stack current at
 * construction as scope. Type info is found by lower-cased name, so typeInfos keys must be lower
 * case to match. The constructor's owner argument is not stored here.
 */
package script.vbs;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.Locale;
import java.util.Map;

import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;

public abstract class NamedRuntimeObject
    implements IRuntimeObject
{
    public String name;
    public ScriptStack scope;
    public Map typeInfos;
    public ScriptEnvironment context;

    public NamedRuntimeObject(String s, IRuntimeObject irtobj, ScriptEnvironment runtime)
    {
        name = s;
        context = runtime;
        if(runtime != null)
            scope = runtime.getStack();
    }

    @Override
    public MethodSignature GetTypeInfo(String s)
    {
        if(typeInfos == null)
            return null;
        // Locale.US keeps the lower-casing the same whatever the default locale is.
        s = s.toLowerCase(Locale.US);
        if(!typeInfos.containsKey(s))
            return null;
        else
            return (MethodSignature)typeInfos.get(s);
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ScriptStack getScope()
    {
        return scope;
    }
}
