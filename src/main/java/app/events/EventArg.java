package app.events;

import org.mozilla.javascript.Wrapper;

/**
 * A named argument handed to an event script, usually "e" with the event object. VBScript sees it
 * as a parameter of that name; JavaScript gets the wrapped value.
 */
public class EventArg implements Wrapper {
	private final String name;
	private final Object value;

	public EventArg(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public Object unwrap() {
		return value;
	}
}
