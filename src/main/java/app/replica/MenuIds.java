package app.replica;

/**
 * Holds the menu resource ID in a non-final static field, which can be reassigned.
 */
public abstract class MenuIds {

	public static int menuId = R.menu.main;
}
