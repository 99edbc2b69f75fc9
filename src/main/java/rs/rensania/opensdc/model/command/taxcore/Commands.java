/*
 * Wrapper holding a list of taxcore commands, which stays null unless filled reflectively.
 */
package rs.rensania.opensdc.model.command.taxcore;

import java.util.List;

public class Commands {
	
	private List<Command> commands;

	public List<Command> getCommands() {
		return commands;
	}
}
