/*
 * Exposes XML serialization to Rhino scripts as a callable function object. Invoking it from a
 * script returns a fresh instance, and that instance's serialize method writes the DOM held by an
 * XOneDOMDocument into an in-memory string through DomXmlWriter.
 */
package com.pelvera.android.javascript.objects.xml.serializer;

import app.xml.DomXmlWriter;
import app.xml.XmlWriter;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.objects.xml.parser.XOneDOMDocument;
import com.pelvera.annotations.ScriptAllowed;

import java.io.IOException;
import java.io.StringWriter;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import app.core.AppContext;

@ScriptAllowed
public final class NativeXMLSerializer extends BaseFunction {

    public NativeXMLSerializer(final AppContext applicationContext) {
        XOneJavascript.addFunctions(this);
    }

    @Override
    public Object call(final Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
        // Each script call yields a new serializer built with a null context, rather than
        // returning this instance.
        return new NativeXMLSerializer(null);
    }

    @ScriptAllowed
    @Keep
    public String serialize(final XOneDOMDocument document) throws IOException {
        final XmlWriter xmlWriter = new DomXmlWriter();

        final StringWriter stringWriter = new StringWriter();
        // The output must be attached before write, because write sends its text to this
        // StringWriter, whose buffer becomes the return value.
        xmlWriter.setOutput(stringWriter);
        xmlWriter.write(document.getDocument());

        return stringWriter.toString();
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return "XMLSerializer";
    }
}
