/*
 * Tray that does nothing, registered only when the OnHeadless condition matches, so callers can
 * use tray methods without a display. Every call is ignored, including separators, which fall back
 * to the interface defaults.
 */
package rs.rensania.opensdc.tray.impl;

import java.awt.Image;
import java.awt.event.ActionListener;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.tray.OnHeadless;
import rs.rensania.opensdc.tray.Tray;

@Component
@Conditional(OnHeadless.class)
public class HeadlessTray implements Tray {
  @Override
  public void createTrayIcon(Image image, String tooltip) {
//    ignore
  }

  @Override
  public void insertMenuItem(String caption, int position, ActionListener action) {
//    ignore
  }

  @Override
  public void addMenuItem(String caption, ActionListener action) {
//    ignore
  }

  @Override
  public void removeTrayIcon() {
//    ignore
  }
}
