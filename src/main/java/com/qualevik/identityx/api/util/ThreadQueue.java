/*
 * A fixed pool of worker threads, started in the constructor, runs Runnables taken from one shared
 * Queue. That queue is also the monitor: execute adds a task and wakes one waiting worker, and
 * cancel drops pending tasks but not running ones.
 */
package com.qualevik.identityx.api.util;

/**
 *
 * @hide
 */
public class ThreadQueue
{
	private final Queue queue = new Queue();
	private final Worker[] threads;

	//
	// Constructors
	//

	public ThreadQueue(int count)
	{
		// Workers start at once and loop forever. With a count of 0, queued tasks are never run.
		threads = new Worker[count];
		for (int i = 0; i < count; i++)
		{
			this.threads[i] = new Worker();
			this.threads[i].start();
		}
	}

	//
	// Methods
	//

	public void cancel()
	{
		synchronized (queue)
		{
			while (!queue.isEmpty())
				queue.dequeue();
		}
	}

	public void execute(Runnable runnable)
	{
		synchronized (queue)
		{
			queue.enqueue(runnable);
			queue.notify();
		}
	}

	public Thread[] getThreads()
	{
		return this.threads;
	}

	private class Worker
			extends Thread
	{
		public Worker()
		{
			super("worker");
		}

		public void run()
		{
			while (true)
			{
				Runnable runnable;

				synchronized (queue)
				{
					// The condition is checked again after each wake, because another worker may
					// already have taken the task.
					while (queue.isEmpty())
					{
						try
						{
							queue.wait();
						}
						catch (Exception e)
						{
							Log.error(e.getMessage());
						}
					}

					runnable = (Runnable) queue.dequeue();
				}

				try
				{
					// The task runs outside the lock, so other workers can dequeue meanwhile. An
					// Exception is logged and the worker keeps going.
					runnable.run();
				}
				catch(Exception e)
				{
					Log.error(e.getMessage());
				}
			}
		}
	}
}
