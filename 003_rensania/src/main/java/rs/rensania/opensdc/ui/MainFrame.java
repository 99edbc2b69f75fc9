/*
 * Builds a window with a fixed header, the ICON_64 image above the application name in large bold
 * text, and below it a vertical column of full-width buttons. Callers append or insert buttons one
 * at a time. Each button is wrapped in its own panel with a spacer above it, so positions in the
 * column count whole items, not separate spacers and buttons.
 */
package rs.rensania.opensdc.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;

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
	private JPanel wrapperPanel;
	private JPanel contentPanel;
	private JLabel lblNewLabel;

	public MainFrame(String title, String applicationName) {
		
		setIconImage(TrayService.ICON_32);
		setTitle(title);
		// Initial size only; a later pack replaces it with the preferred size of the contents.
		setBounds(100, 100, 450, 300);
		wrapperPanel = new JPanel();
		wrapperPanel.setBorder(new EmptyBorder(15, 5, 5, 5));
		wrapperPanel.setLayout(new BorderLayout(0, 0));
		setContentPane(wrapperPanel);
		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(10, 20, 20, 20));
		wrapperPanel.add(contentPanel, BorderLayout.CENTER);
		BoxLayout layout = new BoxLayout(contentPanel, BoxLayout.Y_AXIS);
		contentPanel.setLayout(layout);
		
		JPanel header = new JPanel();
		header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
		// The header sits in the NORTH slot and the buttons in CENTER, so the header stays on top
		// however many buttons are added.
		wrapperPanel.add(header, BorderLayout.NORTH);
		
		lblNewLabel = new JLabel(applicationName);
		lblNewLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		lblNewLabel.setFont(new Font("Roboto Cn", Font.BOLD, 30));
		JLabel icon = new JLabel(new ImageIcon(TrayService.ICON_64));
		icon.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		header.add(icon);
		header.add(Box.createRigidArea(new Dimension(5, 10)));
		header.add(lblNewLabel);
		
	}

	public void addItem(String label, ActionListener action) {
		contentPanel.add(createButton(label, action));
	}
	
	public void insertItem(String label, ActionListener action, int index) {
		// Each item is one component, so index counts items. With three buttons, 0 puts the new
		// one first and 3 appends it. -1 also appends, and anything below -1 or above the count
		// throws IllegalArgumentException.
		contentPanel.add(createButton(label, action), index);
	}
	
	private JPanel createButton(String label, ActionListener action) {
		JPanel group = new JPanel();
		group.setLayout(new BoxLayout(group, BoxLayout.Y_AXIS));
		JButton button = new JButton(label);
		// Unlimited width lets the vertical BoxLayout stretch the button across the column, while
		// the 35-pixel cap keeps its height fixed.
		button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 35));
		button.addActionListener(action);
		button.setFont(new Font("Roboto Cn", Font.PLAIN, 22));
		button.setAlignmentX(Component.CENTER_ALIGNMENT);
		// The 10-pixel-high rigid area keeps consecutive buttons apart.
		group.add(Box.createRigidArea(new Dimension(5, 10)));
		group.add(button);
		return group;
	}
}
