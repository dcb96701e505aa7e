/*
 * Four speed levels, each tied to a long constant that doubles from one level to the next.
 */
package app.error;

public enum Speed {
    VERY_SLOW ( 0x10000L ),
    SLOW ( 0x20000L ),
    FAST ( 0x40000L ),
    VERY_FAST ( 0x80000L );

    public final long value;

    Speed ( long value ) {
        this.value = value;
    }

    public static Speed[] all ( ) {
        return new Speed[]{VERY_SLOW, SLOW, FAST, VERY_FAST};
    }

    public long getValue ( ) {
        return value;
    }

}
