/*
 * Exposes an array as a fixed-size List backed by that array.
 */
package app.collections;

import java.util.Arrays;
import java.util.List;

public abstract class ArrayViewsKt {
    public static List asList(Object[] array) {
        return Arrays.asList(array);
    }
}
