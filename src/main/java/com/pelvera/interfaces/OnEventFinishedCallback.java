package com.pelvera.interfaces;

import androidx.annotation.Keep;

import java.util.List;

/**
 * It has one abstract method, so a lambda can implement it.
 */
@FunctionalInterface
@Keep
public interface OnEventFinishedCallback {

    /**
     * Contains the results of a scripted event
     *
     * @param result the values that returned each callback
     */
    @Keep
    void onEventFinished(List<Object> result);
}
