/*
 * Carries a user-facing message as a Spring application event: a tray message type (info, warning
 * or error), an optional title, a text and optional format arguments. Callers build one through
 * the static factories, which fix the type, may chain withArgs, and pass the result to an event
 * publisher. Listeners read the values back through the getters.
 */
package rs.rensania.opensdc.event;

import java.awt.TrayIcon;
import java.util.Arrays;

import org.springframework.context.ApplicationEvent;

public class Notification extends ApplicationEvent {

    private static final long serialVersionUID = -7254914138272505819L;

    private TrayIcon.MessageType type;

    private String title;
    private String text;
    private Object[] args;

    /**
     * Private, so instances come only from the factories below. The source goes to
     * ApplicationEvent, which rejects a null source.
     */
    private Notification(Object source, TrayIcon.MessageType type, String title, String text) {
        super(source);
        this.type = type;
        this.title = title;
        this.text = text;
    }

    /**
     * The form without a title leaves the title null.
     */
    private Notification(Object source, TrayIcon.MessageType type, String text) {
        this(source, type, null, text);
    }

    /**
     * Replaces any earlier arguments and returns the same instance so it can be chained onto a
     * factory call. The event is changed in place, not copied.
     */
    public Notification withArgs(Object... args) {
        this.args = args;
        return this;
    }

    public TrayIcon.MessageType getType() {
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
        // Arrays.toString prints "null" when withArgs was never called.
        return String.format("[type=%s, title=%s, text=%s, args=%s, source=%s]", type, title, text, Arrays.toString(args), getSource());
    }

    public static Notification info(String text, Object source) {
        return new Notification(source, TrayIcon.MessageType.INFO, text);
    }

    public static Notification info(String title, String text, Object source) {
        return new Notification(source, TrayIcon.MessageType.INFO, title, text);
    }

    public static Notification warning(String text, Object source) {
        return new Notification(source, TrayIcon.MessageType.WARNING, text);
    }

    public static Notification warning(String title, String text, Object source) {
        return new Notification(source, TrayIcon.MessageType.WARNING, title, text);
    }

    public static Notification error(String text, Object source) {
        return new Notification(source, TrayIcon.MessageType.ERROR, text);
    }

    public static Notification error(String title, String text, Object source) {
        return new Notification(source, TrayIcon.MessageType.ERROR, title, text);
    }

}
