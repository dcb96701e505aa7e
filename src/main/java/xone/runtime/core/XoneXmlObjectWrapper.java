package xone.runtime.core;

import app.script.ScriptDescriptor;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import app.util.ValueConverter;
import app.util.StringUtils;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import invocation.CallContext;

import app.core.StateConstants;
import app.core.ScriptDispatcher;
import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.ScriptEnvironment;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.xml.XmlElement;
import script.vbs.PropertyReference;

/**
 * Implementation of the XML object wrapper
 */
@ScriptAllowed
public final class XoneXmlObjectWrapper implements IRuntimeObject {

    /* Data members */
    /** Node object wrapped by this object */
    public final XmlNode node;
    /** Context object into which this object operates */
    public final ScriptEnvironment scope;
    /** Type information structure */
    public static final Map typeInfo = createTypeInfo();

    /**
     * Create a wrapper for the script, giving access to the internals of the given XML object
     * @param context The script context this object operates in
     * @param xmlObj XML object associated with the script object
     */
    public XoneXmlObjectWrapper (ScriptEnvironment context, XmlNode xmlObj) {
        // The node is not checked for null. getParent and toString handle a null node, while the
        // other methods dereference it.
        this.scope = context;
        this.node = xmlObj;
    }

    /**
     * Obtain the type information associated with a member of this object
     * @param member Member name
     * @return Structure describing the member, or null if it doesn't exist
     */
    @Override
    public MethodSignature GetTypeInfo(String member) {
        String liMember = member.toLowerCase();
        return (typeInfo.containsKey(liMember)) ? (MethodSignature) typeInfo.get(liMember) : null;
    }

    /**
     * Dispatch a property get/set to an instance property of this object
     * @param name The property to create a PropertyManager for
     * @param args Arguments from the script that reference this property, if any
     * @return A PropertyReference for this property
     * @see #GetTypeInfo
     */
    @Override
    public Object GetPropertyManager(String name, Object[] args) {
        ScriptDispatcher pm = new PropertyReference(name, this, this.scope);
        pm.dispatch (args);
        return pm;
    }

    /**
     * Invoke a property/method/function
     * @param name The property to invoke
     * @param callContext Context for this call
     * @param arguments Arguments to pass into the called property
     * @return The return value of the called property
     * @see #GetTypeInfo
     * @see #getName()
     */
    @Override
    public Object Invoke(String name, CallContext callContext, Object[] arguments) {
        // Names are matched case-insensitively. Unlike the node list wrapper, an unknown name here
        // throws IllegalArgumentException instead of returning null.
        switch (name.toLowerCase(Locale.US)) {
            case "appendchild":
                return appendChild (arguments);
            case "clone":
                return clone (arguments);
            case "getxml":
                return null;
            case "getparent":
                return getParent (arguments);
            case "selectnodes":
                return selectNodes (arguments);
            case "selectsinglenode":
                return selectSingleNode (arguments);
            case "setattribute":
                return setAttribute (arguments);
            case "getattribute":
                return getAttribute (arguments);
            case "insertbeforechild":
                return insertBeforeChild (arguments);
            case "insertafterchild":
                return insertAfterChild (arguments);
            case "removechild":
                return removeChild (arguments);
            default:
                throw new IllegalArgumentException(this.getName()  + ": Function/method/property " + name + " not implemented.");
        }
    }

    /**
     * Obtain the name of this object
     */
    @Override
    public String getName() {
        return "XmlNode";
    }

    /**
     * Obtain the default method, if not later invoked by any other name
     * @return The default method, relative to this object
     */
    @Override
    public String getDefaultMethod() {
        return "";
    }

    /**
     * Obtain the scope this object is connected to
     * @return The stack of the script context
     */
    @Override
    public ScriptStack getScope() {
        return this.scope.getStack();
    }

    /**
     * Obtain the node wrapped by this object
     * @return Node associated with this script object
     */
    public XmlNode getNode() {
        return this.node;
    }

