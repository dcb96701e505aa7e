/*
 * Lets scripts load, query, edit and write INI data through one IniFile held in iniDocument. A
 * document must first be loaded with parseFromString or parseFromFile. Every reader, setter,
 * serialize and save calls checkIfOpen first, so using them before a load throws
 * IllegalStateException. File names are resolved through Utils.resolvePath with the app's version
 * name and language. Setters and loaders return this so script calls can be chained, and calling
 * the object as a function creates a separate parser with its own document.
 */
package com.pelvera.android.script.runtimeobjects;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.util.IniFile;
import app.util.StringUtils;

import app.error.Throwables;

import app.script.ScriptDescriptor;

import invocation.CallContext;

import java.io.File;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import app.core.StateConstants;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.AppContext;

@Keep
@ScriptAllowed
@SuppressWarnings("unused")
public final class IniParser extends BaseFunction implements IRuntimeObject {
    private static final String TAG = "IniParser";
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

    /**
     * Null until the first successful parse; each later parse replaces it whole, so unsaved edits
     * to the previous document are dropped.
     */
    private IniFile iniDocument;

    /**
     * app is used to resolve file paths; appData is handed to instances made by call and cast for
     * getScope.
     */
    private final AppContext app;
    private final IXoneApp appData;

    public IniParser( final AppContext app, final IXoneApp appData ) {
        this.app = app;
        this.appData = appData;
        XOneJavascript.addFunctions(this);
    }

    /**
     * Shared guard that every document method runs first, so "not open" is reported before any
     * argument problem.
     */
    private void checkIfOpen( final String funcName ) {
        if( iniDocument == null ) {
            throw new IllegalStateException(funcName + "(): Not open yet");
        }
    }

    /**
     * Names are registered already lowercase, so the toLowerCase calls leave them as they are.
     */
    private static Map<String, MethodSignature> createTypeInfoData() {
        final Map<String, MethodSignature> map = new Hashtable<>();

        final ScriptDescriptor parseFromString = new ScriptDescriptor("parsefromstring", StateConstants.firstState);
        parseFromString.addParameter("inistring", 1, false);
        map.put(parseFromString.getName().toLowerCase(Locale.US), parseFromString);

        final ScriptDescriptor parseFromFile = new ScriptDescriptor("parsefromfile", StateConstants.firstState);
        parseFromFile.addParameter("inifile", 1, false);
        map.put(parseFromFile.getName().toLowerCase(Locale.US), parseFromFile);

        final ScriptDescriptor serialize = new ScriptDescriptor("serialize", StateConstants.firstState);
        map.put(serialize.getName().toLowerCase(Locale.US), serialize);

        final ScriptDescriptor save = new ScriptDescriptor("save", StateConstants.firstState);
        save.addParameter("inifile", 1, false);
        map.put(save.getName().toLowerCase(Locale.US), save);

        final ScriptDescriptor getValue = new ScriptDescriptor("getvalue", StateConstants.firstState);
        getValue.addParameter("key", 1, false);
        map.put(getValue.getName().toLowerCase(Locale.US), getValue);

        final ScriptDescriptor setValue = new ScriptDescriptor("setvalue", StateConstants.firstState);
        setValue.addParameter("key", 1, false);
        setValue.addParameter("value", 1, false);
        map.put(setValue.getName().toLowerCase(Locale.US), setValue);

        final ScriptDescriptor getValueBySection = new ScriptDescriptor("getvaluebysection", StateConstants.firstState);
        getValueBySection.addParameter("section", 1, false);
        getValueBySection.addParameter("key", 1, false);
        map.put(getValueBySection.getName().toLowerCase(Locale.US), getValueBySection);

        final ScriptDescriptor setValueBySection = new ScriptDescriptor("setvaluebysection", StateConstants.firstState);
        setValueBySection.addParameter("section", 1, false);
        setValueBySection.addParameter("key", 1, false);
        setValueBySection.addParameter("value", 1, false);
        map.put(setValueBySection.getName().toLowerCase(Locale.US), setValueBySection);
        return map;
    }

