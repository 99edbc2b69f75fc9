package rs.rensania.opensdc.command.executor.taxcore;

import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.model.command.taxcore.Command;
import rs.rensania.opensdc.model.command.taxcore.CommandType;

/**
 * Each executor handles the single command type reported by getType().
 */
public interface CommandExecutor {

    CommandType getType();

    /**
     * Executes the command
     *
     * @param command command to execute
     * @return success or failure
     * @throws CommandExecutorException command execution exception
     */
    boolean execute(Command command) throws CommandExecutorException;

    /**
     * Implementations differ: some report whether their stored configuration already exists,
     * others always return false.
     */
    boolean initialized();
}
