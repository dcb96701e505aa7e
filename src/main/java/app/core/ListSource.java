/*
 * Exposes a raw List of items to whoever needs them.
 */
package app.core;

import java.util.List;

public interface ListSource {

  List getItems();
}
