package results;

/**
 * Two optional integer results; null means "no value".
 */
public final class ResultPair {

    public final Integer first;
    public final Integer second;

    public ResultPair(Integer first, Integer second) {
        this.first = first;
        this.second = second;
    }

    public Integer getFirst() {
        return first;
    }

    public Integer getSecond() {
        return second;
    }
}
