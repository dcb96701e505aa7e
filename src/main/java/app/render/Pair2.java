/*
 * Mutable pair of arbitrary objects with null-aware value equality.
 */
package app.render;

import java.util.Objects;

import androidx.core.util.Pair;

public final class Pair2 {
    public Object first;
    public Object second;

    /**
     * Two nulls compare equal; a null and a non-null do not.
     */
    public static boolean areEqual(final Object a, final Object b) {
        return Objects.equals(a, b);
    }

    public void set(final Object first, final Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof Pair2) {
            final Pair2 p = (Pair2) o;
            return areEqual(p.first, this.first) && areEqual(p.second, this.second);
        }
        return false;
    }


    @Override
    public int hashCode() {
        // XOR of the element hashes gives equal pairs equal hashes, though swapped pairs share a
        // hash and a pair of two equal elements hashes to 0.
        return (this.first == null ? 0 : this.first.hashCode()) ^ (this.second == null ? 0 : this.second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + this.first + " " + this.second + "}";
    }

}
