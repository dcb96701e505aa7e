package com.pelvera.android.script.runtimeobjects;

import com.pelvera.android.framework.xoneApp;

import com.pelvera.android.javascript.XOneJavascript;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runtime objects are reached as scripts reach them: by name, through the factory that the
 * Application (xoneApp) holds, with the bundled demo app's data created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RuntimeObjectTestBase {

    protected xoneApp app;
    protected Context cx;
    protected ScriptableObject scope;

    @Before
    public void setUpApp() {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        app.createAppData("demo");
        // the app's folder, against which scripts' relative paths resolve
        new File(app.getLanguage()).mkdirs();
        // the app has run its scripts: the engine's global scope, in which callbacks run, exists
        ((scripting.ScriptEngine) XOneJavascript.getEngine(app)).createContext(new HashMap<>());
        Context.exit();
        cx = Context.enter();
        scope = cx.initStandardObjects();
    }

    @After
    public void exitContext() {
        Context.exit();
    }

    @SuppressWarnings("unchecked")
    protected <T> T create(String name) {
        return (T) app.createObject(name);
    }

    /** A script object literal { k1: v1, k2: v2, ... }. */
    protected NativeObject obj(Object... keysAndValues) {
        NativeObject o = (NativeObject) cx.newObject(scope);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], o, keysAndValues[i + 1]);
        }
        return o;
    }

    protected File dir(String name) {
        File d = new File(app.getFilesDir(), name);
        d.mkdirs();
        return d;
    }

    /** A script callback that hands its first argument to the test. */
    protected static BaseFunction collect(final BlockingQueue<Object> into) {
        return new BaseFunction() {
            @Override
            public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                into.add(args.length > 0 && args[0] != null ? args[0] : "");
                return null;
            }
        };
    }
}
