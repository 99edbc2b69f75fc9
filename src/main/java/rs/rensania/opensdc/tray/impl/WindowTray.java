/*
 * Stands in for a system tray when a GUI exists but the tray is unsupported, presenting menu
 * entries through a MainFrame window. createTrayIcon creates the frame, so it must run before any
 * menu call and before the application-ready event. That event sizes, centers and shows the frame
 * minimized. Each later menu change repacks the frame only while it is visible.
 */
package rs.rensania.opensdc.tray.impl;

import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionListener;

import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.tray.OnGUI;
import rs.rensania.opensdc.tray.OnSystemTrayNotSupported;
import rs.rensania.opensdc.tray.Tray;
import rs.rensania.opensdc.ui.MainFrame;

@Component
@Conditional({OnGUI.class, OnSystemTrayNotSupported.class})
public class WindowTray implements Tray {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(WindowTray.class);

	private ConfigService configService;
	private MainFrame mainFrame;

	@Autowired
	public WindowTray(ConfigService configService) {
		this.configService = configService;
	}
	
	@EventListener(ApplicationReadyEvent.class)
	private void launchFrame() {
		mainFrame.invalidate();
		mainFrame.pack();
		mainFrame.setLocationRelativeTo(null);
		mainFrame.setState(Frame.ICONIFIED);
		mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mainFrame.setVisible(true);
		LOGGER.debug("SystemTray icon added");
	}

	@Override
	public void createTrayIcon(Image icon, String additionalInfo) {
		// The icon and additionalInfo are ignored; the application name is passed as both
		// MainFrame arguments.
		mainFrame = new MainFrame(configService.getApplicationName(), configService.getApplicationName());
	}

	@Override
	public void insertMenuItem(String name, int index, ActionListener listener) {
		// Removing first keeps one entry per name, and removeMenuItem repacks on its own if
		// something was removed.
		removeMenuItem(name);
		mainFrame.insertItem(name, listener, index);
		if (mainFrame.isVisible()) {
			mainFrame.invalidate();
			mainFrame.pack();
		}
	}

	@Override
	public void addMenuItem(String name, ActionListener listener) {
		removeMenuItem(name);
		mainFrame.addItem(name, listener);
		if (mainFrame.isVisible()) {
			mainFrame.invalidate();
			mainFrame.pack();
		}
	}

	@Override
	public void removeMenuItem(String name) {
		// removeItem reports whether an entry existed; the frame is repacked only then and only if
		// visible, since launchFrame packs it when it is first shown.
		if (mainFrame.removeItem(name)) {
			if (mainFrame.isVisible()) {
				mainFrame.invalidate();
				mainFrame.pack();
			}
		}
	}

	@Override
	public void removeTrayIcon() {
		mainFrame.dispose();
	}
}
