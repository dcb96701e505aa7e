/*
 * Pairs a fixed value with a mutable boolean flag, which starts false and can be set later by any
 * holder.
 */
package app.data;

public final class FlaggedValue {

    public final Object value;
    public boolean flag;

    public FlaggedValue(Object value) {
        this.value = value;
    }

    public boolean isFlag() {
        return flag;
    }

    public Object getValue() {
        return this.value;
    }

    public void setFlag(boolean value) {
        this.flag = value;
    }
}
