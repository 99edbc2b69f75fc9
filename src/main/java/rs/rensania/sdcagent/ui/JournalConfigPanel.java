/*
 * Builds a Swing panel for editing journal settings: receipt row length, the GTIN flag, receipt
 * and A4 template paths, and a logo image. initGUI stacks three titled sections in one grid column
 * and fills each control from AgentConfig. Template buttons pick a file through getFile. Logo
 * import, from a file or a URL, goes through getImageUrl to haldleLogo, which opens a modal
 * LogoDialog and shows the result in lblLogo. The label's icon is the only in-memory logo state:
 * getConfiguration writes it as PNG to the configured logo path and returns the other settings as
 * a map keyed by parameter names.
 */
package rs.rensania.sdcagent.ui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.AgentParameter;

/**
 * The controls themselves hold the edited values; nothing is copied out until getConfiguration is
 * called.
 */
public class JournalConfigPanel extends JPanel {

	private static final long serialVersionUID = -5586198684929888217L;

	private static final Logger LOGGER = LoggerFactory.getLogger(JournalConfigPanel.class);

	private JPanel pnlReceiptContent;
	private JLabel lblRowLength;
	private JComboBox<String> cbRowLength;
	private JLabel lblGtin;
	private JCheckBox cbGtin;
	private JLabel lblReceiptTemplate;
	private JTextField txtReceiptTemplate;
	private JButton btnReceiptTemplate;
	private JPanel pnlReceipt;
	private JPanel pnlA4;
	private JPanel pnlA4Content;
	private JLabel lblA4Template;
	private JTextField txtA4Template;
	private JButton btnA4Template;

	/**
	 * Serves both as the source of localized labels through getMessage and of current values
	 * through get and getBoolean; the logo path is read from it again on every load, delete and
	 * save.
	 */
	private AgentConfig agentConfig;
	private JPanel pnlLogo;
	private JPanel pnlLogoContent;
	private JButton btnImportLogo;
	private JScrollPane scpLogo;
	private JLabel lblLogo;
	private JButton btnDeleteLogo;
	private JButton btnImportFromUrl;

	/**
	 * agentConfig must be assigned before initGUI, because every control reads its label or
	 * initial value from it during construction.
	 */
	public JournalConfigPanel(AgentConfig agentConfig) {
		this.agentConfig = agentConfig;
		initGUI();
	}

