/*
 * Holds one static method whose body does nothing.
 */
package app.download;

public abstract class NoOp {

    public static void doNothing() {
        // NoOp
    }

}
