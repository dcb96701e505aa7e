package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DOMConfiguration;

/**
 * Script-facing wrapper over the DOMConfiguration of a document. The parameters live in the
 * wrapped configuration.
 */
@ScriptAllowed
public final class XOneDOMConfiguration implements DOMConfiguration {
    public final DOMConfiguration configuration;

    public XOneDOMConfiguration(DOMConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    @ScriptAllowed
    public void setParameter(String name, Object value) {
        configuration.setParameter(name, value);
    }

    @Override
    @ScriptAllowed
    public Object getParameter(String name) {
        return configuration.getParameter(name);
    }

    @Override
    @ScriptAllowed
    public boolean canSetParameter(String name, Object value) {
        return configuration.canSetParameter(name, value);
    }

    @Override
    @ScriptAllowed
    public XOneDOMStringList getParameterNames() {
        return new XOneDOMStringList(configuration.getParameterNames());
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "DOMConfiguration{" +
                "configuration=" + configuration +
                '}';
    }
}
