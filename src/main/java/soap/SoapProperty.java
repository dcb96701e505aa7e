package soap;

/**
 * A leaf value of a SOAP response: its text and the property it was read from.
 */
public final class SoapProperty {

    public PropertyInfo info;
    public final String value;

    public SoapProperty(PropertyInfo info, String value) {
        this.info = info;
        this.value = value;
    }

    public PropertyInfo getInfo() {
        return info;
    }

    /**
     * Takes the name, namespace and type of the property this value stands under.
     */
    public void applyInfo(PropertyInfo info) {
        this.info = info;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
