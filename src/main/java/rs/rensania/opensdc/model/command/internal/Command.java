/*
 * Internal command record holding an id, a type, a payload, a uid and a report flag, where the
 * type is a plain string.
 */
package rs.rensania.opensdc.model.command.internal;

/**
 * DTO object for parsing command
 * 
 *
 */
public class Command {
	
	private String commandId;
	private String type;
	private String payload;
	private String uid;
	private boolean report;
	
	/**
	 * Leaves every string null and report false. With no setters, the fields can only be filled by
	 * the other constructor or reflectively.
	 */
	public Command() {}
	
	public Command(String commandId, String type, String payload, String uid, boolean report) {
		this.commandId = commandId;
		this.type = type;
		this.payload = payload;
		this.uid = uid;
		this.report = report;
	}

	public String getCommandId() {
		return commandId;
	}

	public String getType() {
		return type;
	}

	public String getPayload() {
		return payload;
	}

	public String getUid() {
		return uid;
	}

	public boolean isReport() {
		return report;
	}
	
	@Override
	public String toString() {
		return String.format("[type=%s, commandId=%s, payload=%s, uid=%s]", type, commandId, payload, uid);
	}

}
