/*
 * Contract for command handlers: getType names the command type it handles, and execute runs the
 * command or throws CommandExecutorException.
 */
package rs.rensania.opensdc.command.executor.internal;

import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.model.command.internal.Command;

public interface CommandExecutor {

	String getType();

	void execute(Command command) throws CommandExecutorException;

}