    /**
     * Obtain a clone of this object
     * @param args Arguments to this function
     * @return A wrapper around a clone of this node
     */
    @ScriptAllowed
    public XoneXmlObjectWrapper clone(Object... args) {
        // Arguments are ignored. The clone is wrapped in the same script context as this object.
        return new XoneXmlObjectWrapper (this.scope, this.node.clone());
    }

    /**
     * Obtain the value of the named attribute of this node.
     * @param args Arguments to this function
     * @return The attribute value
     */
    @ScriptAllowed
    public String getAttribute (Object... args) {
        Utils.checkArgsPresent("GetAttribute", args);
        Utils.checkArgCount("GetAttribute", args, 1);
        String attrname = StringUtils.asString(args[0]);
        return this.node.getAttribute(attrname);
    }

    /**
     * Return the parent node of this object
     * @param args Arguments to this function
     * @return An XoneXmlObjectWrapper for the parent to this node
     */
    @ScriptAllowed
    public XoneXmlObjectWrapper getParent (Object... args) {
        // Returns null, not a wrapper around null, both when this wrapper holds no node and when
        // the node has no parent.
        XmlNode elt = this.node;
        if (elt == null) {
            return null;
        }
        elt = elt.getParentNode();
        if (elt == null) {
            return null;
        }
        return new XoneXmlObjectWrapper (this.scope, elt);
    }

    /**
     * Append a child node, same as insertBeforeChild
     * @param args Arguments to this function
     * @return The appended node, if applicable
     */
    @ScriptAllowed
    public Object appendChild (Object... args) {
        // Delegates to insertBeforeChild, so an optional second argument acts as the "before"
        // node, as the type info for AppendChild declares.
        return insertBeforeChild(args);
    }

    /**
     * Add a new node after an existing node. If an 'after node' isn't provided, insert the
     * new node into this object's children.
     * @param args Arguments, including an optional 'after node'
     * @return The node argument passed in
     */
    @ScriptAllowed
    public Object insertAfterChild (Object... args) {
        Utils.checkArgsPresent("InsertAfterChild", args);
        // Accepts the new node and an optional reference node.
        Utils.checkArgRange("InsertAfterChild", args, 1, 2);

        XmlNode newNode = null;
        Object newChild = args[0];
        // The new node may be a wrapper, which is unwrapped, or an XmlElement used directly.
        // Anything else raises a type mismatch naming argument position 1.
        if (newChild instanceof XoneXmlObjectWrapper) {
            newNode = ((XoneXmlObjectWrapper) newChild).getNode();
        } else if (newChild instanceof XmlElement) {
            newNode = (XmlElement) newChild;
        } else {
            throw new IllegalArgumentException (
                    "Runtime Error. Type mismatch for '" + "InsertAfterChild" + "' (1)");
        }

        XmlNode afterNode = null;
        if (args.length == 2) {
            Object oARef = args[1];
            if (oARef instanceof XoneXmlObjectWrapper) {
                afterNode = ((XoneXmlObjectWrapper) oARef).getNode();
            } else if (oARef instanceof XmlElement) {
                afterNode = (XmlElement) oARef;
            } else {
                throw new IllegalArgumentException (
                        "Runtime Error. Type mismatch for '" + "InsertAfterChild" + "' (2)");
            }
        }

        // Without a reference node, the new node goes after the last child; otherwise it goes
        // after afterNode. Either way the original argument is returned, not the unwrapped node.
        if (afterNode == null) {
            this.node.insertAfter(newNode, null);
        } else {
            this.node.insertAfter(newNode, afterNode);
        }
        return newChild;
    }

