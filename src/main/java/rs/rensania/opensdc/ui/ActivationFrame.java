/*
 * Swing window that lets the user activate either by scanning a QR code built from an activation
 * link or by typing a key and choosing a license period. The constructor stores the link, message
 * source and service, and initGUI then lays out a title, an explanation, a tabbed pane and an
 * Activate/Cancel button row. The Activate handler picks the path by the selected tab index: 0
 * asks the service for the current status, and 1 validates the key form and calls the service to
 * activate. A Registered status closes the window; other outcomes show a dialog or inline error
 * text.
 */
package rs.rensania.opensdc.ui;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;

import rs.rensania.opensdc.service.SDCActivationService;

public class ActivationFrame extends JFrame {

	private static final long serialVersionUID = 5376947251686747192L;
	private static final Logger LOGGER = LoggerFactory.getLogger(ActivationFrame.class);
	
	private JPanel contentPane;
	private JTextPane lblMessage;
	private JTabbedPane tabbedPane;
	private String activationLink;
	private MessageSource messages;
	private SDCActivationService service;
	private JLabel lblKey;
	private JTextField txtKey;
	private JPanel pnlButtons;
	private JButton btnActivate;
	private JButton btnCancel;
	private JLabel lblTitle;
	private JLabel lblPeriod;
	private JComboBox<ActivationFrame.CBValue> cbPeriod;
	private JLabel lblKeyError;
	
	/**
	 * Resolves a key with no arguments and a null locale; with this MessageSource overload an
	 * unknown key raises NoSuchMessageException instead of returning null, so every key used here
	 * must exist.
	 */
	private String getMessage(String message) {
		return messages.getMessage(message, null, null);
	}
	
	public ActivationFrame(String activationLink, MessageSource messages, SDCActivationService service) {
		this.activationLink = activationLink;
		this.messages = messages;
		this.service = service;
		setTitle(getMessage("activation"));
		initGUI();
	}
	
