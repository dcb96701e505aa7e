/*
 * Receives a ViewCreateRequest; ActivityHost2.getResultHandler returns this type.
 */
package app.core;

import app.task4.ViewCreateRequest;

public interface ResultCallback {
    void onResult(ViewCreateRequest request);
}
