package app.core;

// Adds an item to the list and returns the index it was placed at
public abstract class ListAdder {
	public static int appendItem(ItemList list, ScriptObject item) {
		list.addItem(item);
        // Relies on addItem appending at the end: adding to a list of 3 returns 3.
        return list.getItemCount() - 1;
	}
}
