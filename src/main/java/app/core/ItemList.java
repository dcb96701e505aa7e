package app.core;

/**
 * removeAt and removeItem both take an index; getCount2 is the count ListAdder relies on.
 */
public interface ItemList extends PropertySetter {
    int getCount2();
    void removeAt(int index);
    void insertItem(ScriptObject item, int after);
    void clear();
    void removeItem(int index);
    boolean isEmpty2();
    void addItem(ScriptObject item);
    ScriptObject getItem(int index);
    void notifyDataSetChanged();
}
