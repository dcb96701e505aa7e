package app.core;

/**
 * notifyItemInsertedAtPosition and clearChildItems both take an index; getItemCount is the count
 * ListAdder relies on.
 */
public interface ItemList extends PropertySetter {
    int getItemCount();
    void notifyItemInsertedAtPosition(int index);
    void addChildItem(ScriptObject item, int after);
    void clear();
    void clearChildItems(int index);
    boolean isExpandable();
    void addItem(ScriptObject item);
    ScriptObject getItem(int index);
    void notifyDataSetChanged();
}
