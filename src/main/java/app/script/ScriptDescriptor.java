/*
 * Describes a script by its name, type code and named parameters. Parameters are kept in a
 * Hashtable keyed by name and added as ScriptParameter entries through addParameter. isOptional
 * answers for each argument position, using the parameter count, whether any parameter has type 7,
 * and which parameters are selected.
 */
package app.script;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import app.core.MethodSignature;
import app.core.TypedItem;

public final class ScriptDescriptor implements MethodSignature {

    public final String name;
    public final Map parameters;
    public final int type;

    @SuppressWarnings("rawtypes")
    public ScriptDescriptor(String name, int type) {
        this.name = name;
        this.type = type;
        // Hashtable rejects null keys and values, and a repeated name replaces the earlier
        // parameter.
        this.parameters = new Hashtable();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Map getParameters() {
        return parameters;
    }

    @Override
    public int getParameterCount() {
        return parameters.size();
    }

    /**
     * Example with three parameters, two of them selected: index 3 is true because it equals the
     * size, and index 4 is true only if some parameter has type 7. The countdown 3, 2, 1 over the
     * selected ones makes indexes 2 and 1 true and index 0 false.
     */
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public boolean isOptional(int index) {
        TypedItem variableArguments = null;
        Collection values = parameters.values();

        // Look for a parameter of type 7
        for (Object parameterObject : values) {
            TypedItem parameter = (TypedItem) parameterObject;

            if (parameter.getType() == 7) {
                variableArguments = parameter;
                break;
            }
        }

        if (index > parameters.size()) {
            if (parameters.isEmpty())
                return false;

            return (variableArguments != null);
        }

        if (index == parameters.size())
            return true;

        int expectedParameterCount = parameters.size();

        for (Object parameterObject : values) {
            TypedItem parameter = (TypedItem) parameterObject;

            if (parameter.isSelected()) {
                expectedParameterCount--;

                if (expectedParameterCount == index)
                    return true;
            }
        }

        return false;
    }

    /**
     * The third argument becomes the parameter's required flag, which isOptional reads through
     * isSelected.
     */
    @SuppressWarnings("unchecked")
    public void addParameter(String name, int type, boolean async) {
        ScriptParameter parameterObject = new ScriptParameter(name, type, async);
        parameters.put(name, parameterObject);
    }

    // MethodSignature implementation
    @Override
    public int getType() {
        return type;
    }

}
