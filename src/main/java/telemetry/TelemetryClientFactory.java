/*
 * Factory handed to the telemetry API; its b method builds a TelemetryServiceClient and casts the
 * untyped options to A_2, so options of any other type throw ClassCastException.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import s3.m_2;

import u3.A_2;
import u3.g_2;

public final class TelemetryClientFactory extends r3.a_2.a_3
{
    @Override
    public final r3.a_2.f_2 b(final Context context, final Looper looper, final g_2 settings, final Object options, final s3.e_2 callbacks, final m_2 failedListener) {
        return new TelemetryServiceClient(context, looper, settings, (A_2)options, callbacks, failedListener);
    }
}
