/*
 * Wraps an Executable callback and a name as a Task; execute delegates directly, so exceptions
 * from the callback propagate.
 */
package rs.rensania.opensdc.task;

public class SimpleTask implements Task {
	
	private String name;
	
	private Executable exec;
	
	public SimpleTask(final Executable run, final String name) {
		this.exec = run;
		this.name = name;
	}

	@Override
	public String getTaskName() {
		return name;
	}

	@Override
	public void execute() throws Exception {
		exec.execute();
	}
	
	public interface Executable {
		
		void execute() throws Exception;
		
	}

}
