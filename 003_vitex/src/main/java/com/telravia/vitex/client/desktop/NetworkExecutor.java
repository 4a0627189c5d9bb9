/*
 * Runs network work on a single-thread scheduled executor whose thread exits after one idle second
 * and is recreated on demand. Its factory names the threads Network-N and flags each one through a
 * ThreadLocal, so isMember tells a caller whether it already runs on this pool.
 */
package com.telravia.vitex.client.desktop;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

@Singleton
public class NetworkExecutor extends ScheduledThreadPoolExecutor
{
	private final PoolFactory threadFactory;
	
	public NetworkExecutor()
	{
		super(1, new PoolFactory());
		
		setKeepAliveTime(1, TimeUnit.SECONDS);
		allowCoreThreadTimeOut(true);
		
		threadFactory = (PoolFactory)getThreadFactory();
	}
	
	public boolean isMember()
	{
		return threadFactory.isMember(Thread.currentThread());
	}
	
	/**
	 * Rethrows runtime exceptions raised by a task, including those captured inside a completed {@link Future}.
	 */
	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		super.afterExecute(r, t);
		
		Throwable cause = t;
		// Tasks given to this executor arrive as Futures that hold any exception; a done,
		// non-cancelled one is read to recover it. Only a RuntimeException is rethrown on the
		// worker thread, where it reaches the uncaught exception handler; a checked exception or
		// an Error inside a Future is dropped.
		if (cause == null && r instanceof Future<?>)
		{
			try
			{
				Future<?> future = (Future<?>)r;
				if (future.isDone() && !future.isCancelled())
					future.get();
			}
			catch (ExecutionException e)
			{
				cause = e.getCause();
			}
			catch (InterruptedException e)
			{
				// restore the interrupt flag
				Thread.currentThread().interrupt();
			}
		}
		
		if (cause instanceof RuntimeException)
			throw (RuntimeException)cause;
	}
	
	private static class PoolFactory implements ThreadFactory
	{
		private final ThreadLocal<Boolean> member = new ThreadLocal<Boolean>()
		{
			@Override
			protected Boolean initialValue()
			{
				return false;
			}
		};
		
		private final ThreadFactory delegate = new ThreadFactoryBuilder().setNameFormat("Network-%d").build();
		
		@Override
		public Thread newThread(final Runnable r)
		{
			return delegate.newThread(new Runnable() {
				public void run() {
					member.set(true);
					r.run();
				}});
		}
		
		public boolean isMember(Thread thread)
		{
			return member.get();
		}
	}
}
