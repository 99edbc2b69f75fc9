/*
 * Tray for GUI environments without system-tray support, where the menu lives in a MainFrame
 * window instead of a tray icon. createTrayIcon ignores the image and tooltip and builds a frame
 * named after the application. It must run before the menu methods and the ready event, which all
 * use mainFrame. On application ready the frame is packed, centred, minimized and shown, and its
 * close button does nothing.
 */
package rs.rensania.opensdc.tray.impl;

import java.awt.Frame;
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
import rs.rensania.opensdc.tray.OnGUI;
import rs.rensania.opensdc.tray.OnSystemTrayNotSupported;
import rs.rensania.opensdc.tray.Tray;
import rs.rensania.opensdc.ui.MainFrame;

@Component
@Conditional({OnGUI.class, OnSystemTrayNotSupported.class})
public class WindowTray implements Tray {

  private static final Logger LOGGER = LoggerFactory.getLogger(WindowTray.class);

  private ConfigService configService;

  // Null until createTrayIcon runs.
  private MainFrame mainFrame;

  @Autowired
  public WindowTray(ConfigService configService) {
    this.configService = configService;
  }

  @EventListener(ApplicationReadyEvent.class)
  private void launchFrame() {
    mainFrame.invalidate();
    mainFrame.pack();
    // Passing null centres the frame on the screen.
    mainFrame.setLocationRelativeTo(null);
    mainFrame.setState(Frame.ICONIFIED);
    mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    mainFrame.setVisible(true);
    LOGGER.debug("SystemTray icon added");
  }

  @Override
  public void createTrayIcon(Image image, String tooltip) {
    this.mainFrame = new MainFrame(configService.getApplicationName(), configService.getApplicationName());
  }

  @Override
  public void insertMenuItem(String caption, int position, ActionListener action) {
    mainFrame.insertItem(caption, action, position);
    // Before the frame is shown, layout is left to the single pack in launchFrame; once visible,
    // each change repacks so the new item gets room.
    if (mainFrame.isVisible()) {
      mainFrame.invalidate();
      mainFrame.pack();
    }
  }

  @Override
  public void addMenuItem(String caption, ActionListener action) {
    mainFrame.addItem(caption, action);
    if (mainFrame.isVisible()) {
      mainFrame.invalidate();
      mainFrame.pack();
    }
  }

  @Override
  public void removeTrayIcon() {
    // Disposing the frame plays the role that removing the icon has in the system-tray version.
    mainFrame.dispose();
  }
}
