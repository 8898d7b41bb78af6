package eu.velvevo.commons.actlog;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Base (usefull?) class for asynchronous loggers.
 */
public abstract class ActLoggerAsync<E> implements IActLogger.IActLoggerInternal, Runnable
{
	/**
	 * The queue of log entry that must be processed
	 */
	protected LinkedBlockingDeque<E> fQueue = new LinkedBlockingDeque<E>();
	
	/**
	 * The object that execute blocking operations
	 */
	protected Thread fExecutor;
	
	/**
	 * True if the logger is stopped
	 */
	protected volatile boolean fStop;
	
	/**
	 * The thread is only created here; startActLogger starts it.
	 */
	protected ActLoggerAsync(String pThreadName)
	{
		// Create the blocking executor
		fExecutor = new Thread(this, pThreadName);
	}
	
	/**
	 * Standard method for IActLogger
	 * This method simply builds an entry and appends it 
	 * to the queue of log that must be processed.
	 */
	@Override
	public void logActivity(IActLogType pType, Object... pProps)
	{
		// Build an entry
		E vEntry = buildEntry(pType, pProps);
		
		// Append it to the queue
		if (vEntry != null)
		{
			// The deque is created without a capacity bound, so this returns without waiting for
			// the sender.
			fQueue.addLast(vEntry);
		}
	}
	
	/**
	 * Start the thread of execution
	 */
	@Override
	public void startActLogger()
	{
		fExecutor.start();
	}
	
	/**
	 * Mark the activity logger as stopped
	 */
	@Override
	public void stopActLogger()
	{
		// run() sees this volatile flag within about 100 ms, the poll timeout. Entries still
		// queued at that point are not sent.
		fStop = true;
		fExecutor = null;
	}
	
	/**
	 * Implementation of the runnable interface.
	 * This simply waits for one or more log entries and sends them until the logger is stopped.
	 */
	@Override
	public void run()
	{
		while (!fStop)
		{
			try
			{
				// Get one entry
				E vEntry = fQueue.pollFirst(100, TimeUnit.MILLISECONDS);
				// The timed poll lets the loop recheck fStop. Once one entry arrives, the rest are
				// drained without waiting.
				while (vEntry != null)
				{
					try
					{
						// A failing entry is logged and skipped, so it cannot end the thread.
						sendEntry(vEntry);
					}
					catch (Exception e)
					{
						LogMgr.publishException(e);
					}
					
					// Next message
					vEntry = fQueue.pollFirst();
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt does not end the thread; only fStop does.
				LogMgr.publishException(e, "Thread interrupted!", ILogMsg.LogType.Info);
			}
		}
	}
	
	/**
	 * Implement the asynchronous behavior by building an entry
	 * @param pType The log type
	 * @param pProps Properties
	 * @return An entry that will be placed in queue or null no entry must be sent
	 */
	protected abstract E buildEntry(IActLogType pType, Object... pProps);
	
	/**
	 * Send the entry built before.
	 * @param pEntry An entry built before.
	 */
	protected abstract void sendEntry(E pEntry);
}
