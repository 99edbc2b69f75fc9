/*
 * Contract for showing the application as an icon with labelled action items; the caller creates
 * it first and removes it at the end.
 */
package rs.rensania.opensdc.tray;

import java.awt.Image;
import java.awt.event.ActionListener;

public interface Tray {

	public void createTrayIcon(Image icon, String title);

	public void insertMenuItem(String label, int index, ActionListener action);
	
	public void addMenuItem(String label, ActionListener action);
	
	public void removeTrayIcon();

}
