/*
 * Carries a notification message as a Spring application event: an AWT tray message type, an
 * optional title, the text and optional format arguments. Callers build one through the static
 * create, info, warning or error factories, which choose the message type, and may then chain
 * withArgs to attach arguments; listeners read the values back through the getters.
 */
package rs.rensania.opensdc.event;

import java.awt.TrayIcon.MessageType;
import java.util.Arrays;

import org.springframework.context.ApplicationEvent;

public class Notification extends ApplicationEvent {

	private static final long serialVersionUID = -7254914138272505819L;

	private MessageType type;
	private String title;
	private String text;
	/**
	 * Stays null until withArgs is called, and toString then prints it as "null".
	 */
	private Object[] args;
	
	private Notification(Object source, MessageType type, String title, String text) {
		super(source);
		
		this.type = type;
		this.title = title;
		this.text = text;
	}

	/**
	 * The title is left null, so holders of this event must allow for a missing title.
	 */
	private Notification(Object source, MessageType type, String text) {
		this(source, type, null, text);
	}
	
	/**
	 * Mutates and returns this same instance. An explicitly passed array is stored by reference,
	 * so later changes to it show through getArgs. Calling it with no arguments stores an empty
	 * array, not null.
	 */
	public Notification withArgs(Object...args) {
		this.args = args;
		return this;
	}
	
	public MessageType getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public Object[] getArgs() {
		return args;
	}

	@Override
	public String toString() {
		return String.format("[type=%s, title=%s, text=%s, args=%s, source=%s]", type, title, text, Arrays.toString(args), getSource());
	}
	
	/**
	 * With two strings, this overload takes the title first and the text second; the
	 * three-argument overloads treat their single string as text.
	 */
	public static Notification create(String title, String text, MessageType type, Object source) {
		return new Notification(source, type, title, text);
	}
	
	public static Notification create(String text, MessageType type, Object source) {
		return new Notification(source, type, text);
	}
	
	public static Notification info(String text, Object source) {
		return create(text, MessageType.INFO, source);
	}
	
	public static Notification warning(String text, Object source) {
		return create(text, MessageType.WARNING, source);
	}
	
	public static Notification error(String text, Object source) {
		return create(text, MessageType.ERROR, source);
	}
	
	public static Notification info(String title, String text, Object source) {
		return create(title, text, MessageType.INFO, source);
	}
	
	public static Notification warning(String title, String text, Object source) {
		return create(title, text, MessageType.WARNING, source);
	}
	
	public static Notification error(String title, String text, Object source) {
		return create(title, text, MessageType.ERROR, source);
	}
}
