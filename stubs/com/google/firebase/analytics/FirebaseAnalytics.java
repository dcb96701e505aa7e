// Stand-in for Firebase Analytics (its FirebaseAnalytics class ships in play-services-measurement-api,
// which no registry served here). Only the members the project calls. Events are kept in memory, in the
// order they were logged, while collection is enabled; nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> events = new ArrayList<>();
    private boolean enabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        if (enabled)
            events.add(new Pair<>(name, params));
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<Pair<String, Bundle>> getLoggedEvents() {
        return events;
    }
}
