/*
 * Implements the same overrides as DelegatingService, but on top of an l2_2 rather than another
 * u3_2. Most calls go to the t3_2 that is fetched once from service.I() in the constructor and
 * kept in component. h, k, j and zzb instead reach objects through service on each call.
 */
package app.service2;

import android.os.Bundle;

import h4.l2_2;
import h4.t3_2;

import java.util.List;
import java.util.Map;

import u3.t;

@SuppressWarnings("rawtypes")
public final class ServiceWrapper extends AbstractService {
    public final l2_2 service;
    public final t3_2 component;

    public ServiceWrapper(l2_2 service) {
        t.l(service);
        this.service = service;
        component = service.I();
    }

    @Override
    public final int a(String s) {
        component.Q(s);
        // Calls component.Q for its effect and returns the constant 25 whatever s is.
        return 25;
    }

    @Override
    public final List b(String s, String s1) {
        return component.Z(s, s1);
    }

    @Override
    public final Map c(String s, String s1, boolean flag) {
        return component.a0(s, s1, flag);
    }

    @Override
    public final String d() {
        return component.W();
    }

    @Override
    public final void e(Bundle bundle) {
        component.D(bundle);
    }

    @Override
    public final String f() {
        return component.V();
    }

    @Override
    public final void g(String s, String s1, Bundle bundle) {
        component.r(s, s1, bundle);
    }

    @Override
    public final void h(String s) {
        // h and k both pass service.a().b() along with s, to l and to m on service.y()
        // respectively.
        service.y().l(s, service.a().b());
    }

    @Override
    public final String i() {
        return component.X();
    }

    @Override
    public final void j(String s, String s1, Bundle bundle) {
        // Fetches service.I() again on each call instead of using the stored component.
        service.I().o(s, s1, bundle);
    }

    @Override
    public final void k(String s) {
        service.y().m(s, service.a().b());
    }

    @Override
    public final String l() {
        // Returns the same component.V() that f returns.
        return component.V();
    }

    @Override
    public final long zzb() {
        return service.N().t0();
    }
}
