/*
 * Abstraction over the application's tray menu: create the entry point, add or insert items and
 * separators, and remove it.
 */
package rs.rensania.opensdc.tray;

import java.awt.Image;
import java.awt.event.ActionListener;

public interface Tray {

  void createTrayIcon(Image image, String tooltip);

  void insertMenuItem(String caption, int position, ActionListener action);

  void addMenuItem(String caption, ActionListener action);

  /**
   * Separators default to doing nothing, so implementations need not support them.
   */
  default void addSeparator() {
  }

  default void insertSeparator(int position) {
  }

  void removeTrayIcon();

}
