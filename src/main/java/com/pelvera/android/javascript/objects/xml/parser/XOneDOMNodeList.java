package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Script-facing wrapper over a DOM NodeList. It extends BaseFunction and registers with
 * XOneJavascript so scripts can index it directly.
 */
@ScriptAllowed
public final class XOneDOMNodeList extends BaseFunction implements NodeList {
    public final NodeList nodeList;
    public XOneDOMNodeList(NodeList nodeList) {
        this.nodeList = nodeList;
        XOneJavascript.addFunctions(this);
    }

    /**
     * The number of nodes in the list. The range of valid child node indices is 0 to length-1 inclusive.
     */
    @Override
    @ScriptAllowed
    public int getLength() {
        return nodeList.getLength();
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "DOMNodeList{" +
                "nodeList=" + nodeList +
                '}';
    }

    /**
     * Indexed script access such as list[i]. Per DOM, an out-of-range index makes item return
     * null, which comes back as null rather than wrapped.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode get(int index, Scriptable start) {
        return item(index);
    }

    /**
     * Returns the indexth item in the collection.
     * @param index Index into the collection.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode item(int index) {
        Node node = nodeList.item(index);
        return node == null ? null : new XOneDOMNode(node);
    }
}
