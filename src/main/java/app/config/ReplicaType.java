/*
 * Two replica directions, each with a fixed integer code: In is 0 and Out is 1.
 */
package app.config;

public enum ReplicaType
{
    In(0),
    Out(1),
    ;

    public final int code;

    ReplicaType(final int pCode)
    {
        this.code = pCode;
    }

    public static ReplicaType[] allTypes()
    {
        return new ReplicaType[]{
                In,
                Out
        };
    }

    /**
     * Does a linear search over all values. Any other code, such as 2, throws
     * IllegalArgumentException rather than returning null.
     */
    public static ReplicaType fromCode(final int pCode)
    {
        for (final ReplicaType rt : ReplicaType.values())
        {
            if (rt.getCode() == pCode)
                return rt;
        }

        throw new IllegalArgumentException("Invalid replica type " + pCode);
    }

    public int getCode()
    {
        return this.code;
    }
}
