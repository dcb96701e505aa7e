/*
 * Adapts a wrapped V0_2 instance to the MeasurementApi interface. Every interface method passes
 * its arguments unchanged to one method of that instance and returns that method's result as is,
 * with no checks, caching or state of its own.
 */
package analytics.bridge;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.V0_2;

import measurement.MeasurementApi;

import java.util.List;
import java.util.Map;

public final class MeasurementDelegate implements MeasurementApi {

    /**
     * Set once in the constructor and never reassigned; every method calls through it, so it must
     * be non-null before any call.
     */
    public final V0_2 delegate;

    public MeasurementDelegate(V0_2 v) {
        this.delegate = v;
    }

    @Override
    public final int getUserPropertyCount(String str) {
        return this.delegate.m(str);
    }

    @Override
    public final List getConditionalUserProperties(String str, String str2) {
        return this.delegate.x(str, str2);
    }

    @Override
    public final Map getUserProperties(String str, String str2, boolean z) {
        // The boolean is passed through unchanged, and the returned map is the wrapped object's
        // own result.
        return this.delegate.y(str, str2, z);
    }

    @Override
    public final String getAppInstanceId() {
        return this.delegate.u();
    }

    @Override
    public final void setConditionalUserProperty(Bundle bundle) {
        this.delegate.b(bundle);
    }

    @Override
    public final String getCurrentScreenName() {
        return this.delegate.t();
    }

    @Override
    public final void logEvent(String str, String str2, Bundle bundle) {
        this.delegate.G(str, str2, bundle);
    }

    @Override
    public final void clearConditionalUserProperty(String str) {
        this.delegate.C(str);
    }

    @Override
    public final String getGmpAppId() {
        return this.delegate.v();
    }

    @Override
    public final void setUserProperty(String str, String str2, Bundle bundle) {
        this.delegate.D(str, str2, bundle);
    }

    @Override
    public final void setSessionTimeoutDuration(String str) {
        this.delegate.E(str);
    }

    @Override
    public final String getCurrentScreenClass() {
        return this.delegate.w();
    }

    @Override
    public final long getTimestamp() {
        return this.delegate.n();
    }
}
