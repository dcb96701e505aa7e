/*
 * Empty abstract base type in this package; it declares no members.
 */
package dnie;

public abstract class DnieBase {
}
