/*
 * Forwards each of its thirteen overrides to a delegate given at construction, passing the same
 * arguments and returning the delegate's result unchanged, so it adds no behaviour of its own. The
 * delegate is passed to t.l before it is stored, and because the field is final it is never
 * replaced afterwards.
 */
package app.service2;

import android.os.Bundle;

import h4.u3_2;

import java.util.List;
import java.util.Map;

import u3.t;

@SuppressWarnings("rawtypes")
public final class DelegatingService extends AbstractService {
    /**
     * Public and final, so callers can also reach the wrapped object directly; every override
     * reads it.
     */
    public final u3_2 delegate;

    public DelegatingService(u3_2 delegate) {
        t.l(delegate);
        this.delegate = delegate;
    }

    @Override
    public final int a(String s) {
        return delegate.a(s);
    }

    @Override
    public final List b(String s, String s1) {
        return delegate.b(s, s1);
    }

    @Override
    public final Map c(String s, String s1, boolean flag) {
        return delegate.c(s, s1, flag);
    }

    @Override
    public final String d() {
        return delegate.d();
    }

    @Override
    public final void e(Bundle bundle) {
        delegate.e(bundle);
    }

    @Override
    public final String f() {
        return delegate.f();
    }

    @Override
    public final void g(String s, String s1, Bundle bundle) {
        delegate.g(s, s1, bundle);
    }

    @Override
    public final void h(String s) {
        delegate.h(s);
    }

    @Override
    public final String i() {
        return delegate.i();
    }

    @Override
    public final void j(String s, String s1, Bundle bundle) {
        delegate.j(s, s1, bundle);
    }

    @Override
    public final void k(String s) {
        delegate.k(s);
    }

    @Override
    public final String l() {
        return delegate.l();
    }

    @Override
    public final long zzb() {
        // Forwarded like the other methods; none of the overrides adds logic around the call.
        return delegate.zzb();
    }
}
