/*
 * Holds one script parameter's name, type code and required flag, and exposes the flag as
 * isSelected.
 */
package app.script;

import app.core.TypedItem;

public final class ScriptParameter implements TypedItem {

    public final String name;
    public final int type;
    public final boolean required;

    public ScriptParameter(String name, int type, boolean required) {
        this.required = required;
        this.name = name;
        this.type = type;
    }

    @Override
    public boolean isSelected() {
        return required;
    }

    @Override
    public int getType() {
        return type;
    }

}
