package app.progression;

public abstract class IntProgressionsKt {
    // Remainder that is never negative for a positive divisor
    public static final int mod(int value, int b) {
        int mod = value % b;
        return mod >= 0 ? mod : mod + b;
    }

    /**
     * (a - b) mod c, with both reduced first. For example, a=1, b=5, c=3 gives mod(1 - 2, 3) = 2.
     */
    public static final int differenceModulo(int a, int b, int c) {
        return mod(mod(a, c) - mod(b, c), c);
    }

    // Last element reached when stepping from start towards end
    public static final int progressionLastElement(int start, int end, int step) {
        if (step > 0) {
            // For example, start 0, end 10, step 3 gives 10 - 1 = 9.
            return start >= end ? end : end - differenceModulo(end, start, step);
        }
        if (step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
        }
        return start <= end ? end : end + differenceModulo(start, end, -step);
    }
}
