package app.util;

public abstract class OperatorUtils {
    public static final String[] operators = new String[]{"+", "-", "*", "/",
            "and",
            "or", "=", "<>", "><", ">=", "<=", ">", "<", "!="};

    /**
     * Given a string determine if it is one of the mathematical or logical operators.
     *
     * @param str A single token for testing.
     * @return true if the String is operator, false otherwise.
     */
    public static boolean isOperator(final String str) {
        // Null or empty input gives false. Matching is case-insensitive, so "AND" and "Or" both
        // count.
        if (StringUtils.isEmpty(str)) return false;
        String testVal = str.toLowerCase();
        for (String op : operators) {
            if (op.equals(testVal)) return true;
        }
        return false;
    }


}
