// Stand-in for the transport type of the live-update companion app (com.pelvera.live), which is loaded by
// reflection and not part of this build. The project names the type only; it calls no member of it.
package app.live;

public interface LiveTransport {
}
