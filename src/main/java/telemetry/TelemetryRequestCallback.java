/*
 * Callback attached to each telemetry request: accept casts the client, passes the stored request
 * to the service proxy's sendTelemetryData, and then calls c(null) on the result object.
 */
package telemetry;

import m4.m_2;

import s3.p_2;

import u3.x_2;

public final class TelemetryRequestCallback implements p_2
{
    public final x_2 request;
    
    public TelemetryRequestCallback(final x_2 request) {
        this.request = request;
    }
    
    @Override
    public final void accept(final Object client, final Object result) {
        // Reading the key makes sure the client class is initialized
        final r3.a_2.g_2 clientKey = TelemetryClient.clientKey;
        ((TelemetryServiceProxy)((TelemetryServiceClient)client).C()).sendTelemetryData(this.request);
        ((m_2)result).c(null);
    }
}
