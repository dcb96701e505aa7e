package items;

import results.ResultPair;

/**
 * An element that carries one ResultPair.
 */
public interface ResultItem {

    ResultPair getResult();
}
