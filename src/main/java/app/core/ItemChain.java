/*
 * Links item groups as a chain, each giving its count, its Vector of items and the next link.
 */
package app.core;

import java.util.Vector;

public interface ItemChain {

  int getCount();

  Vector getItems();

  ItemChain getNext();
}
