/*
 * Main window with a header holding the 64-pixel tray icon and the application name above a
 * vertical column of wide buttons. Buttons are added, inserted or removed by their label; each
 * label maps to one panel holding a 10-pixel spacer and the button, kept in items so it can be
 * found again. Because createButton reuses the stored panel for a known label, adding the same
 * label twice moves the existing button, and the second action is ignored.
 */
package rs.rensania.opensdc.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import rs.rensania.opensdc.service.TrayService;

public class MainFrame extends JFrame {

	private static final long serialVersionUID = -5359791378798125339L;
	/**
	 * Maps each label to its button panel, so labels act as unique keys; removeItem finds only
	 * labels still stored here.
	 */
	private Map<String, JPanel> items = new HashMap<String, JPanel>();

	private JPanel wrapperPanel;
	private JPanel contentPanel;
	private JLabel lblApplicationName;

	public MainFrame(String title, String applicationName) {
		setIconImage(TrayService.ICON_32);
		setTitle(title);
		setBounds(100, 100, 450, 300);
		this.wrapperPanel = new JPanel();
		this.wrapperPanel.setBorder(new EmptyBorder(15, 5, 5, 5));
		this.wrapperPanel.setLayout(new BorderLayout(0, 0));
		setContentPane(this.wrapperPanel);
		
		this.contentPanel = new JPanel();
		this.contentPanel.setBorder(new EmptyBorder(10, 20, 20, 20));
		this.wrapperPanel.add(this.contentPanel, BorderLayout.CENTER);
		BoxLayout boxLayout = new BoxLayout(this.contentPanel, BoxLayout.Y_AXIS);
		this.contentPanel.setLayout(boxLayout);

		JPanel header = new JPanel();
		header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
		wrapperPanel.add(header, BorderLayout.NORTH);
		
		this.lblApplicationName = new JLabel(applicationName);
		lblApplicationName.setAlignmentX(Component.CENTER_ALIGNMENT);
		lblApplicationName.setFont(new Font("Roboto Cn", Font.BOLD, 30));
		
		JLabel icon = new JLabel(new ImageIcon(TrayService.ICON_64));
		icon.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		header.add(icon);
		header.add(Box.createRigidArea(new Dimension(5, 10)));
		header.add(lblApplicationName);
	}
	
	public void addItem(String label, ActionListener action) {
		contentPanel.add(createButton(label, action));
	}
	
	public void insertItem(String label, ActionListener action, int index) {
		try {
			// An index at or past the current count puts the button at the top, not the end; for
			// example, index 5 with 3 buttons inserts at 0.
			if(index < contentPanel.getComponents().length)
				contentPanel.add(createButton(label, action), index);
			else
				contentPanel.add(createButton(label, action), 0);
		}
		catch(Exception e) {
			// An index that Container.add rejects, such as -2, lands here, and the button is
			// appended instead.
			contentPanel.add(createButton(label, action));
			e.printStackTrace();
		}
	}
	
	public boolean removeItem(String label) {
		JPanel group = items.get(label);
		if(group != null) {
			this.contentPanel.remove(group);
			items.remove(label);
			return true;
		}
		// Reached for a label that was never added or was already removed.
		return false;
	}
	
	private JPanel createButton(String label, ActionListener action) {
		JPanel group = items.get(label);
		if(group == null) {
			group = new JPanel();
			group.setLayout(new BoxLayout(group, BoxLayout.Y_AXIS));
			JButton button = new JButton(label);
			
			button.setSize(new Dimension(200, 20));
			// Unlimited maximum width lets the vertical BoxLayout stretch the button across the
			// column, while its height is capped at 35 pixels.
			button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 35));
			button.addActionListener(action);
			button.setFont(new Font("Roboto Cn", Font.PLAIN, 22));
			button.setAlignmentX(Component.CENTER_ALIGNMENT);

			group.add(Box.createRigidArea(new Dimension(5, 10)));
			group.add(button);
			
			items.put(label, group);
		}
		return group;
	}
}
