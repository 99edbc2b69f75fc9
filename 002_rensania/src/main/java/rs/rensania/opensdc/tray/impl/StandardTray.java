/*
 * Tray backed by the AWT system tray, registered only when both the GUI and system-tray-support
 * conditions match. createTrayIcon builds the popup menu and the icon and must run before any menu
 * method, since those use popup directly. When the application is ready, a disabled bold header
 * with the application name and environment is inserted at the top, followed by a separator.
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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.print.FontRegistry;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.tray.OnGUI;
import rs.rensania.opensdc.tray.OnSystemTraySupported;
import rs.rensania.opensdc.tray.Tray;

@Component
@Conditional({OnGUI.class, OnSystemTraySupported.class})
public class StandardTray implements Tray {

  private static final Logger LOGGER = LoggerFactory.getLogger(StandardTray.class);

  private ConfigService configService;

  // Null until createTrayIcon runs; the menu methods and removeTrayIcon depend on these having
  // been created.
  private PopupMenu popup;
  private TrayIcon trayIcon;

  @Autowired
  public StandardTray(ConfigService configService) {
    this.configService = configService;
  }

  @Override
  public void createTrayIcon(Image image, String tooltip) {
    popup = new PopupMenu();
    trayIcon = new TrayIcon(image, tooltip, popup);
    trayIcon.setImageAutoSize(true);
    try {
      SystemTray.getSystemTray().add(trayIcon);
      LOGGER.debug("SystemTray icon added");
    } catch (AWTException e) {
      LOGGER.warn("Couldn't get System Tray", e);
    }
  }

  @EventListener
  private void applicationReady(ApplicationReadyEvent event) {
    // Skipped when createTrayIcon was never called.
    if (popup != null) {
      // Example: env "prod" gives an empty suffix; env "test" becomes "Test", so the header reads
      // the application name followed by " Test".
      String env = "prod".equals(configService.getEnv())? "" : StringUtils.capitalize(configService.getEnv());
      var appName = new java.awt.MenuItem(configService.getApplicationName() + " " + env);
      appName.setFont(FontRegistry.ROBOTO.deriveFont(13F).deriveFont(Font.BOLD));
      appName.setEnabled(false);
      // Header at index 0 and separator at index 1 push every existing item down by two, so
      // positions used in later insertMenuItem calls must count these two entries.
      popup.insert(appName, 0);
      popup.insertSeparator(1);
    }
  }

  @Override
  public void insertMenuItem(String caption, int position, ActionListener action) {
    popup.insert(createMenuItem(caption, action), position);
  }

  @Override
  public void addMenuItem(String caption, ActionListener action) {
    popup.add(createMenuItem(caption, action));
  }

  @Override
  public void addSeparator() {
    popup.addSeparator();
  }

  @Override
  public void insertSeparator(int position) {
    popup.insertSeparator(position);
  }

  private MenuItem createMenuItem(String caption, ActionListener action) {
    MenuItem item = new MenuItem(caption);
    item.addActionListener(action);
    return item;
  }

  @Override
  public void removeTrayIcon() {
    SystemTray.getSystemTray().remove(trayIcon);
  }
}
