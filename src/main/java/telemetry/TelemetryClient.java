/*
 * Client for a telemetry API registered under the name ClientTelemetry.API. The method e wraps the
 * given data in a TelemetryRequestCallback and builds a request from it with fixed settings. It
 * then passes that request to the inherited j and returns j's result unchanged.
 */
package telemetry;

import android.content.Context;

import m4.l_2;

import s3.t;

import u3.A_2;
import u3.x_2;
import u3.z_2;

public final class TelemetryClient extends r3.e_2 implements z_2
{
    public static final r3.a_2.g_2 clientKey;
    
    public static final r3.a_2.a_3 clientFactory;
    
    public static final r3.a_2 telemetryApi;
    
    static {
        clientKey = new r3.a_2.g_2();
        final TelemetryClientFactory telemetryClientFactory = new TelemetryClientFactory();
        clientFactory = telemetryClientFactory;
        // The key and factory must be assigned first, because the API object receives them and
        // static initialisers run in order.
        telemetryApi = new r3.a_2("ClientTelemetry.API", TelemetryClient.clientFactory, TelemetryClient.clientKey);
    }
    
    public TelemetryClient(final Context context, final A_2 options) {
        super(context, TelemetryClient.telemetryApi, options, r3.e_2.a_2.c);
    }
    
    @Override
    public final l_2 e(final x_2 data) {
        final t.a_2 builder = t.a();
        builder.d(N3.d_2.a);
        builder.c(false);
        builder.b(new TelemetryRequestCallback(data));
        return this.j(builder.a());
    }
}
