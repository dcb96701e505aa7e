package app.page;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.layout.XonePropertyCollection;
import app.script.ExpressionEvaluator;
import app.util.StringUtils;

/**
 * One node of the layout tree of a form: the root, a group, a frame or a field (property or
 * button). Children keep the order of the mapping. Group-level frames marked floating are kept
 * apart in getFrames, because the group lays them over its pages instead of inside them.
 * <p>
 * Visibility and edit state are evaluated on demand against the data object bound to this node
 * or to the nearest bound ancestor, so a script that changes "visible", "disablevisible",
 * "locked" or "disableedit" is seen on the next refresh.
 */
public class PageSource {
    public static final int KIND_NONE = 0;
    public static final int KIND_ROOT = 1;
    public static final int KIND_GROUP = 2;
    public static final int KIND_FRAME = 3;
    public static final int KIND_FIELD = 4;

    public final int kind;
    public final int mask;
    @NonNull
    public final XonePropertyCollection descriptor;
    public final Map<String, PageSource> children = new LinkedHashMap<>();
    public final Map<String, PageSource> frames = new LinkedHashMap<>();
    public PageSource parent;
    private IXoneObject dataObject;
    private boolean scrollable;

    public PageSource(int kind, int mask, @NonNull XonePropertyCollection descriptor) {
        this.kind = kind;
        this.mask = mask;
        this.descriptor = descriptor;
    }

    /**
     * A node that stands for "nothing found". Its checks are all false, so callers fall back to the
     * node they started from.
     */
    public static PageSource empty(IXoneCollection collection) {
        return new PageSource(KIND_NONE, -1, new XonePropertyCollection(collection, "", "", "", 0, 0));
    }

    public void add(String name, PageSource child) {
        child.parent = this;
        children.put(name, child);
    }

    public void addFrame(String name, PageSource frame) {
        frame.parent = this;
        frames.put(name, frame);
    }

    // ---- the node description, reached under the many names the views use ----

    public XonePropertyCollection getDescriptor() {
        return descriptor;
    }

    public XonePropertyCollection getProperty() {
        return descriptor;
    }

    public XonePropertyCollection getStyle() {
        return descriptor;
    }

    public XonePropertyCollection getElement() {
        return descriptor;
    }

    public XonePropertyCollection getDefinition() {
        return descriptor;
    }

    public XonePropertyCollection getNode() {
        return descriptor;
    }

    public XonePropertyCollection getField() {
        return descriptor;
    }

    public XonePropertyCollection getFieldNode() {
        return descriptor;
    }

    public XonePropertyCollection getPropertyNode() {
        return descriptor;
    }

    public XonePropertyCollection getPropertyItem() {
        return descriptor;
    }

    public XonePropertyCollection getPropData() {
        return descriptor;
    }

    public XonePropertyCollection getPropertyData() {
        return descriptor;
    }

    public XonePropertyCollection getPropertyCollection() {
        return descriptor;
    }

    public XonePropertyCollection getProperties() {
        return descriptor;
    }

    public XonePropertyCollection getBinding() {
        return descriptor;
    }

    public XonePropertyCollection getOwner() {
        return descriptor;
    }

    public XonePropertyCollection getLayout() {
        return descriptor;
    }

    public XonePropertyCollection getCollection() {
        return descriptor;
    }

    public XonePropertyCollection getPageConfig() {
        return descriptor;
    }

    public XonePropertyCollection getRecordSource() {
        return descriptor;
    }

    public XonePropertyCollection getCurrentItem() {
        return descriptor;
    }

    public XonePropertyCollection getKey() {
        return descriptor;
    }

    public String getName() {
        return descriptor.getName();
    }

    // ---- children ----

    @Nullable
    public PageSource getChild(String name) {
        return name == null ? null : children.get(name);
    }

    @Nullable
    public PageSource getPage(String name) {
        return getChild(name);
    }

    @Nullable
    public PageSource getGroup(String name) {
        return getChild(name);
    }

    @Nullable
    public PageSource getField(String name) {
        return getChild(name);
    }

    @Nullable
    public PageSource getProperty(String name) {
        return getChild(name);
    }

    /**
     * Looks at the children first and then at the floating frames.
     */
    @Nullable
    public PageSource findPage(String name) {
        PageSource result = getChild(name);
        if (result == null && name != null)
            result = frames.get(name);

        return result;
    }

    @Nullable
    public PageSource findChild(String name) {
        // Searched below this page too: CameraActivity looks its field up from the root.
        PageSource result = findPage(name);
        final List<PageSource> below = new ArrayList<>(children.values());
        below.addAll(frames.values());
        for (int i = 0; result == null && i < below.size(); i++)
            result = below.get(i).findChild(name);
        return result;
    }

    @Nullable
    public PageSource findById(String id) {
        return findPage(id);
    }

    public List<String> getChildNames() {
        return new ArrayList<>(children.keySet());
    }

    public List<String> getKeys() {
        return getChildNames();
    }

    public List<String> getNames() {
        return getChildNames();
    }

    public List<String> getPageNames() {
        return getChildNames();
    }

    public List<String> getGroupNames() {
        return getChildNames();
    }

    public List<String> getPages() {
        return getChildNames();
    }

