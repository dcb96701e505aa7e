package app.error;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler of the main thread that holds its owner (an activity or a view) weakly, so queued
 * messages do not keep a closed screen alive. Messages that arrive after the owner is gone are
 * dropped.
 */
public abstract class WeakHandler<T> extends Handler
{
	private final WeakReference<T> owner;

	public WeakHandler(T owner)
	{
		super(Looper.getMainLooper());
		this.owner = new WeakReference<>(owner);
	}

	public T getOwner()
	{
		return owner.get();
	}

	@Override
	public void handleMessage(Message msg)
	{
		final T ref = owner.get();
		if (ref != null)
			dispatchMessage(ref, msg);
	}

	public abstract void dispatchMessage(T owner, Message msg);
}
