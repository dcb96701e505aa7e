/*
 * Lists the three execution modes; allModes returns a new array of them in declaration order.
 */
package app.config;

public enum ExecutionMode
{
    Manual,
    Auto,
    FullAuto,
    ;

    public static ExecutionMode[] allModes()
    {
        return new ExecutionMode[]{
                Manual,
                Auto,
                FullAuto,
        };
    }
}
