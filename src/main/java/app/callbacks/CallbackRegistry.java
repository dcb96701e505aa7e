/*
 * Registers a CallbackHolder for a callback class, either on its own or with an Executor.
 */
package app.callbacks;

import app.menu.CallbackHolder;

import java.util.concurrent.Executor;

public interface CallbackRegistry {

    void registerCallback(Class callbackClass, CallbackHolder callbackHolder);

    void registerCallbackWithExecutor(Class callbackClass, Executor executor, CallbackHolder callbackHolder);
}
