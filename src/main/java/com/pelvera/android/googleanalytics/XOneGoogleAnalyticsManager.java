package com.pelvera.android.googleanalytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.core.EventTracker;

/**
 * Manager class for Google Firebase Analytics service.
 * This implements the {@link EventTracker} interface by using
 * {@link FirebaseAnalytics} as the backend implementation.
 *
 */
@Keep
public final class XOneGoogleAnalyticsManager implements EventTracker {

    private static EventTracker instance;
    private final Context context;

    private XOneGoogleAnalyticsManager(Context context) {
        // Keeping only the application context stops this singleton from holding on to an Activity
        // passed in by a caller.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns an instance of {@link XOneGoogleAnalyticsManager}.
     *
     * <p>It implements {@link EventTracker} interface, internally using {@link FirebaseAnalytics}
     * as backend implementation.</p>
     *
     * @param context the application context.
     *
     * @return an instance of {@link EventTracker}.
     */
    public static EventTracker getInstance(Context context) {
        // Created on the first call only; later calls return the same instance and ignore their
        // context argument.
        if (instance == null)
            instance = new XOneGoogleAnalyticsManager(context);

        return instance;
    }

    @Override
    public void logEvent(String eventName, Bundle params) {
        // FirebaseAnalytics is looked up on every call rather than cached in a field.
        FirebaseAnalytics
            .getInstance(context)
            .logEvent(eventName, params);
    }

    @Override
    public void setEnabled(boolean enabled) {
        FirebaseAnalytics
            .getInstance(context)
            .setAnalyticsCollectionEnabled(enabled);
    }
}
