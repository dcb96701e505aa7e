/*
 * Walks a page source tree once, in the constructor, and sorts each node into one of two lazily
 * created hashtables. Group nodes become frame styles in the field map. Every other node becomes a
 * style object in the container map, chosen by the collection's "type" property for that name.
 * Groups are entered recursively, so nested fields land in the same flat maps keyed only by name.
 * A repeated container name replaces the earlier entry, while a repeated group name keeps the
 * first.
 */
package app.list;

import app.page.PageSource;
import app.style.BaseStyle;
import app.style.FrameStyle;
import app.style.CheckBoxStyle;
import app.style.FieldStyle;
import app.style.ImageItem;
import app.style.LabelStyle;

import com.pelvera.interfaces.IXoneCollection;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public final class FieldRegistry {
    public Map containers;
    public Map fields;

    public FieldRegistry(IXoneCollection collection, PageSource source, int xModifiable, boolean isPaginationField) {
        buildFields(collection, source, xModifiable, isPaginationField);
    }

    /**
     * Expects a non-null type; "IMG" and "PH" are matched exactly and case-sensitively.
     */
    public static boolean isImageType(String fieldType) {
        return fieldType.equals("IMG") || fieldType.equals("PH");
    }

    public void addGroup(IXoneCollection collection, String groupName, int xModifiable) {
        if (this.fields == null) {
            this.fields = new Hashtable();
        }
        // When the name is already present, the lookup result is discarded, so the first
        // FrameStyle stored for a group is kept.
        if (this.fields.containsKey(groupName)) {
            this.fields.get(groupName);
        } else {
            FrameStyle groupStyle = new FrameStyle(collection, groupName, xModifiable);
            this.fields.put(groupName, groupStyle);
        }
    }

    public BaseStyle putContainer(String fieldName, BaseStyle container) {
        // A null container is not stored and does not create the map; otherwise the style
        // previously stored under that name, or null, is returned.
        if (container == null) {
            return null;
        }
        if (this.containers == null) {
            this.containers = new Hashtable();
        }
        return (BaseStyle) this.containers.put(fieldName, container);
    }

    /**
     * Creates the map on first use, so callers always get a non-null map that later calls keep
     * filling.
     */
    public final Map getFieldMap() {
        if (this.fields == null) {
            this.fields = new Hashtable();
        }
        return this.fields;
    }

    public final Map getContainerMap() {
        if (this.containers == null) {
            this.containers = new Hashtable();
        }
        return this.containers;
    }

    public final void buildFields(IXoneCollection collection, PageSource source, int xModifiable, boolean isPaginationField) {
        Iterator iterator = source.values().iterator();
        while (iterator.hasNext()) {
            PageSource child = (PageSource) iterator.next();
            String fieldName = child.getNode().getName();
            // The type is read for group nodes too, but only the non-group branches use it.
            String fieldType = collection.FieldPropertyValue(fieldName, "type");
            // The group test runs before any type test, so a group node is never stored as a
            // container, whatever its type.
            if (child.isGroup()) {
                addGroup(collection, fieldName, xModifiable);
                // The group is registered before its children are visited, so it is already in the
                // field map during the recursion.
                buildFields(collection, child, xModifiable, isPaginationField);
            } else if (isImageType(fieldType)) {
                putContainer(fieldName, new ImageItem(collection, fieldName, xModifiable));
            } else if (fieldType.startsWith("B")) {
                putContainer(fieldName, new LabelStyle(collection, fieldName, xModifiable));
            } else if (fieldType.equals("NC")) {
                putContainer(fieldName, new CheckBoxStyle(collection, fieldName, xModifiable, isPaginationField));
            } else {
                // Every unmatched type, including unknown ones, falls back to a plain FieldStyle.
                putContainer(fieldName, new FieldStyle(collection, fieldName, xModifiable, isPaginationField));
            }
        }
    }
}
