/*
 * Contract for a named unit of work whose execute may throw any exception.
 */
package rs.rensania.opensdc.task;

public interface Task {
	
	String getTaskName();
	
	void execute() throws Exception;

}
