/*
 * Extends Task with a start delay and repeat period in seconds, a readiness check and a thread
 * pool choice.
 */
package rs.rensania.opensdc.task;

public interface ScheduledTask extends Task
{
	enum ThreadPool
	{
		PrimaryPool, SecondaryPool
	}

	int getDelaySeconds();
	int getPeriodSeconds();

	boolean isReady() throws Exception;

	default boolean preCheckTime() {
		return true;
	}

	default ThreadPool getThreadPool() {
		return ThreadPool.PrimaryPool;
	}
}