    private AppContext getApp() {
        return app;
    }

    @Override
    public MethodSignature GetTypeInfo( final String functionName ) {
        final String lowerName = functionName.toLowerCase(Locale.US);

        // Unknown names return null instead of throwing; Invoke is where an unknown name throws.
        if( mapTypeInfo.containsKey(lowerName) ) {
            return mapTypeInfo.get(lowerName);
        }

        return null;
    }

    @Override
    public Object Invoke( final String functionName, final CallContext callContext, final Object [] arguments ) {
        // Each case forwards the raw argument array; the target method checks the count itself.
        switch( functionName.toLowerCase(Locale.US) ) {
            case "parsefromstring":
                return parseFromString(arguments);
            case "parsefromfile":
                return parseFromFile(arguments);
            case "serialize":
                return serialize();
            case "save":
                return save(arguments);
            case "getvalue":
                return getValue(arguments);
            case "getvaluebysection":
                return getValueBySection(arguments);
            case "setvalue":
                return setValue(arguments);
            case "setvaluebysection":
                return setValueBySection(arguments);
            default:
                throw new IllegalArgumentException(getName() + ": Function/method/property " + functionName + " not implemented");
        }
    }

    @Override
    public Object call( final Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args ) {
        // Calling the object from script returns a new parser sharing app and appData but starting
        // with no document loaded.
        return new IniParser(app, appData);
    }

    @NonNull @Override
    public String getDefaultMethod() {
        return "";
    }

    @NonNull @Override
    public String getName() {
        return TAG;
    }

    @Override
    public ScriptStack getScope() {
        // appData must also be a ScriptEnvironment, or this cast throws ClassCastException.
        return ((ScriptEnvironment) appData).getStack();
    }

    @ScriptAllowed
    public String getValue( final Object ... args ) {
        checkIfOpen("GetValue");
        Utils.checkArgsPresent("GetValue", args);
        Utils.checkArgCount("GetValue", args, 1);
        final String key = StringUtils.asString(args[0]);

        // TextUtils.isEmpty is true for both null and "", so a missing key is rejected the same
        // way as an empty one.
        if( TextUtils.isEmpty(key) ) {
            throw new IllegalArgumentException("GetValue" + "(): Empty key paramenter");
        }

        // Reads by key alone through getString, the counterpart of setValue's putGlobal.
        return iniDocument.getString(key);
    }

    @ScriptAllowed
    public String getValueBySection( final Object ... args ) {
        checkIfOpen("GetValueBySection");
        Utils.checkArgsPresent("GetValueBySection", args);
        Utils.checkArgCount("GetValueBySection", args, 2);
        final String section = StringUtils.asString(args[0]);
        final String key = StringUtils.asString(args[1]);

        // Only the key is checked; the section is passed on as converted, an empty string
        // included.
        if( TextUtils.isEmpty(key) ) {
            throw new IllegalArgumentException("GetValueBySection" + "(): Empty key paramenter");
        }

        return iniDocument.getValue(section, key);
    }

    @ScriptAllowed
    public IniParser parseFromFile( final Object ... args ) {
        Utils.checkArgsPresent("ParseFromFile", args);
        Utils.checkArgCount("ParseFromFile", args, 1);
        final AppContext app = getApp();
        // A null argument stays null rather than becoming the text "null", and the resolved path
        // is then checked for emptiness.
        final String iniFileName = StringUtils.asStringOrDefault(args[0], null);
        final String iniFilePath = Utils.resolvePath(app.getVersionName(), app.getLanguage(), iniFileName, false, 1);

        if( TextUtils.isEmpty(iniFilePath) ) {
            throw new IllegalArgumentException("ParseFromFile" + "(): " + "Please specify INI file path");
        }

        final File file = new File(iniFilePath);

        // The path must exist and be a regular file, so a directory is rejected here as well.
        if( (!file.exists()) || (!file.isFile()) ) {
            throw new IllegalArgumentException("ParseFromFile" + "(): " + "INI file does not exist");
        }

        // Only reached after the path checks, so a failed parse attempt leaves any previously
        // loaded document in place.
        iniDocument = new IniFile(file);
        return this;
    }

