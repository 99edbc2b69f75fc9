/*
 * Extends Task with a start delay and a repeat period in seconds, a readiness check, a pool choice
 * and two flags that have defaults.
 */
package rs.rensania.opensdc.task;

public interface ScheduledTask extends Task {
	
	int getDelaySeconds();
	
	int getPeriodSeconds();
	
	default ThreadPool getThreadPool() {
		return ThreadPool.PrimaryPool;
	}
	
	boolean isReady() throws Exception;
	
	default boolean isSilent() {
		return false;
	}
	
	default boolean preCheckTime() {
		return true;
	}
	
	public enum ThreadPool {
		
		PrimaryPool,
		
		SecondaryPool
		
	}

}
