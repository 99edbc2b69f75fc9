/*
 * Shows the application in the AWT system tray with a popup menu whose entries are tracked by
 * name. createTrayIcon must run first: it builds the popup and icon and adds the icon to the
 * SystemTray. When enable-sdc is set, it also subscribes to the AppStateMonitor so each state
 * change updates the icon and tooltip. The menu methods then edit the popup. When the application
 * is ready, a disabled bold header with the name and environment is put at the top.
 */
package rs.rensania.opensdc.tray.impl;

import java.awt.AWTException;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.listener.AppStateMonitor;
import rs.rensania.opensdc.print.FontRegistry;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.service.TrayService;
import rs.rensania.opensdc.tray.OnGUI;
import rs.rensania.opensdc.tray.OnSystemTraySupported;
import rs.rensania.opensdc.tray.Tray;

/**
 * Implements Tray interface on top of the AWT SystemTray -
 * This Tray implementation is used when a GUI is available and the system tray is supported
 */
@Component
@Conditional({OnGUI.class, OnSystemTraySupported.class})
public class StandardTray implements Tray {

	private static final Logger LOGGER = LoggerFactory.getLogger(StandardTray.class);

	private ConfigService configService;
	private AppStateMonitor monitor;
	private MessageSource messageSource;

	// Defaults to true when the property is absent; false leaves the icon and tooltip as set at
	// creation.
	@Value("${enable-sdc:true}")
	private boolean enableSdc;

	// Maps each item name to its MenuItem so removeMenuItem can find it; there is at most one
	// entry per name.
	private Map<String,MenuItem> items = new HashMap<>();

	private PopupMenu popup;
	private TrayIcon trayIcon;
	private String title;
	private Image icon;

	@Autowired
	public StandardTray(ConfigService configService, AppStateMonitor monitor, MessageSource messageSource) {
		this.configService = configService;
		this.monitor = monitor;
		this.messageSource = messageSource;
	}

	private String getMessage(String code) {
		return messageSource.getMessage(code, null, null);
	}

	private void startStateMonitor() {
		monitor.listen((state) -> {
			// The tooltip is the title, " : ", then the localized appstate.code message for the
			// state's code.
			String tooltip = title + " : " + getMessage("appstate.code."+state.getCode());
			Image icon = this.icon;
			List<String> warnings = state.getWarnings();
			// With warnings, the warning icon replaces the base icon and each warning adds a line
			// starting with "-  ". With none, the base icon from createTrayIcon is set again.
			if (warnings.size() > 0) {
				if (trayIcon != null) {
					icon = TrayService.ICON_16_WARNING;
					tooltip += "\r\n" + warnings.stream().map((warning) -> {
						return "-  " + getMessage("appstate.warning." + warning) + "\r\n";
					}).reduce("", (a,b) -> a + b);
				}
			}
			trayIcon.setImage(icon);
			trayIcon.setToolTip(tooltip);
		});
	}

	@Override
	public void createTrayIcon(Image icon, String additionalInfo) {
		this.title = additionalInfo;
		this.icon = icon;

		// popup is assigned before the SystemTray add, so it is non-null afterwards even if the
		// add fails, and menu calls and the ready header still work on it.
		popup = new PopupMenu();
		trayIcon = new TrayIcon(icon, title, popup);
		trayIcon.setImageAutoSize(true);
		try {
			SystemTray.getSystemTray().add(trayIcon);
			LOGGER.debug("SystemTray icon added");
			// The monitor starts only after the icon was added; if add throws, no state listener
			// is registered.
			if (enableSdc) {
				startStateMonitor();
			}
		} catch (AWTException e) {
			LOGGER.warn("Couldn't get System Tray",e);
		}
	}

	@EventListener
	private void applicationReady(ApplicationReadyEvent ev) {
		if (popup != null) {
			String env = "prod".equals(configService.getEnv()) ? "" : StringUtils.capitalize(configService.getEnv());
			MenuItem mItem = new MenuItem(configService.getApplicationName() + " " + env);
			mItem.setFont(FontRegistry.ROBOTO.deriveFont(13f).deriveFont(Font.BOLD));
			mItem.setEnabled(false);
			popup.insert(mItem, 0);
			popup.insertSeparator(1);
		}
	}

	@Override
	public void insertMenuItem(String name, int index, ActionListener listener) {
		// Removing first drops any older item of this name from both popup and map, so
		// createMenuItem builds a fresh item with the new listener.
		removeMenuItem(name);
		popup.insert(createMenuItem(name, listener), index);
	}

	@Override
	public void addMenuItem(String name, ActionListener listener) {
		removeMenuItem(name);
		popup.add(createMenuItem(name, listener));
	}

	@Override
	public void removeMenuItem(String name) {
		MenuItem item = items.get(name);
		// Unknown names are ignored; the item leaves the popup and the map together so the two
		// stay in step.
		if (item != null) {
			popup.remove(item);
			items.remove(name);
		}
	}

	@Override
	public void addSeparator() {
		popup.addSeparator();
	}

	@Override
	public void insertSeparator(int index) {
		popup.insertSeparator(index);
	}

	/**
	 * Creates a {PopupMenu} item with given name and listener
	 *
	 * @param name                  Name of the item
	 * @param listener              Listener used when item is clicked
	 * @return                      The new {MenuItem}
	 */
	private MenuItem createMenuItem(String name, ActionListener listener) {
		// An item already mapped under this name is reused, and then the given listener is not
		// added to it.
		MenuItem item = items.get(name);
		if (item == null) {
			item = new MenuItem(name);
			item.addActionListener(listener);
			items.put(name, item);
		}
		return item;
	}

	@Override
	public void removeTrayIcon() {
		SystemTray.getSystemTray().remove(trayIcon);
	}

}
