/*
 * Offers two separate string checks, accepts and matches, each returning a boolean.
 */
package app.core;

public interface StringFilter {

    boolean accepts(String value);

    boolean matches(String value);
}
