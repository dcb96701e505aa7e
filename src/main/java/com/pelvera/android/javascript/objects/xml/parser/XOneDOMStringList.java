/*
 * Wraps a DOMStringList for script code and passes contains, getLength and item straight to it,
 * with the result unchanged.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DOMStringList;

@ScriptAllowed
public final class XOneDOMStringList implements DOMStringList {
    /**
     * Set once and never null-checked, so contains, getLength and item throw NullPointerException
     * if the list was null.
     */
    public final DOMStringList stringList;
    public XOneDOMStringList(DOMStringList stringList) {
        this.stringList = stringList;
    }
    @Override
    @ScriptAllowed
    public boolean contains(String str) {
        return stringList.contains(str);
    }

    @Override
    @ScriptAllowed
    public int getLength() {
        return stringList.getLength();
    }

    @Override
    @ScriptAllowed
    public String item(int index) {
        // Per DOM, an index outside 0 to getLength()-1 gives null, which is passed through.
        return stringList.item(index);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "DOMStringList{" +
                "domStringList=" + stringList +
                '}';
    }
}
