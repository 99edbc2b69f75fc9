/*
 * Command as received in the taxcore model. Unlike the internal Command, its type is a CommandType
 * resolved from a string code, and it has no report flag.
 */
package rs.rensania.opensdc.model.command.taxcore;

/**
 * DTO object for parsing command
 * 
 *
 */
public class Command {
	
	private String commandId;
	private CommandType type;
	private String payload;
	private String uid;
	
	public String getCommandId() {
		return commandId;
	}

	public CommandType getType() {
		return type;
	}

	public String getPayload() {
		return payload;
	}

	public String getUid() {
		return uid;
	}
	
	@Override
	public String toString() {
		return String.format("[type=%s, commandId=%s, payload=%s, uid=%s]", type, commandId, payload, uid);
	}

}
