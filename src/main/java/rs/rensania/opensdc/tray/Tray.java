package rs.rensania.opensdc.tray;

import java.awt.Image;
import java.awt.event.ActionListener;

/**
 * Implemented per environment: headless, AWT system tray, or a window when the tray is
 * unsupported.
 */
public interface Tray {

	/**
	 * Creates tray icon with given image
	 *
	 * @param icon                  The base image from which the Tray Icon should be created
	 * @param additionalInfo        Used in different contexts
	 */
	public void createTrayIcon(Image icon, String additionalInfo);

	public void insertMenuItem(String name, int index, ActionListener listener);

	public void addMenuItem(String name, ActionListener listener);

	public void removeMenuItem(String name);

	/**
	 * Separators default to doing nothing, so implementations without separators need not override
	 * these.
	 */
	public default void addSeparator() {

	}

	public default void insertSeparator(int index) {

	}

	public void removeTrayIcon();
}
