package net.parentlink.common.util;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Passed to a Volley request as both its listeners, so a background thread can block on get()
 * for the answer. Never call get() on the thread that delivers the answer.
 */
public class VolleyFuture<T> implements Future<T>, Response.Listener<T>, Response.ErrorListener
{
	private T result;
	private VolleyError error;
	private boolean done;
	private boolean cancelled;

	@Override
	public synchronized void onResponse(T response)
	{
		if (!done)
		{
			result = response;
			done = true;
			notifyAll();
		}
	}

	@Override
	public synchronized void onErrorResponse(VolleyError error)
	{
		if (!done)
		{
			this.error = error;
			done = true;
			notifyAll();
		}
	}

	/**
	 * Only wakes the waiting get(); the request itself is not stopped.
	 */
	@Override
	public synchronized boolean cancel(boolean mayInterruptIfRunning)
	{
		if (done)
		{
			return false;
		}
		cancelled = true;
		done = true;
		notifyAll();
		return true;
	}

	@Override
	public synchronized boolean isCancelled()
	{
		return cancelled;
	}

	@Override
	public synchronized boolean isDone()
	{
		return done;
	}

	@Override
	public synchronized T get() throws InterruptedException, ExecutionException
	{
		while (!done)
		{
			wait();
		}
		return report();
	}

	@Override
	public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
	{
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		while (!done)
		{
			long left = deadline - System.nanoTime();
			if (left <= 0)
			{
				throw new TimeoutException();
			}
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
		return report();
	}

	private T report() throws ExecutionException
	{
		if (cancelled)
		{
			throw new CancellationException();
		}
		if (error != null)
		{
			throw new ExecutionException(error);
		}
		return result;
	}
}
