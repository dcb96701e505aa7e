/*
 * Wraps a W3C DOM TypeInfo so script code can reach it. Each TypeInfo method, plus toString, is
 * marked ScriptAllowed and answers by forwarding the call unchanged to the wrapped object kept in
 * the public delegate field.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.TypeInfo;

@ScriptAllowed
public final class XOneDOMTypeInfo implements org.w3c.dom.TypeInfo {
    /**
     * Wrapped instance that every call is forwarded to; it is set once in the constructor and
     * never reassigned.
     */
    public final TypeInfo delegate;

    public XOneDOMTypeInfo(final TypeInfo typeInfo) {
        this.delegate = typeInfo;
    }
    @ScriptAllowed
    @Override
    public String getTypeName() {
        return this.delegate.getTypeName();
    }
    @ScriptAllowed
    @Override
    public String getTypeNamespace() {
        return this.delegate.getTypeNamespace();
    }
    @ScriptAllowed
    @Override
    public boolean isDerivedFrom(final String typeNamespaceArg, final String typeNameArg, final int derivationMethod) {
        return this.delegate.isDerivedFrom(typeNamespaceArg, typeNameArg, derivationMethod);
    }
    @ScriptAllowed
    @Override
    public String toString() {
        return "DOMTypeInfo{" +
                "typeInfo=" + this.delegate +
                '}';
    }
}
