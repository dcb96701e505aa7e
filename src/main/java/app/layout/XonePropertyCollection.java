package app.layout;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;

import app.core.ChainProcessor;
import app.css.CssStyle;
import app.data.ExpressionEvaluator;

/**
 * The description of one node of a view layout: a group (by id), a frame or a property (by name).
 * Besides the cell data of CssStyle it reads the node's mapping attributes and keeps the parsed
 * visibility ("disablevisible") and edit ("disableedit") conditions, whose field references tell
 * which nodes depend on a field.
 */
public class XonePropertyCollection extends CssStyle {
    public static final String TYPE_ROOT = "root";
    public static final String TYPE_GROUP = "group";
    public static final String TYPE_FRAME = "frame";
    public static final String TYPE_PROP = "prop";

    public final String nodeType;
    public final IXoneCollection collection;
    private ChainProcessor firstChain;
    private ChainProcessor secondChain;
    private boolean chainsParsed;

    public XonePropertyCollection(IXoneCollection collection, String nodeType, String name, String title, int line, int position) {
        super(name, title, line, position);
        this.collection = collection;
        this.nodeType = nodeType;
    }

    public String getNodeType() {
        return nodeType;
    }

    /**
     * Groups are named by their id, so id and name are the same string.
     */
    public String getId() {
        return getName();
    }

    public String getPropName() {
        return getName();
    }

    public String getIdField() {
        return getName();
    }

    public String getValue() {
        return getName();
    }

    /**
     * Reads one mapping attribute of this node from its collection: group attributes by id, frame
     * attributes by name and property attributes by property name.
     */
    public String getAttribute(String attributeName) {
        if (collection == null || TextUtils.isEmpty(getName()))
            return null;

        switch (nodeType) {
            case TYPE_GROUP:
                return collection.GroupPropertyValue(getName(), attributeName);
            case TYPE_FRAME:
                return collection.NodePropertyValue(TYPE_FRAME, getName(), attributeName);
            case TYPE_PROP:
                return collection.FieldPropertyValue(getName(), attributeName);
            default:
                return null;
        }
    }

    /**
     * The parsed "disablevisible" condition, or null when the node has none.
     */
    public ChainProcessor getFirstChain() {
        parseChains();
        return firstChain;
    }

    /**
     * The parsed "disableedit" condition, or null when the node has none.
     */
    public ChainProcessor getSecondChain() {
        parseChains();
        return secondChain;
    }

    private synchronized void parseChains() {
        if (chainsParsed)
            return;

        firstChain = parseCondition(getAttribute("disablevisible"));
        secondChain = parseCondition(getAttribute("disableedit"));
        chainsParsed = true;
    }

    private ChainProcessor parseCondition(String condition) {
        if (TextUtils.isEmpty(condition) || collection == null)
            return null;

        ExpressionEvaluator evaluator = new ExpressionEvaluator(collection.getOwnerApp().getMessageHolder());
        if (evaluator.parse(condition) == -1)
            return null;

        return evaluator;
    }
}
