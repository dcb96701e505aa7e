package app.core;

/**
 * What AppContext.getBindings hands out. No code of the framework fills or reads one: the only
 * caller (the hotswap command of FrameworkPushService) drops the result, so the type declares no
 * members and the application keeps none (getBindings gives null).
 */
public interface BindingSet {
}
