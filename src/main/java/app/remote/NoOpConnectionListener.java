/*
 * Declares no members of its own, so it adds nothing to j3.b_2.
 */
package app.remote;

public final class NoOpConnectionListener implements j3.b_2 {
}
