/*
 * Service client for the telemetry API, built by TelemetryClientFactory with the options it keeps.
 * Its overrides supply the options bundle, the service descriptor and action strings, and the
 * binder wrapper.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import s3.m_2;

import u3.A_2;
import u3.g_2;
import u3.j_2;

public final class TelemetryServiceClient extends j_2
{
    public final A_2 options;
    
    public TelemetryServiceClient(final Context context, final Looper looper, final g_2 settings, final A_2 options, final s3.e_2 callbacks, final m_2 failedListener) {
        super(context, looper, 270, settings, callbacks, failedListener);
        this.options = options;
    }
    
    @Override
    public final Bundle z() {
        return this.options.b();
    }
    
    @Override
    public final String D() {
        // The same descriptor string is queried in r to recognise a binder from the same process.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }
    
    @Override
    public final String E() {
        return "com.google.android.gms.common.telemetry.service.START";
    }
    
    @Override
    public final boolean H() {
        return true;
    }
    
    @Override
    public final int i() {
        return 203400000;
    }
    
    @Override
    public final IInterface r(final IBinder binder) {
        // A null binder yields null. A local interface that is already a TelemetryServiceProxy is
        // reused, and any other binder is wrapped in a new proxy, which TelemetryRequestCallback
        // later casts to.
        if (binder == null) {
            return null;
        }
        final IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (queryLocalInterface instanceof TelemetryServiceProxy) {
            return queryLocalInterface;
        }
        return new TelemetryServiceProxy(binder);
    }
    
    @Override
    public final q3.d_2[] u() {
        return N3.d_2.b;
    }
}
