/*
 * Swing window, created only when the OnGUI condition holds, that shows the latest application
 * state as HTML in one label. The constructor subscribes to AppStateMonitor; each update is
 * rendered to text on the thread that delivers it and then put into the label on the Swing event
 * thread.
 */
package rs.rensania.opensdc.ui;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.listener.AppStateMonitor;
import rs.rensania.opensdc.tray.OnGUI;

/**
 * Shows the application state held by {@link AppStateMonitor}: the state and its warnings.
 */
@Component
@Conditional(OnGUI.class)
public class StatusFrame extends JFrame {

	private static final long serialVersionUID = 6403311942385213317L;

	private MessageSource messageSource;
	private JLabel lblState;

	@Autowired
	public StatusFrame(AppStateMonitor monitor, MessageSource messageSource) {
		this.messageSource = messageSource;
		setTitle(getMessage("status"));
		// Closing only hides the frame, so the same Spring bean can be shown again.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.setBorder(new EmptyBorder(15, 15, 15, 15));
		setContentPane(contentPane);
		lblState = new JLabel();
		contentPane.add(lblState, BorderLayout.CENTER);
		monitor.listen(state -> {
			String text = toText(state);
			// Text is built before invokeLater, so message lookups stay off the Swing thread and
			// only setText runs there.
			SwingUtilities.invokeLater(() -> lblState.setText(text));
		});
	}

	private String toText(AppStateMonitor.State state) {
		StringBuilder text = new StringBuilder("<html><b>")
				.append(getMessage("appstate.code." + state.getCode())).append("</b><ul>");
		// Each warning becomes a list item looked up by message key; with no warnings an empty
		// list follows the bold state.
		state.getWarnings().forEach(warning -> text.append("<li>").append(getMessage("appstate.warning." + warning)).append("</li>"));
		return text.append("</ul></html>").toString();
	}

	private String getMessage(String code) {
		return messageSource.getMessage(code, null, null);
	}

}
