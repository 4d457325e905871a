/*
 * Two guards that throw NullPointerException on a null value, one worded for a parameter and one
 * for an expression; a non-null value returns with no effect.
 */
package runtime;

/**
 * Null checks that throw NullPointerException naming the value.
 */
public final class NullChecks {

    public static void checkParameterNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkExpressionNotNull(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
