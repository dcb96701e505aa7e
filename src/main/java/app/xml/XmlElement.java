/*
 * Holds one element of the parsed tree: its name, attributes, text, ordered children and several
 * lookup maps. Each child is added through addAttribute, which appends it to children and files
 * named children in nameIndex under a key from buildKey. Depending on the child's name and whether
 * it is named, addAttribute also walks up to the nearest coll ancestor and registers the child
 * there with addNode. The select and lookup methods consult a coll's propNodes or contentNodes
 * maps first and otherwise scan children in order. Parceling writes the fields in a fixed order
 * that the Parcel constructor reads back, after which a coll rebuilds its maps.
 */
package app.xml;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.StringUtils;

import app.core.NodeProvider;
import app.core.XmlNode;

import app.error.Reflect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class XmlElement implements XmlNode, Serializable, Parcelable {
    /**
     * Every copied descendant made by the copy constructor shares this provider; the Parcel
     * constructor leaves it null.
     */
    public NodeProvider document;
    public XmlAttributes attributes;
    /**
     * propagateToCollection climbs through this field toward a coll ancestor. The Parcel
     * constructor sets it on each restored child through removeChild.
     */
    public XmlNode parent;
    public String name;
    /**
     * Child nodes in document order; the maps below hold some of the same nodes under keys.
     */
    public List children;
    /**
     * Filled by addNode, which propagateToCollection calls on the nearest coll ancestor, with prop
     * nodes of that coll's subtree keyed by buildKey in insertion order. It stays null until the
     * first prop arrives.
     */
    public Map propNodes;
    /**
     * Uses the same scheme as propNodes, with contents and frame nodes sharing this one map.
     */
    public Map contentNodes;
    /**
     * Holds every other node name, keyed by the bare name, so a later node with the same name
     * replaces the earlier one.
     */
    public Map namedNodes;
    /**
     * Holds direct children that carry a non-empty attribute pair, keyed by buildKey. Insertion
     * order matters because writeToParcel saves the keys in this order and the Parcel constructor
     * matches them against children in the same order.
     */
    public final Map nameIndex;
    public String text;
    /**
     * Built once by getChildNodes and then reused; later changes to children do not reach it.
     */
    public XmlNodeList childNodesCache;
    /**
     * Returned by getChildren and parcelled as a list of strings.
     */
    public List extraValues;

    /**
     * The parent registers this element through addAttribute with no attribute pair. It therefore
     * lands in the parent's children and, when the parent is a coll or group, in the nearest
     * coll's maps, but never in the parent's nameIndex.
     */
    public XmlElement(NodeProvider nodeProvider, XmlNode parent, String name) {
        document = nodeProvider;
        children = new ArrayList<>();
        nameIndex = new LinkedHashMap();
        if (parent != null) {
            parent.addAttribute(this, name, null, null);
        }
        this.name = name;
        this.parent = parent;
    }

    /**
     * Registers with the parent under attrName and attrValue, so a non-empty pair also files this
     * element in the parent's nameIndex, e.g. a prop named color goes under ##prop##name##color##.
     */
    public XmlElement(NodeProvider nodeProvider, XmlNode parent, String name, String attrName, String attrValue, List extra) {
        document = nodeProvider;
        children = new ArrayList<>();
        nameIndex = new LinkedHashMap();
        this.name = name;
        this.parent = parent;
        if (parent != null) {
            parent.addAttribute(this, name, attrName, attrValue);
        }
        extraValues = extra;
    }

    /**
     * Deep-copies node and its subtree. Each child is copied recursively with this as its parent
     * and then added through addAttribute, which re-creates the indexes on the copy. The copy is
     * linked to parentNode only through its parent field and is not added to parentNode's
     * children.
     */
    public XmlElement(NodeProvider nodeProvider, XmlNode node, XmlNode parentNode) {
        document = nodeProvider;
        parent = parentNode;
        name = node.getName();
        nameIndex = new LinkedHashMap();
        List PointerToNode = node.getAllNodes();

        if (PointerToNode != null) {
            children = new ArrayList();

            for (int i = 0; i < PointerToNode.size(); ++i) {
                XmlNode childNode = (XmlNode) PointerToNode.get(i);
                // This constructor form only records this as the parent; the addAttribute call
                // below does the registering.
                XmlNode childCopy = new XmlElement(nodeProvider, childNode, this);
                String nodeName = childNode.getName();
                // Only these five names are re-added under their name attribute, the same kinds
                // indexNode files; every other child is added without a pair.
                if (childNode.hasAttribute("name") && ("coll".equals(nodeName) || "group".equals(nodeName) || "prop".equals(nodeName) || "frame".equals(nodeName) || "contents".equals(nodeName))) {
                    addAttribute(childCopy, nodeName, "name", childNode.getAttribute("name"));
                } else {
                    addAttribute(childCopy, nodeName, null, null);
                }
            }
        }

        // The source's attributes are cast to XmlAttributes, so the source must return that class
        // from getAttributes.
        attributes = new XmlAttributes((XmlAttributes) node.getAttributes());
        text = node.getText();
    }

    // Key used in the node indexes: ##nodeName##attrName##attrValue##
    public static String buildKey(String nodeName, String attrName, String attrValue) {
        // Nulls become the text null, e.g. buildKey("coll", null, null) is ##coll##null##null##.
        return "##" + nodeName + "##" + attrName + "##" + attrValue + "##";
    }

    /**
     * A null or empty map answers false without a lookup.
     */
    public final boolean hasKey(Map nodes, String key) {
        if (nodes == null)
            return false;
        else if (nodes.isEmpty())
            return false;

        return nodes.containsKey(key);
    }


    @Override
    public void swapChildren(XmlNode newNode, XmlNode refNode) {
        indexNode(newNode);
        int index = children.indexOf(refNode);
        if (index == -1) {
            children.add(newNode);
        } else {
            children.add(index, newNode);
        }
    }

    @Override
    public XmlAttributes getAttributes() {
        return attributes;
    }

    /**
     * Returns the first value in map order whose name equals nodeName and whose attrName attribute
     * equals attrValue. TextUtils.equals makes null match only null. The result is null when
     * nothing matches.
     */
    public final XmlNode findFirstByNameAndAttr(Map XmlNodes, String nodeName, String attrName, String attrValue) {
        XmlNode ret = null;
        Iterator iterator = XmlNodes.entrySet().iterator();
        Map.Entry entry;
        XmlNode xmlNode;
        do {
            if (!iterator.hasNext()) {
                return ret;
            }

            entry = (Map.Entry) iterator.next();
            xmlNode = (XmlNode) entry.getValue();
        } while (!TextUtils.equals(xmlNode.getName(), nodeName) || !TextUtils.equals(xmlNode.getAttribute(attrName), attrValue));
        ret = xmlNode;
        return ret;
    }

    /**
     * Applies the same test as findFirstByNameAndAttr but collects every match in map order.
     */
    public final XmlNodeList findByNameAndAttr(Map nodes, String nodeName, String attrName, String attrValue) {
        XmlNodeList list = new XmlNodeList();
        Iterator iterator = nodes.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            XmlNode node = (XmlNode) entry.getValue();
            if (node.getName().equals(nodeName) && TextUtils.equals(node.getAttribute(attrName), attrValue)) {
                list.appendNode(node);
            }
        }

        return list;
    }

    /**
     * Collects every value named nodeName in map order, with a null-tolerant name comparison.
     */
    public final XmlNodeList findByName(Map nodes, String nodeName) {
        XmlNodeList list = new XmlNodeList();
        Iterator iterator = nodes.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            XmlNode node = (XmlNode) entry.getValue();
            if (TextUtils.equals(node.getName(), nodeName)) {
                list.appendNode(node);
            }
        }

        return list;
    }

    /**
     * Keeps values named nodeName whose attrName attribute is non-empty when do_exist is true, or
     * absent or empty when it is false. The loop condition skips a value when the name differs or
     * when its emptiness equals do_exist, e.g. do_exist true and an empty attribute skips it.
     */
    public final XmlNodeList filterByNameAndAttr(Map nodes, String nodeName, String attrName, boolean do_exist) {
        XmlNodeList list = new XmlNodeList();
        Iterator iterator = nodes.entrySet().iterator();

        while (true) {
            Map.Entry entry;
            XmlNode node;
            do {
                if (!iterator.hasNext()) {
                    return list;
                }

                entry = (Map.Entry) iterator.next();
                node = (XmlNode) entry.getValue();
            } while (!node.getName().equals(nodeName) || (TextUtils.isEmpty(node.getAttribute(attrName)) ? do_exist : !do_exist));

            list.appendNode(node);
        }
    }

    /**
     * Returns the first value named nodeName whose attrName presence fits do_exist, by the same
     * rule as filterByNameAndAttr, or null when none does.
     */
    public final XmlNode findFirstMatching(Map XmlNodes, String nodeName, String attrName, boolean do_exist) {
        XmlNode ret = null;
        Iterator iterator = XmlNodes.entrySet().iterator();

        while (true) {
            Map.Entry entry;
            XmlNode xmlNode;
            String nodeAttr;
            do {
                do {
                    if (!iterator.hasNext()) {
                        return ret;
                    }

                    entry = (Map.Entry) iterator.next();
                    xmlNode = (XmlNode) entry.getValue();
                } while (!xmlNode.getName().equals(nodeName));

                nodeAttr = xmlNode.getAttribute(attrName);
            } while ((!do_exist || TextUtils.isEmpty(nodeAttr)) && (do_exist || !TextUtils.isEmpty(nodeAttr)));

            ret = xmlNode;
            return ret;
        }
    }

    /**
     * Walks up the parent chain starting at parentNode itself and hands node to the first coll it
     * meets through addNode. If a null parent is reached first, nothing is recorded.
     */
    public final void propagateToCollection(XmlNode parentNode, XmlNode node, String nodeName, String attrName, String attrValue) {
        if (parentNode != null) {
            if (parentNode.getName().equals("coll")) {
                parentNode.addNode(node, nodeName, attrName, attrValue);
            } else {
                parentNode = parentNode.getParentNode();
                if (parentNode != null) {
                    this.propagateToCollection(parentNode, node, nodeName, attrName, attrValue);
                }

            }
        }
    }

    /**
     * Used by swapChildren and insertAfter. A coll, group, prop, frame or contents node with a
     * non-empty name attribute is filed in nameIndex, and prop, frame and contents are also handed
     * to the nearest coll. Such a node with an empty name is only propagated, and only when this
     * element is a coll, or a group receiving something other than prop, frame or contents. Unlike
     * addAttribute, this method does not add node to children.
     */
    public void indexNode(XmlNode node) {
        String name = node.getName();
        if (node.hasAttribute("name")) {
            String attr = node.getAttribute("name");
            if ("coll".equals(name) || "group".equals(name) || "prop".equals(name) || "frame".equals(name) || "contents".equals(name)) {
                boolean isSpecial = name.equals("prop") || name.equals("frame") || name.equals("contents");
                if (TextUtils.isEmpty("name") || TextUtils.isEmpty(attr)) {
                    String MyName = this.getName();
                    if ("coll".equals(MyName) || ("group".equals(MyName) && !isSpecial)) {
                        propagateToCollection(this, node, name, "name", attr);
                    }
                    return;
                }
                nameIndex.put(buildKey(name, "name", attr), node);
                if (isSpecial) {
                    propagateToCollection(this, node, name, "name", attr);
                }
            }
        }
    }

    @Override
    public boolean hasAttribute(String name) {
        // Looks the name up with an empty namespace.
        return attributes.getIndex("", name) >= 0 ? true : false;
    }

    /**
     * Returns extraValues, not the child elements; getAllNodes returns those.
     */
    @Override
    public List getChildren() {
        return extraValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void insertAfter(XmlNode newNode, XmlNode refNode) {
        indexNode(newNode);
        int index = children.indexOf(refNode);
        if (index == -1) {
            children.add(newNode);
        } else {
            children.add(index + 1, newNode);
        }
    }

    /**
     * A non-empty cache answers first; otherwise the live children list decides. Any exception is
     * printed and reported as false.
     */
    public boolean hasChildNodes() {
        try {
            if (childNodesCache != null && childNodesCache.count() > 0) {
                return true;
            }
            return children != null && !children.isEmpty();
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public XmlNodeList selectNodes(String nodeName, String extraNode, String attrValue, boolean do_exist) {
        if (!TextUtils.isEmpty(attrValue)) {
            return selectNodesByTag(nodeName, extraNode, attrValue);
        }
        if (matchesType(propNodes, nodeName, "prop")) {
            return filterByNameAndAttr(propNodes, nodeName, extraNode, do_exist);
        }
        if (matchesType(contentNodes, nodeName, "contents", "frame")) {
            return filterByNameAndAttr(contentNodes, nodeName, extraNode, do_exist);
        }
        XmlNodeList list = new XmlNodeList();
        for (int i = 0; i < children.size(); ++i) {
            XmlNode node = (XmlNode) children.get(i);
            if (node.getName().equals(nodeName) && (TextUtils.isEmpty(node.getAttribute(extraNode)) ? !do_exist : do_exist)) {
                list.appendNode(node);
            }
        }
        return list;
    }

    @Override
    public void removeChild(XmlNode node) {
        this.parent = node;
    }

    @Override
    public boolean containsNode(XmlNode node) {
        try {
            int index = children.indexOf(node);
            if (index > -1) {
                children.remove(index);
                Iterator iterator = nameIndex.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry castEntry = (Map.Entry) iterator.next();
                    XmlNode xmlNode = (XmlNode) castEntry.getValue();
                    if (xmlNode.equals(node)) {
                        iterator.remove();
                    }
                }
                return true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void moveAfter(XmlNode source, XmlNode reference) {
        if (children != null){
            int index = children.indexOf(source);
            if (index >=0) {
                children.add(index, reference);
                children.remove(source);
            }
        }

        if (nameIndex != null){
            nameIndex.clear();
        }
    }

    @Override
    public XmlNodeList getChildNodesByName(String name) {
        if (matchesType(propNodes, name, "prop")) {
            return new XmlNodeList(this.propNodes.values());
        } else if (matchesType(contentNodes, name, "contents", "frame")) {
            return findByName(contentNodes, name);
        } else {
            XmlNodeList ret = new XmlNodeList();

            for (int i = 0; i < children.size(); ++i) {
                XmlNode node = (XmlNode) children.get(i);
                if (TextUtils.equals(node.getName(), name)) {
                    ret.appendNode(node);
                }
            }

            return ret;
        }
    }

    @Override
    public XmlNodeList getChildNodes() {
        if (childNodesCache != null) {
            return childNodesCache;
        } else {
            childNodesCache = new XmlNodeList();

            for (int i = 0; i < children.size(); ++i) {
                XmlNode node = (XmlNode) children.get(i);
                childNodesCache.appendNode(node);
            }

            return childNodesCache;
        }
    }

    @Override
    public boolean getBoolean(boolean _default) {
        return StringUtils.toBoolean(text, _default);
    }

    @Override
    public void addNode(XmlNode node, String nodeName, String attrName, String attrValue) {
        switch (nodeName) {
            case "contents": {
                if (contentNodes == null) {
                    contentNodes = new LinkedHashMap();
                }

                contentNodes.put(buildKey(nodeName, attrName, attrValue), node);
                return;
            }
            case "frame": {
                if (contentNodes == null) {
                    contentNodes = new LinkedHashMap();
                }

                contentNodes.put(buildKey(nodeName, attrName, attrValue), node);
                return;
            }
            case "prop": {
                if (propNodes == null) {
                    propNodes = new LinkedHashMap();
                }

                propNodes.put(buildKey(nodeName, attrName, attrValue), node);
                return;
            }
            default: {
                if (namedNodes == null) {
                    namedNodes = new LinkedHashMap();
                }

                namedNodes.put(nodeName, node);
            }
        }
    }

    /**
     * Looks the attribute up with an empty namespace and returns default_value when the lookup
     * gives null.
     */
    public String getAttributeValue(String name, String default_value) {
        String value = attributes.getValue("", name);
        return value == null ? default_value : value;
    }

    /**
     * True when nodes is non-empty and value is one of values. With several values
     * Arrays.binarySearch is used, so values must be passed in sorted order, as contents, frame
     * are. The single-value case compares directly.
     */
    public final boolean matchesType(Map nodes, String value, String... values) {
        if (nodes == null) {
            return false;
        } else if (nodes.isEmpty()) {
            return false;
        } else if (values.length == 1) {
            return value.equals(values[0]);
        } else {
            return values.length > 1 ? Arrays.binarySearch(values, value) >= 0 : false;
        }
    }

    @Override
    public XmlNode createElement(String name, String attrName, boolean do_exist) {
        XmlNode ret = null;
        if (matchesType(propNodes, name, "prop")) {
            ret = findFirstMatching(propNodes, name, attrName, do_exist);
        } else if (matchesType(contentNodes, name, "contents", "frame")) {
            ret = findFirstMatching(contentNodes, name, attrName, do_exist);
        } else {
            for (int i = 0; i < this.children.size(); ++i) {
                XmlNode node = ((XmlNode) this.children.get(i));
                if (node.getName().equals(name)) {
                    String attrValue = node.getAttribute(attrName);
                    if (do_exist && !TextUtils.isEmpty(attrValue) || !do_exist && TextUtils.isEmpty(attrValue)) {
                        ret = node;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    @Override
    public XmlNode clone() {
        return copyElement();
    }

    /**
     * The copy shares this element's document and has a null parent, so it is detached from the
     * tree.
     */
    public XmlElement copyElement() {
        return new XmlElement(this.getDocument(), this, (XmlNode) null);
    }

    @Override
    public String getAttribute(String name) {
        return getAttributeValue(name, null);
    }

    public NodeProvider getDocument() {
        return document;
    }

    @Override
    public List getAllNodes() {
        return children;
    }

    @Override
    public void setAttribute(String name, String value) {
        attributes.addAttribute(name, value);
    }

    public void setAttributes(XmlAttributes attributes) {
        this.attributes = attributes;
    }

    @Override
    public void addAttribute(XmlNode newChild, String nodeName, String attrName, String attrValue) {
        boolean isSpecial;
        isSpecial = nodeName.equals("prop") || nodeName.equals("frame") || nodeName.equals("contents");
        if (TextUtils.isEmpty(attrName) || TextUtils.isEmpty(attrValue)) {
            String myName = this.getName();
            if ("coll".equals(myName) || ("group".equals(myName) && !isSpecial)) {
                propagateToCollection(this, newChild, nodeName, attrName, attrValue);
            }
            children.add(newChild);
            return;
        }
        nameIndex.put(buildKey(nodeName, attrName, attrValue), newChild);
        if (isSpecial) {
            propagateToCollection(this, newChild, nodeName, attrName, attrValue);
        }
        children.add(newChild);
    }

    @Override
    public XmlNodeList selectNodesByTag(String nodeName, String attrName, String attrValue) {
        if (matchesType(propNodes, nodeName, "prop")) {
            return findByNameAndAttr(propNodes, nodeName, attrName, attrValue);
        } else if (matchesType(contentNodes, nodeName, "contents", "frame")) {
            return findByNameAndAttr(contentNodes, nodeName, attrName, attrValue);
        } else {
            XmlNodeList list = new XmlNodeList();
            for (int i = 0; i < children.size(); ++i) {
                XmlNode node = (XmlNode) children.get(i);
                if (node.getName().equals(nodeName) && TextUtils.equals(node.getAttribute(attrName), attrValue)) {
                    list.appendNode(node);
                }
            }
            return list;
        }

    }

    public String getName() {
        return name;
    }

    @Override
    public XmlNode getParentNode() {
        return parent;
    }

    public String getText() {
        return text;
    }

    @Override
    public XmlNode selectNode(String name) {
        XmlNode ret = null;

        if (matchesType(propNodes, name, "prop")) {
            ret = (XmlNode) propNodes.values().toArray()[0];
        } else if (matchesType(contentNodes, name, "contents", "frame")) {
            ret = (XmlNode) contentNodes.values().toArray()[0];
        } else {
            if (namedNodes != null && !namedNodes.isEmpty() && namedNodes.containsKey(name)) {
                ret = (XmlNode) namedNodes.get(name);
            } else {
                for (int i = 0; i < children.size(); ++i) {
                    XmlNode node = ((XmlNode) children.get(i));
                    if (TextUtils.equals(node.getName(), name)) {
                        ret = node;
                        break;
                    } else if ("group".equals(node.getName())) {
                        // A nested group is searched through its own selectNode, so its maps and
                        // named nodes apply as well.
                        ret = node.selectNode(name);
                        if (ret != null) {
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }

    @Override
    public XmlNode createChildNode(String nodeName, String attrName, String attrValue) {
        XmlNode ret;
        if (TextUtils.equals("name", attrName)) {
            // Named nodes are looked up directly in the indexes first
            String key = buildKey(nodeName, attrName, attrValue);
            if (matchesType(propNodes, nodeName, "prop") && hasKey(propNodes, key)) {
                return (XmlNode) propNodes.get(key);
            }
            if (matchesType(contentNodes, nodeName, "contents", "frame") && hasKey(contentNodes, key)) {
                return (XmlNode) contentNodes.get(key);
            }
            ret = (XmlNode) nameIndex.get(key);
        } else if (matchesType(propNodes, nodeName, "prop")) {
            ret = findFirstByNameAndAttr(propNodes, nodeName, attrName, attrValue);
        } else if (matchesType(contentNodes, nodeName, "contents", "frame")) {
            ret = findFirstByNameAndAttr(contentNodes, nodeName, attrName, attrValue);
        } else {
            ret = null;
        }

        if (ret != null) {
            return ret;
        }

        for (int i = 0; i < children.size(); ++i) {
            XmlNode node = (XmlNode) children.get(i);
            if (node.getName().equals(nodeName) && TextUtils.equals(node.getAttribute(attrName), attrValue)) {
                return node;
            }
        }

        return null;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(text);
        parcel.writeTypedList(children);
        parcel.writeStringArray((String[]) nameIndex.keySet().toArray(new String[0]));
        parcel.writeParcelable(attributes, i);
        if (extraValues != null) {
            List tmp = new ArrayList(extraValues);
            parcel.writeStringList(tmp);
        } else
            parcel.writeStringList(new ArrayList<String>());
    }

    public void setText(String text) {
        this.text = text;
    }


    public XmlElement(Parcel in) {
        // document, propNodes, contentNodes and namedNodes are not in the parcel; the last three
        // are rebuilt below only when this element is a coll.
        name = in.readString();
        text = in.readString();
        // readTypedList needs this CREATOR to build each child, and Reflect reads it from this
        // class's static field.
        Parcelable.Creator<XmlElement> creator = (Parcelable.Creator<XmlElement>) Reflect.readStaticField(Reflect.findField(XmlElement.class, "CREATOR"));
        children = new ArrayList();
        in.readTypedList(children, creator);
        nameIndex = new LinkedHashMap();
        String[] inReadArrayString = in.createStringArray();
        childNodesCache = null;
        int i = 0;

        // The index keys were written in child order; a key is consumed only by the child it matches
        for (Iterator iterator = children.iterator(); iterator.hasNext(); ) {
            XmlNode node = (XmlNode) iterator.next();
            // Sets the child's parent field to this, which propagateToCollection needs when the
            // coll maps are rebuilt.
            node.removeChild(this);
            if (inReadArrayString != null && i < inReadArrayString.length && !TextUtils.isEmpty(inReadArrayString[i])) {
                // A key splits into an empty first piece followed by name, attribute and value,
                // e.g. ##prop##name##color## gives ["", prop, name, color].
                String[] tmp = inReadArrayString[i].split("##");
                if (node.getName().equals(tmp[1]) && node.hasAttribute(tmp[2]) && node.getAttribute(tmp[2]).equals(tmp[3])) {
                    nameIndex.put(inReadArrayString[i], node);
                    i++;
                }
            }
        }

        attributes = in.readParcelable(XmlAttributes.class.getClassLoader());
        extraValues = in.createStringArrayList();
        // Only a coll starts the rebuild, and it walks its whole subtree, so nested elements
        // depend on their coll ancestor to restore their entries.
        if ("coll".equals(name)) {
            restoreCollectionIndex(this);
        }
    }

    // Registers the restored subtree of element with its nearest coll, as addAttribute did
    private static void restoreCollectionIndex(XmlElement element) {
        // Every child must be an XmlElement, as readTypedList with this class's CREATOR produces.
        // A child found in nameIndex by identity is propagated with the attribute taken from its
        // key, but only if it is a prop, frame or contents. A child not found is propagated with
        // nulls when element is a coll, or a group and the child is of another kind. The child's
        // own subtree is then processed.
        for (Object child : element.children) {
            XmlElement node = (XmlElement) child;
            String nodeName = node.getName();
            boolean isSpecial = "prop".equals(nodeName) || "frame".equals(nodeName) || "contents".equals(nodeName);
            String key = null;
            for (Object entry : element.nameIndex.entrySet()) {
                if (((Map.Entry) entry).getValue() == node) {
                    key = (String) ((Map.Entry) entry).getKey();
                }
            }
            if (key != null) {
                if (isSpecial) {
                    String[] tmp = key.split("##");
                    element.propagateToCollection(element, node, nodeName, tmp[2], tmp[3]);
                }
            } else if ("coll".equals(element.getName()) || ("group".equals(element.getName()) && !isSpecial)) {
                element.propagateToCollection(element, node, nodeName, null, null);
            }
            restoreCollectionIndex(node);
        }
    }

    /**
     * Parcel.readParcelable and readTypedList rebuild elements through the Parcel constructor.
     */
    public static final Creator<XmlElement> CREATOR = new Creator<XmlElement>() {
        @Override
        public XmlElement createFromParcel(Parcel parcel) {
            return new XmlElement(parcel);
        }

        @Override
        public XmlElement[] newArray(int i) {
            return new XmlElement[i];
        }
    };

}
