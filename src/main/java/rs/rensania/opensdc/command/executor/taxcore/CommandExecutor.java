package rs.rensania.opensdc.command.executor.taxcore;

import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.model.command.taxcore.Command;
import rs.rensania.opensdc.model.command.taxcore.CommandType;

/**
 * Handles Taxcore command execution.
 *
 */
public interface CommandExecutor {
	
	/**
     * Get associated {@link CommandType}
     */
    CommandType getType();

    /**
     * Execute command
     * @param command command to execute
     */
    boolean execute(Command command) throws CommandExecutorException;
    
    /**
     * Whether the executor is initialized.
     */
    boolean initialized();
    
    /**
     * Whether to refresh configuration after execution.
     */
    default boolean refreshConfiguration() {
    	// Executors refresh configuration after running unless they override this. Returning false
    	// skips the refresh for that executor's commands.
    	return true;
    }
}
