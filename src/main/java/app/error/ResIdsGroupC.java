/*
 * Holds one public, non-final static int identifier value.
 */
package app.error;

public abstract class ResIdsGroupC
{

    public static int firstId = 0x7f090001;
}
