/*
 * Makes threads through the default executor factory, gives each one the same name, and wraps each
 * task in a PriorityRunnable with priority 0. The name is checked for null in the private
 * constructor, so a null name fails when the factory is built, not when a thread is made.
 */
package app.threads;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final String threadName;


	public NamedThreadFactory(@RecentlyNonNull String name) {
        this(name, 0);
    }

	@Override
	@RecentlyNonNull
	public Thread newThread(@RecentlyNonNull Runnable runnable) {
        // Every thread from one factory gets the same name, so the name alone cannot tell them
        // apart.
        Thread newThread = this.defaultFactory.newThread(new PriorityRunnable(runnable, 0));
        newThread.setName(this.threadName);
        return newThread;
    }

    private NamedThreadFactory(String name, int priority) {
        this.threadName = Preconditions.checkNotNull(name, "Name must not be null");
    }
}
