/*
 * Shows the application as a system tray icon whose popup menu holds the action items.
 * createTrayIcon must run first, because it builds the popup and icon that the menu methods and
 * removeTrayIcon use. Calling any of those earlier finds a null popup.
 */
package rs.rensania.opensdc.tray.impl;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.tray.OnSystemTraySupported;
import rs.rensania.opensdc.tray.Tray;

@Component
@Conditional(OnSystemTraySupported.class)
public class StandardTray implements Tray {

	private static final Logger LOGGER = LoggerFactory.getLogger(StandardTray.class);

	private PopupMenu popup;
	private TrayIcon trayIcon;

	@Override
	public void createTrayIcon(Image icon, String title) {

		// A fresh popup on each call, so items added before a second call are not carried over.
		popup = new PopupMenu();

		trayIcon = new TrayIcon(icon, title, popup);
		trayIcon.setImageAutoSize(true);

		// If the tray refuses the icon, the failure is only logged. The popup still exists, so
		// later menu calls keep working even though nothing is shown.
		try {

			SystemTray.getSystemTray().add(trayIcon);
			LOGGER.debug("SystemTray icon added");

		} catch (AWTException e) {

			LOGGER.warn("Couldn't get System Tray", e);

		}

	}

	@Override
	public void insertMenuItem(String label, int index, ActionListener action) {
		// A negative index makes PopupMenu throw IllegalArgumentException.
		popup.insert(createMenuItem(label, action), index);
	}

	@Override
	public void addMenuItem(String label, ActionListener action) {
		popup.add(createMenuItem(label, action));
	}
	
	private MenuItem createMenuItem(String label, ActionListener listener) {
		MenuItem item = new MenuItem(label);
		item.addActionListener(listener);
		return item;
	}

	@Override
	public void removeTrayIcon() {
		// If no icon was created, trayIcon is null and SystemTray ignores the call.
		SystemTray.getSystemTray().remove(trayIcon);
	}

}
