/*
 * Outcome of running one command: its id, a success flag, an optional message and a timestamp. It
 * is created through the success and fail factories or the public three-argument constructor.
 */
package rs.rensania.opensdc.model.command.internal;

import java.time.ZonedDateTime;

public class CommandExecutionResult {
	
	private String commandId;
	private boolean success;
	private String message;
	private ZonedDateTime dateAndTime;
	
	//empty constructor for deserialization
	private CommandExecutionResult() {}
	
	/**
	 * Equivalent to success when the flag is true; the message is always null here.
	 */
	public CommandExecutionResult(String commandId, boolean success, ZonedDateTime dateAndTime) {
		this(commandId, success, null, dateAndTime);
	}

	private CommandExecutionResult(String commandId, boolean success, String message, ZonedDateTime dateAndTime) {
		this.commandId = commandId;
		this.success = success;
		this.message = message;
		this.dateAndTime = dateAndTime;
	}

	public String getCommandId() {
		return commandId;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public ZonedDateTime getDateAndTime() {
		return dateAndTime;
	}

	@Override
	public String toString() {
		// The timestamp is left out of the text form.
		return String.format("[success=%s, commandId=%s, message=%s]", success, commandId, message);
	}
	
	public static CommandExecutionResult success(String commandId, ZonedDateTime timeStamp) {
		return new CommandExecutionResult(commandId, true, null, timeStamp);
	}
	
	/**
	 * The only public way to set a message, and the result is always marked unsuccessful.
	 */
	public static CommandExecutionResult fail(String commandId, String message, ZonedDateTime timeStamp) {
		return new CommandExecutionResult(commandId, false, message, timeStamp);
	}

}
