/*
 * A named unit of work that may throw, non-silent unless overridden.
 */
package rs.rensania.opensdc.task;

public interface Task
{
	String getTaskName();
	default boolean isSilent() {
		return false;
	}
	void execute() throws Exception;
}