    /**
     * Add a new node before an existing node. If a 'before node' isn't provided, insert the
     * new node into this object's children.
     * @param args Arguments, including an optional 'before node'
     * @return The node argument passed in
     */
    @ScriptAllowed
    public Object insertBeforeChild (Object... args) {
        Utils.checkArgsPresent("InsertBeforeChild", args);
        // There is no upper bound on the count. The second argument is read only when exactly two
        // are given, so with three or more beforeNode stays null.
        if (args.length < 1) {
            throw new IllegalArgumentException(
                    "Runtime Error. Invalid number of arguments for '" + "InsertBeforeChild" + "'");
        }

        XmlNode newNode = null;
        Object newChild = args[0];
        if (newChild instanceof XoneXmlObjectWrapper) {
            newNode = ((XoneXmlObjectWrapper) newChild).getNode();
        } else if (newChild instanceof XmlElement) {
            newNode = (XmlElement) newChild;
        } else {
            throw new IllegalArgumentException (
                    "Runtime Error. Type mismatch for '" + "InsertBeforeChild" + "' (1)");
        }

        XmlNode beforeNode = null;
        if (args.length == 2) {
            Object oBRef = args[1];
            if (oBRef instanceof XoneXmlObjectWrapper) {
                beforeNode = ((XoneXmlObjectWrapper) oBRef).getNode();
            } else if (oBRef instanceof XmlElement) {
                beforeNode = (XmlElement) oBRef;
            } else {
                throw new IllegalArgumentException (
                        "Runtime Error. Type mismatch for '" + "InsertBeforeChild" + "' (2)");
            }
        }

        // With a reference node, the two nodes go to swapChildren. Without one, the new node
        // goes after the last child, as in insertAfterChild.
        if (beforeNode != null) {
            this.node.swapChildren(newNode, beforeNode);
        } else {
            this.node.swapChildren(newNode, null);
        }
        return newChild;
    }

    /**
     * Remove the given child node
     * @param args Arguments passed in: a node wrapper or an XML element
     * @return The result of the removal
     */
    @ScriptAllowed
    public Object removeChild (Object... args) {
        Utils.checkArgsPresent("RemoveChild", args);
        Utils.checkArgCount("RemoveChild", args, 1);

        // Accepts a wrapper, which is unwrapped, or an XmlElement. Anything else raises a type
        // mismatch for argument 1.
        XmlNode child = null;
        Object o = args[0];
        if (o instanceof XoneXmlObjectWrapper) {
            child = ((XoneXmlObjectWrapper) o).getNode();
        } else if (o instanceof XmlElement) {
            child = (XmlElement) o;
        } else {
            throw new IllegalArgumentException (
                    "Type mismatch for '" + "RemoveChild" + "' (1)");
        }

        return this.node.containsNode(child);
    }

    @ScriptAllowed
    public XoneXmlObjectWrapper setAttribute (Object... args) {
        Utils.checkArgsPresent("SetAttribute", args);
        Utils.checkArgCount("SetAttribute", args, 2);
        // Both values go through StringUtils.asString. Returning this lets script calls be
        // chained.
        String attrName = StringUtils.asString(args[0]);
        String attrValue = StringUtils.asString(args[1]);
        this.node.setAttribute(attrName, attrValue);
        return this;
    }

    @ScriptAllowed
    public XoneXmlNodeListWrapper selectNodes (Object... args) {
        Utils.checkArgsPresent("SelectNodes", args);
        // One argument selects child nodes by name, for example SelectNodes("item"). Three
        // arguments filter by tag and attribute value, for example SelectNodes("item", "id", "7").
        // Two arguments pass the range check but are rejected below.
        Utils.checkArgRange("SelectNodes", args, 1, 3);

        String nodeName = StringUtils.asString(args[0]);
        if (args.length == 1) {
            XmlNodeList nodeList = this.node.getChildNodesByName(nodeName);
            return new XoneXmlNodeListWrapper (this.scope, nodeList);
        }

        if (args.length < 3) {
            throw new IllegalArgumentException (
                    "SelectNodes" + "(): Incorrect parameter count");
        }
        String attrName = StringUtils.asString(args[1]);
        String attrValue = StringUtils.asString(args[2]);

        XmlNodeList nodeList = this.node.selectNodesByTag(nodeName, attrName, attrValue);
        return new XoneXmlNodeListWrapper (this.scope, nodeList);
    }

