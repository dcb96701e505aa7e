package app.layout;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.page.PageSource;
import app.util.StringUtils;

/**
 * The layout of a collection: its properties and buttons arranged in groups and frames, as
 * the mapping places them through their "group" and "frame" attributes. A layout is built for a
 * visibility mask (the "visible" bits of a property: 1 edit form, 2 list, 4 contents; -1 takes
 * every property); getLayout and its aliases give a fresh layout for another mask, so the caller
 * may bind it to its own object or add and hide properties without touching the others.
 */
public class ViewLayout {
    public String bookmarkValue;
    public String cachedKey;
    private IXoneCollection collection;
    private int mask = -1;
    private String colorViewField;
    private final Set<String> subjects = new LinkedHashSet<>();
    private final Set<String> addedFields = new LinkedHashSet<>();
    private final Set<String> hiddenFields = new LinkedHashSet<>();
    private PageSource root;
    private IXoneObject dataObject;

    public ViewLayout() {
    }

    public ViewLayout(IXoneCollection collection, int mask) {
        load(collection, mask);
    }

    public void load(IXoneCollection collection, int mask) {
        this.collection = collection;
        this.mask = mask;
        invalidate();
    }

    public IXoneCollection getCollectionOwner() {
        return collection;
    }

    public int getMask() {
        return mask;
    }

    public void setColorViewField(String colorViewField) {
        this.colorViewField = colorViewField;
    }

    public String getColorViewField() {
        return colorViewField;
    }

    public void addSubject(String name) {
        subjects.add(name);
    }

    public List<String> getSubjects() {
        return new ArrayList<>(subjects);
    }

    /**
     * Adds a property to this layout even when its visibility leaves it out.
     */
    public void addField(String name) {
        hiddenFields.remove(name);
        addedFields.add(name);
        invalidate();
    }

    /**
     * Leaves a property out of this layout.
     */
    public void hideProperty(String name) {
        addedFields.remove(name);
        hiddenFields.add(name);
        invalidate();
    }

    /**
     * Drops the built tree; the next read builds it again from the collection.
     */
    public synchronized void invalidate() {
        root = null;
    }

    public void reset() {
        invalidate();
    }

    /**
     * Builds the tree now rather than on first use.
     */
    public void prepare() {
        getPageSource();
    }

    /**
     * The views write their values into the data object as they change, so there are no edits
     * held in the layout to collect.
     */
    public void collectChanges() {
    }

    public void setDataObject(IXoneObject dataObject) {
        this.dataObject = dataObject;
        if (root != null)
            root.bind(dataObject);
    }

