/*
 * Read-only holder of a status code and a list of commands; with no setters, its fields stay null
 * unless filled reflectively.
 */
package rs.rensania.opensdc.model.audit;

import java.util.List;

import rs.rensania.opensdc.model.command.taxcore.Command;

public class AuditStatus {

	private Integer status;

	private List<Command> commands;

	public Integer getStatus() {
		return status;
	}

	public List<Command> getCommands() {
		return commands;
	}

	@Override
	public String toString() {
		return String.format("[status = %s]", status);
	}
}