    @ScriptAllowed
    public IniParser parseFromString( final Object ... args ) {
        Utils.checkArgsPresent("ParseFromString", args);
        Utils.checkArgCount("ParseFromString", args, 1);
        // Null and empty strings are both rejected before parsing.
        final String document = StringUtils.asStringOrDefault(args[0], null);

        if( TextUtils.isEmpty(document) ) {
            throw new IllegalArgumentException("ParseFromString" + "(): " + "Empty INI string");
        }

        final StringReader stringReader = new StringReader(document);

        try {
            // The INI text is parsed directly from the string by the IniFile constructor.
            iniDocument = new IniFile(document);
        } finally {
            Utils.closeQuietly(stringReader);
        }

        return this;
    }

    @ScriptAllowed
    public IniParser save( final Object ... args ) {
        checkIfOpen("Save");
        Utils.checkArgsPresent("Save", args);
        Utils.checkArgCount("Save", args, 1);
        final AppContext app = getApp();
        final String iniFileName = StringUtils.asStringOrDefault(args[0], null);
        final String iniFilePath = Utils.resolvePath(app.getVersionName(), app.getLanguage(), iniFileName, false, 1);

        if( TextUtils.isEmpty(iniFilePath) ) {
            throw new IllegalArgumentException("Save" + "(): " + "Please specify INI file path");
        }

        final File file = new File(iniFilePath);

        // An existing regular file is deleted first so saveTo writes a fresh file; if deletion
        // fails, an I/O error is thrown and the old file is left unchanged.
        if( file.exists() && file.isFile() && !file.delete() ) {
            throw Throwables.throwIo("Save" + "(): " + "Cannot overwrite existing file");
        }

        iniDocument.saveTo(file);
        return this;
    }

    @ScriptAllowed
    public String serialize() {
        checkIfOpen("Serialize");
        // Returns the current document, including edits not yet saved, as INI text.
        return iniDocument.serialize();
    }

    @ScriptAllowed
    public IniParser setValue( final Object ... args ) {
        checkIfOpen("SetValue");
        Utils.checkArgsPresent("SetValue", args);
        Utils.checkArgCount("SetValue", args, 2);
        final String key = StringUtils.asString(args[0]);
        final String value = StringUtils.asString(args[1]);

        if( TextUtils.isEmpty(key) ) {
            throw new IllegalArgumentException("SetValue" + "(): Empty key paramenter");
        }

        // Stores the pair outside any section; the value may be empty or null as converted.
        iniDocument.putGlobal(key, value);
        return this;
    }

    @ScriptAllowed
    public IniParser setValueBySection( final Object ... args ) {
        checkIfOpen("SetValueBySection");
        Utils.checkArgsPresent("SetValueBySection", args);
        Utils.checkArgCount("SetValueBySection", args, 3);
        final String section = StringUtils.asString(args[0]);
        final String key = StringUtils.asString(args[1]);
        final String value = StringUtils.asString(args[2]);

        if( TextUtils.isEmpty(key) ) {
            throw new IllegalArgumentException("SetValueBySection" + "(): Empty key paramenter");
        }

        // Writes into the named section; as in getValueBySection, only the key is checked for
        // emptiness.
        iniDocument.putValue(section, key, value);
        return this;
    }

    @NonNull @Override
    @ScriptAllowed
    public String toString() {
        // Returns only the name, not the content; serialize gives the INI text.
        return TAG;
    }

    @Override
    public Object GetPropertyManager( final String s, final Object[] args ) {
        return null;
    }
}
