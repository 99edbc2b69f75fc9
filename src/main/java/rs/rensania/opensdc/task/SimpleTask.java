/*
 * Wraps a lambda as a Task with a given name and silent flag. execute runs the lambda and passes
 * its exceptions on. The two-argument constructor makes a non-silent task.
 */
package rs.rensania.opensdc.task;

public class SimpleTask implements Task
{
	private String name;
	private Executable exec;
	private boolean silent;

	public SimpleTask(Executable run, String name, boolean silent) {
		exec = run;
		this.name = name;
		this.silent = silent;
	}

	public SimpleTask(Executable run, String name) {
		this(run, name, false);
	}

	@Override
	public String getTaskName()
	{
		return name;
	}

	@Override
	public boolean isSilent() {
		return silent;
	}

	@Override
	public void execute() throws Exception
	{
		exec.execute();
	}

	public interface Executable {
		void execute() throws Exception;
	}
}
