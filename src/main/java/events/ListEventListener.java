package events;

/**
 * Receives the edits made on the rows of a list by touch: a row dragged to another place, or a
 * row swiped away.
 */
public interface ListEventListener {
    boolean moveItem(int from, int to);

    void removeAt(int position);
}
