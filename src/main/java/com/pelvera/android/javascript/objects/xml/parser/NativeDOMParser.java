package com.pelvera.android.javascript.objects.xml.parser;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.core.AppContext;

/**
 * The script global "DOMParser": parseFromString turns XML text into a document that scripts walk
 * and change through the XOneDOM wrappers, and that XMLSerializer writes back.
 */
@ScriptAllowed
public final class NativeDOMParser extends BaseFunction {

    public NativeDOMParser(final AppContext applicationContext) {
        XOneJavascript.addFunctions(this);
    }

    /**
     * Calling DOMParser from script, with or without new, yields a fresh parser. Any arguments are
     * ignored.
     */
    @Override
    public Object call(final Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
        return new NativeDOMParser(null);
    }

    /**
     * The text is read as namespace-aware XML whatever the mime type says.
     */
    @ScriptAllowed
    @Keep
    public XOneDOMDocument parseFromString(final String source, final String mimeType) throws ParserConfigurationException, SAXException, IOException {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);

        return new XOneDOMDocument(factory.newDocumentBuilder().parse(new InputSource(new StringReader(source))));
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return "DOMParser";
    }
}
