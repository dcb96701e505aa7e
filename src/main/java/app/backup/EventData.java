/*
 * Holds an event's name and its untyped parameter map; the constructor stores the map reference as
 * given, and getParams returns that same reference.
 */
package app.backup;

import java.util.Map;

public final class EventData
{
    public final String name;
    public final Map params;
    
    public EventData(final String name, final Map params) {
        this.name = name;
        this.params = params;
    }
    
    public Map getParams() {
        return this.params;
    }
    
    public String getName() {
        return this.name;
    }
}