    @ScriptAllowed
    public XoneXmlObjectWrapper selectSingleNode (Object... args) {
        Utils.checkArgsPresent("SelectSingleNode", args);
        // Missing attribute and value arguments become null.
        Utils.checkArgRange("SelectSingleNode", args, 1, 4);

        String nodeName = StringUtils.asString(args[0]);
        String attrName = args.length > 1 ? StringUtils.asString(args[1]) : null;
        String attrValue = args.length > 2 ? StringUtils.asString(args[2]) : null;

        XmlNode elt = null;
        // A fourth argument, converted to boolean, matters only with an empty attrValue: then
        // createElement finds the first node whose attribute is present (true) or absent (false),
        // as selectNodes does. A null result is returned as null rather than wrapped.
        if (args.length > 3 && TextUtils.isEmpty(attrValue)) {
            boolean strict = ValueConverter.toBoolean(args[3]);
            elt = this.node.createElement(nodeName, attrName, strict);
        } else {
            elt = this.node.createChildNode(nodeName, attrName, attrValue);
        }
        return (elt == null) ? null : new XoneXmlObjectWrapper (this.scope, elt);
    }

    /**
     * For debugging : render the node name and its "name" attribute, as a string.
     * @return Node description ... or some alternate value indicating the node is empty
     */
    @Override
    public String toString() {
        // Describes the node name and its "name" attribute, with a fixed text for a missing node
        // or an empty attribute.
        if (this.node == null) {
            return "Empty XML object";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append ("XML object.\nNode name: ").append (this.node.getName());
            String propName = this.node.getAttribute("name");
            if (!TextUtils.isEmpty(propName)) {
                 sb.append ("\nProperty name: ").append (propName);
            } else {
                sb.append("\nEmpty property name.");
            }
            return sb.toString();
        }
    }

    /* Internal methods */
    private static Map createTypeInfo() {
        // Keys must be lower case to match GetTypeInfo, and parameter type codes are passed
        // through as given. Invoke also handles insertbeforechild, insertafterchild and
        // removechild, which have no entry here, so GetTypeInfo returns null for them.
        Map<String, ScriptDescriptor> mSigs = new Hashtable<>();
        ScriptDescriptor ms;

        ms = new ScriptDescriptor("AppendChild", StateConstants.firstState);
        ms.addParameter("child", 8, false);
        ms.addParameter("before", 8, true);
        mSigs.put("appendchild", ms);

        ms = new ScriptDescriptor("SelectSingleNode", StateConstants.firstState);
        ms.addParameter("node", 1, false);
        ms.addParameter("attribute", 1, true);
        ms.addParameter("value", 1, true);
        ms.addParameter("exist", 6, true);
        mSigs.put("selectsinglenode", ms);

        ms = new ScriptDescriptor("SelectNodes", StateConstants.firstState);
        ms.addParameter("node", 1, false);
        ms.addParameter("attribute", 1, true);
        ms.addParameter("value", 1, true);
        mSigs.put("selectnodes", ms);

        ms = new ScriptDescriptor("Clone", StateConstants.firstState);
        mSigs.put("clone", ms);

        ms = new ScriptDescriptor("SetAttribute", StateConstants.firstState);
        ms.addParameter("AttrName", 1, false);
        ms.addParameter("AttrValue", 1, true);
        mSigs.put ("setattribute", ms);

        ms = new ScriptDescriptor("GetAttribute", StateConstants.firstState);
        ms.addParameter("AttrName", 1, false);
        mSigs.put ("getattribute", ms);

        ms = new ScriptDescriptor("GetParent", StateConstants.firstState);
        mSigs.put("getparent", ms);

        ms = new ScriptDescriptor("GetXml", StateConstants.firstState);
        mSigs.put("getxml", ms);

        return mSigs;
    }
}
