package app.soap;

import soap.PropertyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP record: a named element whose properties are text values or nested records.
 */
public final class SoapEnvelopeInfo {

    public final String namespace;
    public final String name;
    public final List<PropertyInfo> infos = new ArrayList<>();
    public final List<Object> values = new ArrayList<>();

    public SoapEnvelopeInfo(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public void addValue(PropertyInfo info, Object value) {
        infos.add(info);
        values.add(value);
    }

    public void addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo(name, namespace);
        info.type = value == null ? Object.class : value.getClass();
        addValue(info, value);
    }

    public void addChild(String name, SoapEnvelopeInfo child) {
        addValue(new PropertyInfo(name, child.getNamespace()), child);
    }

    public int size() {
        return values.size();
    }

    public Object getValue(int index) {
        return values.get(index);
    }

    public void fillPropertyInfo(int index, PropertyInfo target) {
        PropertyInfo info = infos.get(index);
        target.name = info.name;
        target.namespace = info.namespace;
        target.type = info.type;
    }
}