	/**
	 * The outer grid has one column and three rows. Only row 2, the logo section, has weight 1.0,
	 * so any extra height goes to the logo preview and the receipt and A4 sections keep their
	 * preferred height.
	 */
	private void initGUI() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 1.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		pnlReceipt = new JPanel();
		pnlReceipt.setBorder(
				new TitledBorder(UIManager.getBorder("TitledBorder.border"), agentConfig.getMessage("agent.label.journal.receipt"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlReceipt = new GridBagConstraints();
		gbc_pnlReceipt.insets = new Insets(5, 5, 5, 0);
		gbc_pnlReceipt.fill = GridBagConstraints.BOTH;
		gbc_pnlReceipt.gridx = 0;
		gbc_pnlReceipt.gridy = 0;
		add(pnlReceipt, gbc_pnlReceipt);
		pnlReceipt.setLayout(new BorderLayout(0, 0));

		pnlReceiptContent = new JPanel();
		pnlReceiptContent.setBorder(new EmptyBorder(10, 10, 10, 10));
		pnlReceipt.add(pnlReceiptContent);
		GridBagLayout gbl_pnlReceiptContent = new GridBagLayout();
		gbl_pnlReceiptContent.columnWidths = new int[] { 0, 0, 0, 0 };
		gbl_pnlReceiptContent.rowHeights = new int[] { 0, 0, 0, 0 };
		gbl_pnlReceiptContent.columnWeights = new double[] { 0.0, 1.0, 0.0, Double.MIN_VALUE };
		gbl_pnlReceiptContent.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
		pnlReceiptContent.setLayout(gbl_pnlReceiptContent);

		lblRowLength = new JLabel(agentConfig.getMessage("agent.label.journal.row-length"));
		GridBagConstraints gbc_lblRowLength = new GridBagConstraints();
		gbc_lblRowLength.insets = new Insets(0, 0, 5, 5);
		gbc_lblRowLength.anchor = GridBagConstraints.WEST;
		gbc_lblRowLength.gridx = 0;
		gbc_lblRowLength.gridy = 0;
		pnlReceiptContent.add(lblRowLength, gbc_lblRowLength);

		// The combo lists only the parameter's fixed options. setSelectedItem on a non-editable
		// JComboBox selects only an item equal to one in the model, so a stored value outside the
		// options leaves the first option selected.
		String[] options = AgentParameter.PROP_JOURNAL_ROW_LENGTH.getOptions();
		cbRowLength = new JComboBox<>(new DefaultComboBoxModel<>(options));
		GridBagConstraints gbc_cbRowLength = new GridBagConstraints();
		gbc_cbRowLength.insets = new Insets(0, 0, 5, 5);
		gbc_cbRowLength.anchor = GridBagConstraints.WEST;
		gbc_cbRowLength.gridx = 1;
		gbc_cbRowLength.gridy = 0;
		pnlReceiptContent.add(cbRowLength, gbc_cbRowLength);
		cbRowLength.setSelectedItem(agentConfig.get(AgentParameter.PROP_JOURNAL_ROW_LENGTH));

		lblGtin = new JLabel(agentConfig.getMessage("agent.label.journal.gtin-enabled"));
		GridBagConstraints gbc_lblGtin = new GridBagConstraints();
		gbc_lblGtin.anchor = GridBagConstraints.WEST;
		gbc_lblGtin.insets = new Insets(0, 0, 5, 5);
		gbc_lblGtin.gridx = 0;
		gbc_lblGtin.gridy = 1;
		pnlReceiptContent.add(lblGtin, gbc_lblGtin);

		cbGtin = new JCheckBox("");
		GridBagConstraints gbc_cbGtin = new GridBagConstraints();
		gbc_cbGtin.insets = new Insets(0, 0, 5, 5);
		gbc_cbGtin.anchor = GridBagConstraints.WEST;
		gbc_cbGtin.gridx = 1;
		gbc_cbGtin.gridy = 1;
		pnlReceiptContent.add(cbGtin, gbc_cbGtin);
		// getBoolean maps the stored setting straight to the checkbox; getConfiguration writes it
		// back as "true" or "false".
		cbGtin.setSelected(agentConfig.getBoolean(AgentParameter.PROP_JOURNAL_ITEM_GTIN_ENABLED));

		lblReceiptTemplate = new JLabel(agentConfig.getMessage("agent.label.journal.template"));
		GridBagConstraints gbc_lblReceiptTemplate = new GridBagConstraints();
		gbc_lblReceiptTemplate.anchor = GridBagConstraints.WEST;
		gbc_lblReceiptTemplate.insets = new Insets(0, 0, 0, 5);
		gbc_lblReceiptTemplate.gridx = 0;
		gbc_lblReceiptTemplate.gridy = 2;
		pnlReceiptContent.add(lblReceiptTemplate, gbc_lblReceiptTemplate);

		// The field is read-only and unfocusable, so the path can change only through the "..."
		// button next to it.
		txtReceiptTemplate = new JTextField(agentConfig.get(AgentParameter.PROP_JOURNAL_TEMPLATE_RECEIPT));
		txtReceiptTemplate.setEditable(false);
		txtReceiptTemplate.setFocusable(false);
		GridBagConstraints gbc_txtReceiptTemplate = new GridBagConstraints();
		gbc_txtReceiptTemplate.insets = new Insets(0, 0, 0, 5);
		gbc_txtReceiptTemplate.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtReceiptTemplate.gridx = 1;
		gbc_txtReceiptTemplate.gridy = 2;
		pnlReceiptContent.add(txtReceiptTemplate, gbc_txtReceiptTemplate);
		txtReceiptTemplate.setColumns(10);

		btnReceiptTemplate = new JButton("...");
		GridBagConstraints gbc_btnReceiptTemplate = new GridBagConstraints();
		gbc_btnReceiptTemplate.gridx = 2;
		gbc_btnReceiptTemplate.gridy = 2;
		// The chooser opens in config/templates under the working directory and relativizes the
		// result. With working directory /opt/agent, picking /opt/agent/config/templates/r.vm
		// stores config/templates/r.vm. If the chooser is cancelled or the extension is wrong,
		// getFile returns null and the text stays as it was.
		btnReceiptTemplate.addActionListener((final ActionEvent e) -> {
			File f = getFile(new File("config" + File.separator + "templates"), true, "Velocity Template", "vm");
			if (f != null) {
				txtReceiptTemplate.setText(f.getPath());
			}
		});
		pnlReceiptContent.add(btnReceiptTemplate, gbc_btnReceiptTemplate);

		pnlA4 = new JPanel();
		pnlA4.setBorder(new TitledBorder(null, "A4", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlA4 = new GridBagConstraints();
		gbc_pnlA4.insets = new Insets(5, 5, 5, 0);
		gbc_pnlA4.fill = GridBagConstraints.BOTH;
		gbc_pnlA4.gridx = 0;
		gbc_pnlA4.gridy = 1;
		add(pnlA4, gbc_pnlA4);
		pnlA4.setLayout(new BorderLayout(0, 0));

		pnlA4Content = new JPanel();
		pnlA4Content.setBorder(new EmptyBorder(10, 10, 10, 10));
		pnlA4.add(pnlA4Content, BorderLayout.CENTER);
		GridBagLayout gbl_pnlA4Content = new GridBagLayout();
		gbl_pnlA4Content.columnWidths = new int[] { 0, 0, 0, 0 };
		gbl_pnlA4Content.rowHeights = new int[] { 0, 0 };
		gbl_pnlA4Content.columnWeights = new double[] { 0.0, 1.0, 0.0, Double.MIN_VALUE };
		gbl_pnlA4Content.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		pnlA4Content.setLayout(gbl_pnlA4Content);

		lblA4Template = new JLabel(agentConfig.getMessage("agent.label.journal.template"));
		GridBagConstraints gbc_lblA4Template = new GridBagConstraints();
		gbc_lblA4Template.insets = new Insets(0, 0, 0, 5);
		gbc_lblA4Template.anchor = GridBagConstraints.WEST;
		gbc_lblA4Template.gridx = 0;
		gbc_lblA4Template.gridy = 0;
		pnlA4Content.add(lblA4Template, gbc_lblA4Template);

		txtA4Template = new JTextField(agentConfig.get(AgentParameter.PROP_JOURNAL_TEMPLATE_A4));
		txtA4Template.setFocusable(false);
		txtA4Template.setEditable(false);
		txtA4Template.setColumns(10);
		GridBagConstraints gbc_txtA4Template = new GridBagConstraints();
		gbc_txtA4Template.insets = new Insets(0, 0, 0, 5);
		gbc_txtA4Template.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtA4Template.gridx = 1;
		gbc_txtA4Template.gridy = 0;
		pnlA4Content.add(txtA4Template, gbc_txtA4Template);

		btnA4Template = new JButton("...");
		GridBagConstraints gbc_btnA4Template = new GridBagConstraints();
		gbc_btnA4Template.gridx = 2;
		gbc_btnA4Template.gridy = 0;
		btnA4Template.addActionListener((final ActionEvent e) -> {
			// Same flow as the receipt template, but accepts only files ending in jasper.
			File f = getFile(new File("config" + File.separator + "templates"), true, "Jasper Template", "jasper");
			if (f != null) {
				txtA4Template.setText(f.getPath());
			}
		});
		pnlA4Content.add(btnA4Template, gbc_btnA4Template);

		pnlLogo = new JPanel();
		pnlLogo.setBorder(
				new TitledBorder(null, agentConfig.getMessage("agent.label.journal.logo"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlLogo = new GridBagConstraints();
		gbc_pnlLogo.insets = new Insets(5, 5, 5, 0);
		gbc_pnlLogo.fill = GridBagConstraints.BOTH;
		gbc_pnlLogo.gridx = 0;
		gbc_pnlLogo.gridy = 2;
		add(pnlLogo, gbc_pnlLogo);
		pnlLogo.setLayout(new BorderLayout(0, 0));

		pnlLogoContent = new JPanel();
		pnlLogoContent.setBorder(new EmptyBorder(10, 10, 10, 10));
		pnlLogo.add(pnlLogoContent, BorderLayout.CENTER);
		GridBagLayout gbl_pnlLogoContent = new GridBagLayout();
		gbl_pnlLogoContent.columnWidths = new int[] { 0, 0, 0 };
		// Row 3 has a 73 px minimum height and the only nonzero row weight, so spare space falls
		// below the three buttons in column 0.
		gbl_pnlLogoContent.rowHeights = new int[] { 0, 0, 0, 73, 0 };
		gbl_pnlLogoContent.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		gbl_pnlLogoContent.rowWeights = new double[] { 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
		pnlLogoContent.setLayout(gbl_pnlLogoContent);

		btnImportLogo = new JButton(agentConfig.getMessage("agent.label.journal.logo.import.from-file"));
		GridBagConstraints gbc_btnImportLogo = new GridBagConstraints();
		gbc_btnImportLogo.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnImportLogo.insets = new Insets(0, 0, 5, 5);
		gbc_btnImportLogo.gridx = 0;
		gbc_btnImportLogo.gridy = 0;
		pnlLogoContent.add(btnImportLogo, gbc_btnImportLogo);
		btnImportLogo.addActionListener((final ActionEvent e) -> {
			loadLogoFromFile();
		});

		scpLogo = new JScrollPane();
		GridBagConstraints gbc_pnlLogoWrapper = new GridBagConstraints();
		// Spanning all four rows lets the preview in column 1 run alongside every button, and
		// column weight 1.0 gives it the spare width.
		gbc_pnlLogoWrapper.gridheight = 4;
		gbc_pnlLogoWrapper.fill = GridBagConstraints.BOTH;
		gbc_pnlLogoWrapper.gridx = 1;
		gbc_pnlLogoWrapper.gridy = 0;
		pnlLogoContent.add(scpLogo, gbc_pnlLogoWrapper);

		// A GridBagLayout with default constraints centres its single child, so an image smaller
		// than the viewport sits in the middle rather than the top-left corner.
		JPanel pnlLogoWrapper = new JPanel();
		pnlLogoWrapper.setLayout(new GridBagLayout());
		lblLogo = new JLabel("");
		// Starts empty when no logo file exists or it cannot be decoded, because loadLocalImage
		// then returns null.
		lblLogo.setIcon(loadLocalImage());
		pnlLogoWrapper.add(lblLogo);
		scpLogo.setViewportView(pnlLogoWrapper);

		btnDeleteLogo = new JButton(agentConfig.getMessage("agent.label.journal.logo.delete"));
		btnDeleteLogo.addActionListener((final ActionEvent e) -> {
			// The file is removed at once, not when the configuration is saved. Clearing the icon
			// also stops getConfiguration from writing the logo back.
			new File(agentConfig.get(AgentParameter.PROP_JOURNAL_LOGO_PATH)).delete();
			lblLogo.setIcon(null);
		});

		btnImportFromUrl = new JButton(agentConfig.getMessage("agent.label.journal.logo.import.from-url"));
		btnImportFromUrl.addActionListener((final ActionEvent e) -> {
			loadLogoFromUrl();
		});
		GridBagConstraints gbc_btnImportFromUrl = new GridBagConstraints();
		gbc_btnImportFromUrl.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnImportFromUrl.insets = new Insets(0, 0, 5, 5);
		gbc_btnImportFromUrl.gridx = 0;
		gbc_btnImportFromUrl.gridy = 1;
		pnlLogoContent.add(btnImportFromUrl, gbc_btnImportFromUrl);
		GridBagConstraints gbc_btnDeleteLogo = new GridBagConstraints();
		gbc_btnDeleteLogo.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnDeleteLogo.insets = new Insets(0, 0, 5, 5);
		gbc_btnDeleteLogo.gridx = 0;
		gbc_btnDeleteLogo.gridy = 2;
		pnlLogoContent.add(btnDeleteLogo, gbc_btnDeleteLogo);
	}

	/**
	 * ImageIO.read returns null when no installed reader recognizes the data, so that case is
	 * logged without an exception. An IOException is logged with its cause. Both paths return
	 * null.
	 */
	private ImageIcon loadLocalImage() {
		File source = new File(agentConfig.get(AgentParameter.PROP_JOURNAL_LOGO_PATH));
		if (source.exists()) {
			try {
				BufferedImage img = ImageIO.read(source);
				if (img != null)
					return new ImageIcon(img);
				LOGGER.warn(String.format("Failed to read logo from file [%s]", source.getPath()));
			} catch (IOException e) {
				LOGGER.warn(String.format("Failed to read logo from file [%s]", source.getPath()), e);
			}
		}
		return null;
	}

	/**
	 * Returns null when the chooser returned no file or the file does not exist; otherwise it
	 * converts the file to a file URL, so local and remote logos both go through
	 * ImageIO.read(URL).
	 */
	private URL getImageUrl(final File source) {
		if (source != null && source.exists()) {
			try {
				return source.toURI().toURL();
			} catch (MalformedURLException e) {
				LOGGER.warn("Bad URL", e);
			}
		}
		return null;
	}

	/**
	 * Returns null for null input or text that URL cannot parse, logging the parse failure.
	 */
	private URL getImageUrl(final String source) {
		if (source == null)
			return null;
		try {
			return new URL(source);
		} catch (MalformedURLException e) {
			LOGGER.warn("Bad URL", e);
		}
		return null;
	}

	/**
	 * A null source does nothing. setModal is called before setVisible, so setVisible blocks until
	 * the dialog closes and getLogo is read only afterwards. The window ancestor is cast to
	 * JFrame, so the panel must sit inside a JFrame when this runs. A null result from getLogo
	 * keeps the current logo.
	 */
	private void haldleLogo(final URL source) {
		if (source != null) {
			try {
				BufferedImage img = ImageIO.read(source);
				LogoDialog logoDlg = new LogoDialog((JFrame) SwingUtilities.getWindowAncestor(JournalConfigPanel.this), img, agentConfig);
				logoDlg.setLocationRelativeTo(JournalConfigPanel.this);
				logoDlg.setModal(true);
				logoDlg.setVisible(true);
				if (logoDlg.getLogo() != null) {
					lblLogo.setIcon(new ImageIcon(logoDlg.getLogo()));
				}
			} catch (IOException e) {
				// Read failures are both logged and shown to the user, using the exception's own
				// message as the dialog text.
				LOGGER.warn(String.format("Failed to read logo from file [%s]", source.toExternalForm()), e);
				JOptionPane.showMessageDialog(this, e.getMessage());
			}
		}
	}

	private void loadLogoFromFile() {
		// A null root opens the chooser in its default directory, and relativize false keeps the
		// absolute path. Only names ending in jpg or png are accepted.
		haldleLogo(getImageUrl(getFile(null, false, "Image", "jpg", "png")));
	}

	private void loadLogoFromUrl() {
		// showInputDialog returns null on cancel and an empty string when OK is pressed with no
		// text; both return quietly. Parsing the input here first turns a malformed URL into a
		// visible "Bad URL" message. Otherwise getImageUrl would return null and haldleLogo would
		// silently do nothing.
		String input = JOptionPane.showInputDialog(JournalConfigPanel.this, "URL:");
		if (input == null || input.length() == 0)
			return;

		try {
			new URL(input);
			haldleLogo(getImageUrl(input));
		} catch (MalformedURLException e) {
			JOptionPane.showMessageDialog(JournalConfigPanel.this, "Bad URL");
		}
	}

	/**
	 * Has a side effect: each call with a logo present rewrites the logo file. A write failure is
	 * only logged, and the map is still returned. Template paths are returned exactly as shown in
	 * the fields, relative when chosen through the template buttons.
	 */
	public Map<String, String> getConfiguration() {
		if (lblLogo.getIcon() != null) {
			// This relies on every icon placed on lblLogo wrapping a BufferedImage. The one built
			// in loadLocalImage does, since it is created from ImageIO.read's result.
			BufferedImage img = (BufferedImage) ((ImageIcon) lblLogo.getIcon()).getImage();
			File target = new File(agentConfig.get(AgentParameter.PROP_JOURNAL_LOGO_PATH));
			try {
				// Always encodes as PNG, whatever extension the configured logo path has.
				ImageIO.write(img, "PNG", target);
			} catch (IOException e) {
				LOGGER.warn(String.format("Failed to write logo to file [%s]", target.getPath()), e);
			}
		}
		Map<String, String> params = new HashMap<>();
		params.put(AgentParameter.PROP_JOURNAL_ROW_LENGTH.getName(), cbRowLength.getSelectedItem().toString());
		params.put(AgentParameter.PROP_JOURNAL_ITEM_GTIN_ENABLED.getName(), String.valueOf(cbGtin.isSelected()));
		params.put(AgentParameter.PROP_JOURNAL_TEMPLATE_RECEIPT.getName(), txtReceiptTemplate.getText());
		params.put(AgentParameter.PROP_JOURNAL_TEMPLATE_A4.getName(), txtA4Template.getText());
		return params;
	}

	/**
	 * Shows an open dialog filtered by description and extensions. It returns null when the user
	 * cancels or when the chosen name has none of the extensions. The name is checked again after
	 * approval because the user can type a name or switch to the all-files filter. The check
	 * ignores case, so LOGO.PNG matches png.
	 */
	private File getFile(final File root, final boolean relativize, final String description, final String... extensions) {
		JFileChooser chooser = new JFileChooser(root);
		chooser.setDialogTitle("Select file");

		FileNameExtensionFilter restrict = new FileNameExtensionFilter(description, extensions);
		chooser.setFileFilter(restrict);

		// A null parent centres the chooser on the screen rather than over this panel.
		int r = chooser.showOpenDialog(null);
		File file = null;
		if (r == JFileChooser.APPROVE_OPTION && Stream.of(extensions).filter(e -> chooser.getSelectedFile().getName().toLowerCase().endsWith(e.toLowerCase())).findAny().isPresent()) {
			file = chooser.getSelectedFile();

			if (relativize) {
				// new File("") resolves to the working directory, and the chosen file is expressed
				// relative to it. A file outside that directory gets a path with leading ..
				// segments; for example, /opt/other/t.vm becomes ../other/t.vm from /opt/agent.
				file = new File("").toPath().toAbsolutePath().relativize(file.toPath().toAbsolutePath()).toFile();
			}
		}
		return file;
	}

}
