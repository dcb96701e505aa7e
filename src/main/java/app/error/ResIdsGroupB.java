package app.error;

public abstract class ResIdsGroupB
{

    /**
     * Must stay equal to the generated resource id it mirrors.
     */
    public static int firstId = 0x7f080184;
}
