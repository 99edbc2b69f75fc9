/*
 * Swing window with the icon on the left, a bold title on top, the wrapped read-only message in
 * the centre and a right-aligned button at the bottom. The constructor only builds it; callers
 * make it visible, and the button disposes it.
 */
package rs.rensania.opensdc.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Shows a message (e.g. a TaxCore ShowMessage command): icon, title, text and a close button.
 */
public class MessageFrame extends JFrame {

	private static final long serialVersionUID = -4520368215367815931L;

	public MessageFrame(Icon icon, String title, String message, String buttonLabel) {
		// Fixed 450 by 220 pixel window at screen position 100,100; longer text scrolls inside
		// instead of enlarging it.
		setBounds(100, 100, 450, 220);
		JPanel contentPane = new JPanel(new BorderLayout(15, 10));
		contentPane.setBorder(new EmptyBorder(15, 10, 10, 10));
		setContentPane(contentPane);

		contentPane.add(new JLabel(icon), BorderLayout.WEST);

		JLabel lblTitle = new JLabel(title);
		lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD));
		contentPane.add(lblTitle, BorderLayout.NORTH);

		JTextArea txtMessage = new JTextArea(message);
		txtMessage.setEditable(false);
		txtMessage.setLineWrap(true);
		txtMessage.setWrapStyleWord(true);
		// The text area, the scroll pane and its viewport are all non-opaque, so the message shows
		// on the window background like a label.
		txtMessage.setOpaque(false);
		JScrollPane scrollPane = new JScrollPane(txtMessage);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setOpaque(false);
		contentPane.add(scrollPane, BorderLayout.CENTER);

		JButton btnClose = new JButton(buttonLabel);
		// Disposing, rather than hiding, releases the window, so each message needs a new frame.
		btnClose.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttons.add(btnClose);
		contentPane.add(buttons, BorderLayout.SOUTH);
	}

}
