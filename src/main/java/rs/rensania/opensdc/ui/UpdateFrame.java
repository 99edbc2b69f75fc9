/*
 * Displays a small window with a message, a progress bar and a cancel button for a running update.
 * Callers build it through Controller: the with methods collect settings, createFrame builds and
 * shows the window from them, and update, dispose and showMessageDialog then act on that window.
 * In a headless environment createFrame builds nothing and returns null, and those three calls
 * then do nothing.
 */
package rs.rensania.opensdc.ui;

import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import rs.rensania.opensdc.service.TrayService;

public class UpdateFrame extends JFrame {

	private static final long serialVersionUID = 2531749528806941200L;

	private JPanel contentPane;
	private JLabel lblNewLabel;
	private JProgressBar progressBar;
	private JButton btnNewButton;

	public UpdateFrame(String title, String message, String cancel) {
		setIconImage(TrayService.ICON_32);
		setTitle(title);
		// Closing this window exits the application.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 127);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(15, 10, 15, 10));
		setContentPane(contentPane);
		// Column 0 takes all extra width, so the progress bar stretches while the button in column
		// 1 keeps its size beside it. Row 2 absorbs any extra height below.
		GridBagLayout gbl_contentPane = new GridBagLayout();
		gbl_contentPane.columnWidths = new int[] { 0, 0, 0 };
		gbl_contentPane.rowHeights = new int[] { 0, 0, 0, 0 };
		gbl_contentPane.columnWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
		gbl_contentPane.rowWeights = new double[] { 0.0, 0.0, 1.0, Double.MIN_VALUE };
		contentPane.setLayout(gbl_contentPane);

		lblNewLabel = new JLabel(message);
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 0;
		contentPane.add(lblNewLabel, gbc_lblNewLabel);

		progressBar = new JProgressBar();
		GridBagConstraints gbc_progressBar = new GridBagConstraints();
		gbc_progressBar.insets = new Insets(0, 0, 5, 5);
		gbc_progressBar.fill = GridBagConstraints.BOTH;
		gbc_progressBar.gridx = 0;
		gbc_progressBar.gridy = 1;
		contentPane.add(progressBar, gbc_progressBar);

		btnNewButton = new JButton(cancel);
		GridBagConstraints gbc_btnNewButton = new GridBagConstraints();
		gbc_btnNewButton.fill = GridBagConstraints.VERTICAL;
		gbc_btnNewButton.insets = new Insets(0, 0, 5, 0);
		gbc_btnNewButton.gridx = 1;
		gbc_btnNewButton.gridy = 1;
		contentPane.add(btnNewButton, gbc_btnNewButton);
	}

	public void setMaximum(int maximum) {
		progressBar.setMaximum(maximum);
	}

	public void update(int value) {
		progressBar.setValue(value);
	}

	/**
	 * Each call adds another listener, so repeated calls run every registered callback on a click.
	 * onCancel must be non-null, because it is run directly.
	 */
	public void setOnCancel(Runnable onCancel) {
		btnNewButton.addActionListener(e -> {
			onCancel.run();
		});
	}

	/**
	 * Resets the minimum, maximum and value to 0 before setting the flag, so any earlier maximum
	 * is lost.
	 */
	public void setUndeterminate(boolean val) {
		progressBar.setMinimum(0);
		progressBar.setMaximum(0);
		progressBar.setValue(0);
		progressBar.setIndeterminate(val);
	}

	/**
	 * Disables the cancel button when forced is true.
	 */
	public void setForced(boolean forced) {
		btnNewButton.setEnabled(!forced);
	}

	public static Controller controller() {
		return new Controller();
	}

	/**
	 * Holds the settings until createFrame runs and keeps the frame it creates. The private
	 * constructor leaves controller() as the only way to get an instance.
	 */
	public static class Controller {

		private String title;
		private String message;
		private String cancel;
		private boolean undeterminate;
		private int maximum;
		private Runnable onCancel;

		private UpdateFrame frame;

		private Controller() {

		}

		public Controller withTitle(String title) {
			this.title = title;
			return this;
		}

		public Controller withMessage(String message) {
			this.message = message;
			return this;
		}

		public Controller withCancel(String cancel) {
			this.cancel = cancel;
			return this;
		}

		public Controller withUndeterminate(boolean undeterminate) {
			this.undeterminate = undeterminate;
			return this;
		}

		public Controller withMaximum(int maximum) {
			this.maximum = maximum;
			return this;
		}

		public Controller onCancel(Runnable onCancel) {
			this.onCancel = onCancel;
			return this;
		}

		public UpdateFrame createFrame() {
			if (!GraphicsEnvironment.isHeadless()) {
				frame = new UpdateFrame(title, message, cancel);
				// Order matters: setUndeterminate zeroes the maximum, so setMaximum must come
				// after it. For example, a maximum of 100 ends as 100 here, but would end as 0 if
				// set first.
				frame.setUndeterminate(undeterminate);
				frame.setAlwaysOnTop(true);
				frame.setLocationRelativeTo(null);
				frame.setMaximum(maximum);
				frame.setOnCancel(onCancel);
				frame.setVisible(true);
			}
			// Null in a headless environment.
			return frame;
		}

		public void update(int value) {
			if (frame != null) {
				frame.update(value);
			}
		}

		public void dispose() {
			if (frame != null) {
				frame.dispose();
			}
		}

		public void showMessageDialog(String message, int messageType) {
			if (frame != null) {
				// Shows a modal message box over the update window with an empty title.
				// messageType takes JOptionPane message-type constants.
				JOptionPane.showMessageDialog(frame, message, "", messageType);
			}
		}

	}

}
