/*
 * Small helpers for arrays and lists that check their parameters and results for null. They copy
 * an array into a plain Object[], wrap one element in an immutable one-element list, and clear one
 * slot of an array in place.
 */
package app.collections;

import app.internal.Intrinsics;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ArrayOpsKt {
    public static final Object[] copyArray(Object[] matrix, boolean copyIfUnchanged) {
        Intrinsics.checkNotNullParameter(matrix, "<this>");
        // The same array comes back only when copyIfUnchanged is true and its runtime class is
        // exactly Object[]. A String[], for example, is always copied into a new Object[].
        if (!copyIfUnchanged || !Intrinsics.areEqual(matrix.getClass(), Object[].class)) {
            Object[] copyOf = Arrays.copyOf(matrix, matrix.length, Object[].class);
            Intrinsics.checkNotNullExpressionValue(copyOf, "copyOf(...)");
            return copyOf;
        }
        return matrix;
    }

    public static List listOf(Object element) {
        List singletonList = Collections.singletonList(element);
        Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(...)");
        return singletonList;
    }

    public static final Object[] nullifyAt(int i, Object[] array) {
        Intrinsics.checkNotNullParameter(array, "array");
        // Indices at or past the end are ignored, but a negative index still throws
        // ArrayIndexOutOfBoundsException.
        if (i < array.length) {
            array[i] = null;
        }
        return array;
    }
}
