package soap;

/**
 * Name, namespace and type of one property of a SOAP record.
 */
public final class PropertyInfo {

    public String name;
    public String namespace;
    public Object type;

    public PropertyInfo() {
    }

    public PropertyInfo(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }
}