	private void initGUI() {
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 400, 480);

		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(20, 20, 20, 20));
		setContentPane(contentPane);
		GridBagLayout gbl_contentPane = new GridBagLayout();
		gbl_contentPane.columnWidths = new int[]{0, 0};
		gbl_contentPane.rowHeights = new int[]{0, 0, 0, 0, 0};
		gbl_contentPane.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		// Rows 2 and 3 (tabs and buttons) share all spare height; the trailing Double.MIN_VALUE
		// entries belong to the extra row and column.
		gbl_contentPane.rowWeights = new double[]{0.0, 0.0, 1.0, 1.0, Double.MIN_VALUE};
		contentPane.setLayout(gbl_contentPane);
		
		lblTitle = new JLabel(getMessage("activation.label.title"));
		GridBagConstraints gbc_lblTitle = new GridBagConstraints();
		gbc_lblTitle.insets = new Insets(0, 0, 5, 0);
		gbc_lblTitle.gridx = 0;
		gbc_lblTitle.gridy = 0;
		contentPane.add(lblTitle, gbc_lblTitle);
		lblTitle.setFont(lblTitle.getFont().deriveFont(16.0f).deriveFont(Font.BOLD));
		
		lblMessage = new JTextPane();
		lblMessage.setEditable(false);
		lblMessage.setFocusable(false);
		lblMessage.setOpaque(false);
		lblMessage.setText(getMessage("activation.label.explanation"));
		GridBagConstraints gbc_lblMessage = new GridBagConstraints();
		gbc_lblMessage.insets = new Insets(0, 0, 5, 0);
		gbc_lblMessage.fill = GridBagConstraints.BOTH;
		gbc_lblMessage.gridx = 0;
		gbc_lblMessage.gridy = 1;
		contentPane.add(lblMessage, gbc_lblMessage);
		lblMessage.setFont(lblMessage.getFont().deriveFont(13.0f));
		
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
		gbc_tabbedPane.insets = new Insets(0, 0, 5, 0);
		gbc_tabbedPane.fill = GridBagConstraints.BOTH;
		gbc_tabbedPane.gridx = 0;
		gbc_tabbedPane.gridy = 2;
		contentPane.add(tabbedPane, gbc_tabbedPane);
		
		pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		GridBagConstraints gbc_pnlButtons = new GridBagConstraints();
		gbc_pnlButtons.fill = GridBagConstraints.BOTH;
		gbc_pnlButtons.gridx=0;
		gbc_pnlButtons.gridy=3;
		contentPane.add(pnlButtons, gbc_pnlButtons);
		
		btnActivate = new JButton(getMessage("activation.btn.activate"));
		// Tab index 0 is the QR tab and index 1 the key tab, as set by the insertion order at the
		// end of initGUI; any other index does nothing.
		btnActivate.addActionListener(e -> {
			if(this.tabbedPane.getSelectedIndex() == 0) {
				activateUsingQRCode();
			}
			else if(this.tabbedPane.getSelectedIndex() == 1) {
				activateUsingActivationKey();
			}
		});
		pnlButtons.add(btnActivate);
		
		// Pressing Enter in the key field submits the form through Activate.
		getRootPane().setDefaultButton(btnActivate);

		btnCancel = new JButton(getMessage("cancel"));
		btnCancel.addActionListener(e -> {
			dispose();
		});
		pnlButtons.add(btnCancel);
		
		// The indices checked in the Activate handler depend on this order.
		addQRCodeTab();
		addActivationKeyTab();
	}
	
	private void addQRCodeTab() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
		
		QRCodeWriter barcodeWriter = new QRCodeWriter();
		try {
			// Encodes the link into a 200x200 pixel QR matrix, which is then turned into a
			// black-and-white image.
			BitMatrix bitMatrix = barcodeWriter.encode(this.activationLink, BarcodeFormat.QR_CODE, 200, 200);
			BufferedImage qrCodeImage = MatrixToImageWriter.toBufferedImage(bitMatrix);
			JLabel qrCode = new JLabel(new ImageIcon(qrCodeImage));
			panel.add(qrCode, BorderLayout.CENTER);
		} catch (Exception e) {
			panel.add(new JLabel("Failed to generate QR code: " + e.getMessage()), BorderLayout.CENTER);
			LOGGER.warn("Failed to generate QR code", e);
		}
		this.tabbedPane.addTab(getMessage("activation.label.qr-code"), panel);
	}
	
	private void addActivationKeyTab() {
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
		this.tabbedPane.addTab(getMessage("activation.label.key"), panel);
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[]{0, 0};
		// The first row is fixed at 57 pixels and the prompt is anchored to its bottom-left, so it
		// sits just above the text field.
		gbl_panel.rowHeights = new int[]{57, 0, 0, 0, 0, 0};
		gbl_panel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		panel.setLayout(gbl_panel);
		
		lblKey = new JLabel(getMessage("activation.label.insert-key"));
		GridBagConstraints gbc_lblKey = new GridBagConstraints();
		gbc_lblKey.anchor = GridBagConstraints.SOUTHWEST;
		gbc_lblKey.insets = new Insets(0, 0, 5, 0);
		gbc_lblKey.gridx = 0;
		gbc_lblKey.gridy = 0;
		panel.add(lblKey, gbc_lblKey);
		
		txtKey = new JTextField();
		GridBagConstraints gbc_txtKey = new GridBagConstraints();
		gbc_txtKey.insets = new Insets(0, 0, 5, 0);
		gbc_txtKey.anchor = GridBagConstraints.NORTH;
		gbc_txtKey.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtKey.gridx = 0;
		gbc_txtKey.gridy = 1;
		panel.add(txtKey, gbc_txtKey);
		txtKey.setColumns(10);
		
		lblPeriod = new JLabel(getMessage("activation.label.license-type"));
		GridBagConstraints gbc_lblPeriod = new GridBagConstraints();
		gbc_lblPeriod.insets = new Insets(0, 0, 5, 0);
		gbc_lblPeriod.anchor = GridBagConstraints.WEST;
		gbc_lblPeriod.gridx = 0;
		gbc_lblPeriod.gridy = 2;
		panel.add(lblPeriod, gbc_lblPeriod);
		
		// Each option pairs a period code ("3" or "12") sent to the service with a localized label
		// that the combo shows through CBValue.toString.
		cbPeriod = new JComboBox<CBValue>(new DefaultComboBoxModel<>(new CBValue[] {new CBValue("3", getMessage("activation.option.license-type.3")), new CBValue("12", getMessage("activation.option.license-type.12"))}));
		// With nothing preselected the user must choose; activateUsingActivationKey reports index
		// -1 as an error.
		cbPeriod.setSelectedIndex(-1);
		GridBagConstraints gbc_cbPeriod = new GridBagConstraints();
		gbc_cbPeriod.insets = new Insets(0, 0, 5, 0);
		gbc_cbPeriod.anchor = GridBagConstraints.WEST;
		gbc_cbPeriod.gridx = 0;
		gbc_cbPeriod.gridy = 3;
		panel.add(cbPeriod, gbc_cbPeriod);
		
		// Inline error text, written by both activation paths when the service throws; it starts
		// empty.
		lblKeyError = new JLabel("");
		lblKeyError.setForeground(Color.RED);
		GridBagConstraints gbc_lblError = new GridBagConstraints();
		gbc_lblError.anchor = GridBagConstraints.WEST;
		gbc_lblError.gridx = 0;
		gbc_lblError.gridy = 4;
		panel.add(lblKeyError, gbc_lblError);
	}
	
	/**
	 * The field value is what the service receives, and text is what is displayed; the constructor
	 * takes value first.
	 */
	private static class CBValue {
		String text;
		String value;
		
		CBValue(String value, String text) {
			this.value = value;
			this.text = text;
		}
		
		@Override
		public String toString() {
			return text;
		}
	}
	
	/**
	 * Sends nothing from the form; it only asks the service whether activation through the QR link
	 * has completed.
	 */
	private void activateUsingQRCode() {
		try {
			SDCActivationService.ActivationStatus status = service.getActivationStatus();
			if(status == SDCActivationService.ActivationStatus.Registered) {
				dispose();
			} else if(status == SDCActivationService.ActivationStatus.Unregistered) {
				// Still Unregistered means the QR flow is not done, so the explanation is shown
				// again as a warning.
				JOptionPane.showMessageDialog(this, getMessage("activation.label.explanation"), getMessage("activation.label.title"), JOptionPane.WARNING_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(this, status.name(), getMessage("activation.label.title"), JOptionPane.ERROR_MESSAGE);
			}
		} catch (SDCActivationService.ActivationException e) {
			// A non-null code is looked up as a message key; otherwise the exception's own message
			// is shown.
			if(e.getCode() != null)
				lblKeyError.setText(getMessage(e.getCode()));
			else
				lblKeyError.setText(e.getMessage());
			LOGGER.warn("Activation using QR code failed", e);
		}
	}
	
	private void activateUsingActivationKey() {
		// Checks run in order, so an empty key is reported before a missing period. A key of only
		// spaces has length above zero and passes.
		if(txtKey.getText().length() == 0)
			lblKeyError.setText(getMessage("activation.error.key-missing"));
		else if(cbPeriod.getSelectedIndex() == -1)
			lblKeyError.setText(getMessage("activation.error.period-missing"));
		else {
			// The index is not -1 here, so a CBValue is selected; for example, the 12 option
			// yields period "12".
			String period = ((CBValue) cbPeriod.getSelectedItem()).value;
			try {
				SDCActivationService.ActivationStatus status = service.activate(txtKey.getText(), period);
				if(status == SDCActivationService.ActivationStatus.Registered) {
					dispose();
				} else if(status == SDCActivationService.ActivationStatus.Rejected) {
					// A refused key is reported inline rather than in a dialog.
					lblKeyError.setText(getMessage("activation.error.bad-key"));
				} else {
					// Any other status is shown by its raw enum name.
					JOptionPane.showMessageDialog(this, status.name(), getMessage("activation.label.title"), JOptionPane.ERROR_MESSAGE);
				}
			} catch (SDCActivationService.ActivationException e) {
				if(e.getCode() != null)
					lblKeyError.setText(getMessage(e.getCode()));
				else
					lblKeyError.setText(e.getMessage());
				LOGGER.warn("Activation using key failed", e);
			}
		}
	}
}
