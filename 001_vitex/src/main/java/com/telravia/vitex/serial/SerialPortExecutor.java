/*
 * Runs serial port tasks on a scheduled pool whose core size is the number of available
 * processors, with threads named SerialPort-%d. Its thread factory wraps the runnable each new
 * thread starts, which is the pool's worker, so the thread sets a ThreadLocal flag once before
 * running any task and keeps it for life.
 */
package com.telravia.vitex.serial;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * Scheduled executor for serial port work; {@link #isMember()} tells whether the calling
 * thread belongs to this pool.
 */
@Singleton
public class SerialPortExecutor extends ScheduledThreadPoolExecutor {

    private final PoolFactory threadFactory;

    public SerialPortExecutor() {
        super(Runtime.getRuntime().availableProcessors(), new PoolFactory());
        // Kept as the concrete type so isMember can reach the factory's ThreadLocal; the cast
        // recovers the same factory passed to super.
        threadFactory = (PoolFactory) getThreadFactory();
    }

    public boolean isMember() {
        return threadFactory.isMember(Thread.currentThread());
    }

    private static class PoolFactory implements ThreadFactory {
        private final ThreadLocal<Boolean> member = new ThreadLocal<Boolean>() {
            @Override
            protected Boolean initialValue() {
                // FALSE rather than null, so unboxing the result in isMember never fails for
                // threads this factory did not create.
                return Boolean.FALSE;
            }
        };
        private final ThreadFactory delegate = new ThreadFactoryBuilder()
                .setNameFormat("SerialPort-%d")
                .build();

        @Override
        public Thread newThread(final Runnable r) {
            return delegate.newThread(new Runnable() {
                @Override
                public void run() {
                    // Set on the new thread itself, before the worker loop starts, so every task
                    // that thread later runs sees TRUE.
                    PoolFactory.this.member.set(Boolean.TRUE);
                    r.run();
                }
            });
        }

        public boolean isMember(Thread thread) {
            // ThreadLocal.get reads the value of the thread making the call, so the result
            // describes the caller; the thread argument is not consulted.
            return member.get();
        }

    }
}