    public void bindObject(IXoneObject dataObject) {
        setDataObject(dataObject);
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    // ---- the layouts for other masks ----

    /**
     * A new layout of the same collection for another visibility mask.
     */
    public ViewLayout getLayout(int mask) {
        ViewLayout result = new ViewLayout(collection, mask);
        result.colorViewField = colorViewField;
        result.bookmarkValue = bookmarkValue;
        result.cachedKey = cachedKey;
        result.subjects.addAll(subjects);
        return result;
    }

    public ViewLayout copyWithMask(int mask) {
        return getLayout(mask);
    }

    public ViewLayout getForDevice(int mask) {
        return getLayout(mask);
    }

    public ViewLayout forLevel(int mask) {
        return getLayout(mask);
    }

    public ViewLayout forIndex(int mask) {
        return getLayout(mask);
    }

    public ViewLayout getGroup(int mask) {
        return getLayout(mask);
    }

    public ViewLayout getPage(int mask) {
        return getLayout(mask);
    }

    public ViewLayout getSubLayout(int mask) {
        return getLayout(mask);
    }

    public ViewLayout getVariant(int mask) {
        return getLayout(mask);
    }

    public ViewLayout getView(int mask) {
        return getLayout(mask);
    }

    public ViewLayout getChildLayout(int mask) {
        return getLayout(mask);
    }

    // ---- the tree ----

    public synchronized PageSource getPageSource() {
        if (root == null) {
            root = build();
            if (dataObject != null)
                root.bind(dataObject);
        }
        return root;
    }

    public PageSource getRoot() {
        return getPageSource();
    }

    public PageSource getSource() {
        return getPageSource();
    }

    public PageSource getLayout() {
        return getPageSource();
    }

    public PageSource getLayouts() {
        return getPageSource();
    }

    public PageSource getContent() {
        return getPageSource();
    }

    public PageSource getPages() {
        return getPageSource();
    }

    public PageSource getFields() {
        return getPageSource();
    }

    public PageSource getProperties() {
        return getPageSource();
    }

    /**
     * The root holds one node per group (by group id, "1" when a property names none). A property
     * goes into its frame, and a frame into the frame its own "frame" attribute names. Group-level
     * frames marked floating are kept in the group's frames.
     */
    private PageSource build() {
        PageSource result = new PageSource(PageSource.KIND_ROOT, mask,
                new XonePropertyCollection(collection, XonePropertyCollection.TYPE_ROOT, "", "", 0, 0));
        if (collection == null)
            return result;

        Map<String, Map<String, PageSource>> framesByGroup = new HashMap<>();
        int count = collection.getPropertyCount();
        for (int i = 0; i < count; i++) {
            String name = collection.PropertyName(i);
            if (TextUtils.isEmpty(name) || hiddenFields.contains(name))
                continue;

            if (!addedFields.contains(name) && (PageSource.visibilityBits(collection.PropVisibility(name)) & mask) == 0)
                continue;

            String groupId = collection.FieldPropertyValue(name, "group");
            if (TextUtils.isEmpty(groupId))
                groupId = "1";

            PageSource group = result.getChild(groupId);
            if (group == null) {
                String title = collection.GroupPropertyValue(groupId, "name");
                group = new PageSource(PageSource.KIND_GROUP, mask,
                        new XonePropertyCollection(collection, XonePropertyCollection.TYPE_GROUP, groupId,
                                TextUtils.isEmpty(title) ? groupId : title, result.size() + 1, 1));
                result.add(groupId, group);
            }

            Map<String, PageSource> groupFrames = framesByGroup.get(groupId);
            if (groupFrames == null) {
                groupFrames = new HashMap<>();
                framesByGroup.put(groupId, groupFrames);
            }

            PageSource parent = group;
            String frameName = collection.FieldPropertyValue(name, "frame");
            if (!TextUtils.isEmpty(frameName))
                parent = ensureFrame(group, groupFrames, frameName, new LinkedHashSet<String>());

            PageSource field = new PageSource(PageSource.KIND_FIELD, mask,
                    new XonePropertyCollection(collection, XonePropertyCollection.TYPE_PROP, name,
                            collection.PropertyTitle(name), i + 1, parent.size() + 1));
            parent.add(name, field);
        }
        return result;
    }

    private PageSource ensureFrame(PageSource group, Map<String, PageSource> groupFrames, String frameName, Set<String> visiting) {
        PageSource frame = groupFrames.get(frameName);
        if (frame != null)
            return frame;

        visiting.add(frameName);
        PageSource parent = group;
        String parentFrame = collection.NodePropertyValue(XonePropertyCollection.TYPE_FRAME, frameName, "frame");
        // A frame that names itself, or a loop of frames, stays at group level.
        if (!TextUtils.isEmpty(parentFrame) && !visiting.contains(parentFrame))
            parent = ensureFrame(group, groupFrames, parentFrame, visiting);

        frame = new PageSource(PageSource.KIND_FRAME, mask,
                new XonePropertyCollection(collection, XonePropertyCollection.TYPE_FRAME, frameName, frameName,
                        parent.size() + 1, 1));
        groupFrames.put(frameName, frame);

        boolean floating = StringUtils.parseBoolean(
                collection.NodePropertyValue(XonePropertyCollection.TYPE_FRAME, frameName, "floating"), false);
        if (parent == group && floating)
            group.addFrame(frameName, frame);
        else
            parent.add(frameName, frame);

        return frame;
    }

    // ---- lookups in a tree ----

    /**
     * Depth-first search for a node by name, the given node and floating frames included.
     */
    public static PageSource findPage(PageSource layout, String name) {
        if (layout == null || name == null)
            return null;

        if (name.equals(layout.getName()))
            return layout;

        PageSource result = layout.findPage(name);
        if (result != null)
            return result;

        for (PageSource child : layout.getChildMap().values()) {
            result = findPage(child, name);
            if (result != null)
                return result;
        }
        return null;
    }

    public static PageSource findGroup(PageSource layout, String name) {
        return findPage(layout, name);
    }

    public static PageSource findLayout(PageSource layout, String name) {
        return findPage(layout, name);
    }

    /**
     * The node shown at one pager position. In a paged group each page frame has its own position
     * and the remaining children share one more; otherwise the whole layout is the only page.
     */
    public static PageSource getPage(PageSource layout, int position) {
        List<PageSource> pages = new ArrayList<>();
        List<String> shared = new ArrayList<>();
        for (String name : layout.getChildNames()) {
            PageSource child = layout.getChild(name);
            if (child.isPage())
                pages.add(child);
            else
                shared.add(name);
        }

        if (position < pages.size())
            return pages.get(position);

        if (pages.isEmpty() || shared.isEmpty())
            return layout;

        PageSource rest = new PageSource(layout.kind, layout.mask, layout.getDescriptor());
        rest.parent = layout;
        for (String name : shared)
            rest.children.put(name, layout.getChild(name));

        return rest;
    }

    public static PageSource getPage(PageSource layout) {
        return layout == null ? null : getPage(layout, 0);
    }

    /**
     * The first frame of a node, which then draws list rows and cells; a node that holds no frame
     * first gives the empty node, so callers keep the one they passed.
     */
    public static PageSource resolve(PageSource layout) {
        if (layout != null) {
            for (PageSource child : layout.values()) {
                if (child.isFrame())
                    return child;
            }
        }
        return PageSource.empty(layout == null ? null : layout.getDescriptor().collection);
    }

    public static PageSource resolveLayout(PageSource layout) {
        return resolve(layout);
    }

    public static PageSource resolveLinked(PageSource layout) {
        return resolve(layout);
    }

    public static PageSource getMainPage(PageSource layout) {
        return resolve(layout);
    }

    public static PageSource getTablePage(PageSource layout) {
        return resolve(layout);
    }

    public static PageSource fromPage(PageSource layout) {
        return resolve(layout);
    }

    public static PageSource pickLayout(PageSource layout) {
        return resolve(layout);
    }

    public static PageSource getLinkedProperty(PageSource layout) {
        return resolve(layout);
    }
}