    /**
     * Names of the children that are not hidden for the bound data object.
     */
    public List<String> getVisibleNames() {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, PageSource> entry : children.entrySet()) {
            if (!entry.getValue().isHidden())
                result.add(entry.getKey());
        }
        return result;
    }

    public List<String> getVisibleFields() {
        return getVisibleNames();
    }

    public List<String> getVisibleProperties() {
        return getVisibleNames();
    }

    public Collection<PageSource> values() {
        return children.values();
    }

    public Map<String, PageSource> getFrames() {
        return frames;
    }

    /**
     * Children and floating frames together.
     */
    public Map<String, PageSource> getChildMap() {
        Map<String, PageSource> result = new LinkedHashMap<>(children);
        result.putAll(frames);
        return result;
    }

    public int size() {
        return children.size();
    }

    public boolean hasChildren() {
        return !children.isEmpty() || !frames.isEmpty();
    }

    // ---- kind ----

    public boolean isValid() {
        return kind != KIND_NONE;
    }

    public boolean isResolved() {
        return isValid();
    }

    public boolean isPreferred() {
        return isValid();
    }

    public boolean isFullSize() {
        return isValid();
    }

    public boolean hasContent() {
        return isValid() && (kind == KIND_FRAME || hasChildren());
    }

    public boolean hasContents() {
        return hasContent();
    }

    public boolean hasItems() {
        return hasContent();
    }

    public boolean isGroup() {
        return kind == KIND_GROUP;
    }

    public boolean isFrame() {
        return kind == KIND_FRAME;
    }

    /**
     * A frame that takes a pager page of its own (page="true").
     */
    public boolean isPage() {
        return kind == KIND_FRAME && StringUtils.parseBoolean(getAttribute("page"), false);
    }

    /**
     * A group whose page frames are shown one per pager page (paged="true").
     */
    public boolean isPaged() {
        return kind == KIND_GROUP && StringUtils.parseBoolean(getAttribute("paged"), false);
    }

    /**
     * newline="false": the next node stays on the same row.
     */
    public boolean isInline() {
        return (kind == KIND_FRAME || kind == KIND_FIELD) && !StringUtils.parseBoolean(getAttribute("newline"), true);
    }

    /**
     * A frame drawn by the alternative frame page (version="v2").
     */
    public boolean isAlternativeFrame() {
        String version = getAttribute("version");
        return !TextUtils.isEmpty(version) && version.compareToIgnoreCase("v2") == 0;
    }

    public boolean isEmbedded() {
        return isAlternativeFrame();
    }

    public boolean isKeepContentWhenNotVisible() {
        return isAlternativeFrame();
    }

    public boolean getFrameType() {
        return isAlternativeFrame();
    }

    public boolean getFrameOwner() {
        return isAlternativeFrame();
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    // ---- data binding and evaluated state ----

    public void bind(IXoneObject dataObject) {
        this.dataObject = dataObject;
    }

    public void prepare(IXoneObject dataObject) {
        bind(dataObject);
    }

    public void setDataObject(IXoneObject dataObject) {
        bind(dataObject);
    }

    /**
     * The object bound to this node or to its nearest bound ancestor.
     */
    @Nullable
    public IXoneObject getDataObject() {
        for (PageSource node = this; node != null; node = node.parent) {
            if (node.dataObject != null)
                return node.dataObject;
        }
        return null;
    }

    /**
     * Reads an attribute of this node, from the bound object when there is one (so object-level
     * changes count) and otherwise from the collection.
     */
    public String getAttribute(String attributeName) {
        IXoneObject object = getDataObject();
        if (object == null || TextUtils.isEmpty(getName()))
            return descriptor.getAttribute(attributeName);

        switch (kind) {
            case KIND_FIELD:
                return object.FieldPropertyValue(getName(), attributeName);
            case KIND_FRAME:
                return object.NodePropertyValue(XonePropertyCollection.TYPE_FRAME, getName(), attributeName);
            default:
                return descriptor.getAttribute(attributeName);
        }
    }

    /**
     * A field whose "visible" bits leave out this layout's mask, or any node whose
     * "disablevisible" condition holds for the bound object.
     */
    public boolean isHidden() {
        if (kind == KIND_NONE || kind == KIND_ROOT)
            return false;

        if (kind == KIND_FIELD && mask != -1 && (visibilityBits(getAttribute("visible")) & mask) == 0)
            return true;

        return ExpressionEvaluator.evaluateCondition(getDataObject(), getAttribute("disablevisible"));
    }

    public boolean evaluateHidden() {
        return isHidden();
    }

    public boolean getLayoutMode() {
        return isHidden();
    }

    public boolean getLayoutData() {
        return isHidden();
    }

    public boolean isVisible() {
        return !isHidden();
    }

    public boolean isEnabled() {
        return !isHidden();
    }

    /**
     * locked="true", or a "disableedit" condition that holds for the bound object.
     */
    public boolean isLoaded() {
        if (kind == KIND_NONE || kind == KIND_ROOT)
            return false;

        if (StringUtils.parseBoolean(getAttribute("locked"), false))
            return true;

        return ExpressionEvaluator.evaluateCondition(getDataObject(), getAttribute("disableedit"));
    }

    public boolean isActive() {
        return isLoaded();
    }

    public boolean isDisabled() {
        return isLoaded();
    }

    public boolean evaluateLocked() {
        return isLoaded();
    }

    /**
     * "visible" holds a bit mask (1 edit form, 2 list, 4 contents); empty or "true" means
     * everywhere and "false" nowhere. Anything that is not a number counts as everywhere.
     */
    public static int visibilityBits(String visible) {
        if (TextUtils.isEmpty(visible) || visible.equals("true"))
            return -1;

        if (visible.equals("false"))
            return 0;

        try {
            return Integer.decode(visible.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return getName();
    }
}
