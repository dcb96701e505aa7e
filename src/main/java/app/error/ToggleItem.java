package app.error;

/**
 * Class holding a name and whether it is enabled or not.
 */
public final class ToggleItem {

    public final String name;
    public final boolean enabled;

    /**
     * Method to create a ToggleItem object.
     * A ToggleItem object contains a name and a boolean if it
     * is enabled or not.
     *
     * @param name item name.
     * @param enabled true if the item is enabled.
     */
    public ToggleItem( String name , boolean enabled ) {
        this.name = name;
        this.enabled = enabled;
    }

    /**
     * Method to get the name from a ToggleItem object.
     * @return returns the item name.
     */
    public String getName ( ) {
        return name;
    }

    /**
     * Method to know if the item is enabled or not.
     * @return returns true if the item is enabled or false if it is not enabled.
     */
    public boolean getEnabled ( ) {
        return enabled;
    }

}
