package xone.runtime.events;

import com.pelvera.annotations.ScriptAllowed;

/** JSDoc
 * Argument of the onPushRegistered callback of registerPush: the push token of the device.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnPushRegistered {
	@ScriptAllowed
	public String pushToken;

	@Override
	@ScriptAllowed
	public String toString() {
		return "onPushRegistered event object.\nPush token: " + pushToken;
	}
}
