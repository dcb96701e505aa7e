/*
 * A reusable gate that threads can wait on: signal opens it and wakes every waiter, reset closes
 * it, and await blocks while it is closed. A gate built pre-signaled lets await return at once.
 */
package app.util;

/** condición de interbloqueo o lock-precondition adaptada a posible recepción de señal o condición **/
public final class SignalGate
{
    public final Object lock = new Object();
    public volatile boolean signaled = false;

    public SignalGate(final boolean preSignaled)
    {
        this.signaled = preSignaled;
    }

    public void reset()
    {
        synchronized(this.lock)
        {
            this.signaled = false;
        }
    }

    public void signal()
    {
        synchronized(this.lock)
        {
            this.signaled = true;
            this.lock.notifyAll();
        }
    }

    public void await()
    {
        try
        {
            synchronized( this.lock )
            {
                // The loop rechecks the flag after each wakeup, so a spurious wakeup or a reset
                // before the waiter runs keeps it waiting.
                while( !this.signaled )
                {
                    this.lock.wait();
                }
            }
        } catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
    }

    /** rethrows any throwable without declaring it **/
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
