/*
 * Connects to a remote credentials service. The constructor passes its arguments and a fixed 68 to
 * the superclass, then builds its own settings from the given options, or from i3.a_2.a_3.o when
 * options is null, plus a freshly generated random token. The overrides supply the service start
 * action, the interface descriptor, a Bundle made from those settings, and a proxy wrapped around
 * the service binder.
 */
package app.remote;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import u3.j_2;

public final class CredentialsClient extends j_2 {

    public final i3.a_2.a_3 settings;

    public CredentialsClient(Context context, Looper looper, u3.g_2 clientSettings, i3.a_2.a_3 options, r3.f_2.a_2 connectionCallbacks, r3.f_2.b_2 connectionFailedCallback) {
        super(context, looper, 68, clientSettings, connectionCallbacks, connectionFailedCallback);
        i3.a_2.a_3.a_4 builder = new i3.a_2.a_3.a_4(options == null ? i3.a_2.a_3.o : options);
        // Each client instance gets a new token, so two clients built from the same options still
        // carry different tokens.
        builder.a(TokenUtil.generateToken());
        this.settings = new i3.a_2.a_3(builder);
    }

    @Override
    public final int i() {
        return 12800000;
    }

    @Override
    public final String E() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    public final Bundle z() {
        // The settings are fixed in the constructor, so every call produces a bundle from the same
        // values.
        return settings.a();
    }

    @Override
    public final String D() {
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    public final IInterface r(IBinder binder) {
        // A null binder yields null, and no proxy is created.
        if (binder == null) {
            return null;
        } else {
            final IInterface executor = binder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
            // If the binder lives in this process and its local interface is already a
            // CredentialsServiceProxy, that object is returned as is. Otherwise, including for
            // remote binders, a new proxy wraps the binder.
            if (executor instanceof CredentialsServiceProxy) {
                return (CredentialsServiceProxy) executor;
            } else {
                return new CredentialsServiceProxy(binder);
            }
        }
    }

}
