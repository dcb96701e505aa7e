/*
 * Declares a list of rows with a count, a total and a flag for further rows.
 */
package app.core;

import java.util.List;

public interface SearchResult {
    public int getCount();
    public int getTotal();
    public List getRows();
    public boolean hasMore();
}
