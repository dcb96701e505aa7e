/*
 * Holds one mutable static theme style resource id that other code can read or reassign.
 */
package app.nfc;

public abstract class ResourceIds
{
    public static int themeStyleRes = 2131624032;
}
