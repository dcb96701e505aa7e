/*
 * Lets an object release what it holds through a single dispose call.
 */
package app.core;

public interface Disposable {

  void dispose();
}
