/*
 * Stands in for a tray on systems where the tray condition fails, showing a small window whose
 * buttons act as the menu items. createTrayIcon builds the window and the add and insert methods
 * put buttons into it. When Spring reports the application ready, the window is packed, centred
 * and shown minimized, so createTrayIcon must run before that event and before any item is added.
 */
package rs.rensania.opensdc.tray.impl;

import java.awt.Image;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.tray.OnSystemTrayNotSupported;
import rs.rensania.opensdc.tray.Tray;
import rs.rensania.opensdc.ui.MainFrame;

@Component
@Conditional(OnSystemTrayNotSupported.class)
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
		mainFrame.setState(JFrame.ICONIFIED);
		// Closing the window does nothing; only removeTrayIcon disposes it.
		mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		mainFrame.setVisible(true);
		LOGGER.debug("SystemTray icon added");
	}
	
	@Override
	public void createTrayIcon(Image icon, String title) {
		// The icon and title arguments are ignored; the configured application name is used as
		// both window title and header text.
		mainFrame = new MainFrame(configService.getApplicationName(), configService.getApplicationName());
	}

	@Override
	public void insertMenuItem(String label, int index, ActionListener action) {
		mainFrame.insertItem(label, action, index);
		// Once the window is shown, it is re-laid out and repacked so the new button appears and
		// the window grows to fit it; before that, the pack in launchFrame covers it.
		if(mainFrame.isVisible()) {
			mainFrame.invalidate();
			mainFrame.pack();
		}
	}

	@Override
	public void addMenuItem(String label, ActionListener action) {
		mainFrame.addItem(label, action);
		if(mainFrame.isVisible()) {
			mainFrame.invalidate();
			mainFrame.pack();
		}
	}

	@Override
	public void removeTrayIcon() {
		mainFrame.dispose();
	}

}
