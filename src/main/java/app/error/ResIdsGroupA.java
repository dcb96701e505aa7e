/*
 * Holds two public, non-final static int identifier values.
 */
package app.error;

public abstract class ResIdsGroupA
{

    public static int firstId = 0x7f050002;
    public static int secondId = 0x7f050003;
}
