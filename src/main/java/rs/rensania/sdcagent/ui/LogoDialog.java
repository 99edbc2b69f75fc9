/*
 * A modal-free dialog previews an image scaled to a width picked from a combo box and hands back
 * the shown image when OK is pressed. The three-argument constructor builds the widgets first and
 * then shows the source image, shrunk to the preferred width if it is wider. Each change in the
 * combo box rescales the untouched source image into the preview label. On OK the image in the
 * label becomes the result that getLogo returns; Cancel or closing leaves that result null.
 */
package rs.rensania.sdcagent.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import org.imgscalr.Scalr;

import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.AgentParameter;

public class LogoDialog extends JDialog {

	private static final long serialVersionUID = 5000859777200206281L;
	
	/**
	 * Upper end of the width choices offered in the combo box, which start at 100 and step by 10.
	 */
	private static final int MAX_WIDTH = 600;
	/**
	 * Width selected at start; setLogo also uses it as the limit above which the source is shrunk.
	 */
	private static final int PREFERRED_WIDTH = 450;
	
	private final JPanel contentPanel = new JPanel();
	private JComboBox<String> cbSize;
	private JLabel lblLogo;
	
	/**
	 * Kept unscaled, so every resize starts from the original pixels rather than from an earlier
	 * resized copy.
	 */
	private BufferedImage sourceImg;
	/**
	 * Assigned only in handleOK, because the methods that resize use local variables of the same
	 * name.
	 */
	private BufferedImage targetImg;
	
	private AgentConfig appCfg;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			LogoDialog dialog = new LogoDialog();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * initGUI must run before setLogo, since setLogo reads the combo box selection and the logo
	 * label that initGUI creates.
	 */
	public LogoDialog(JFrame owner, BufferedImage img, AgentConfig appCfg) {
		super(owner);
		sourceImg = img;
		this.appCfg = appCfg;
		initGUI();
		setLogo();
	}
	
	/**
	 * Create the dialog.
	 */
	public LogoDialog() {
		initGUI();
	}
	

	
	/**
	 * Falls back to the key itself when no config was given.
	 */
	private String msg(String key) {
		return appCfg != null ? appCfg.getMessage(key) : key;
	}

	private void initGUI() {
		setTitle(msg("agent.label.journal.logo.import"));
		setBounds(100, 100, 500, 500);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Two columns and two rows; the weights of 1.0 give all extra space to the second column
		// and the second row, where the preview sits.
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[]{19, 28, 0};
		gbl_contentPanel.rowHeights = new int[]{20, 183, 0};
		gbl_contentPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_contentPanel);
		{
			JLabel lblSize = new JLabel(msg("agent.label.journal.logo.import.size"));
			GridBagConstraints gbc_lblSize = new GridBagConstraints();
			gbc_lblSize.anchor = GridBagConstraints.WEST;
			gbc_lblSize.insets = new Insets(0, 0, 5, 5);
			gbc_lblSize.gridx = 0;
			gbc_lblSize.gridy = 0;
			contentPanel.add(lblSize, gbc_lblSize);
		}
		{
			cbSize = new JComboBox<String>();
			cbSize.setModel(new DefaultComboBoxModel<String>(
					new AgentParameter.Interval(100, MAX_WIDTH, 10).getOptions()) );

			cbSize.setSelectedItem(String.valueOf(PREFERRED_WIDTH));
			GridBagConstraints gbc_comboBox = new GridBagConstraints();
			gbc_comboBox.anchor = GridBagConstraints.WEST;
			gbc_comboBox.insets = new Insets(0, 0, 5, 0);
			gbc_comboBox.gridx = 1;
			gbc_comboBox.gridy = 0;
			contentPanel.add(cbSize, gbc_comboBox);
			// Rescales from the source image on every selection event of the combo box.
			cbSize.addItemListener(e -> processImage());
		}
		{
			JScrollPane scpLogo = new JScrollPane();
			GridBagConstraints gbc_scpLogo = new GridBagConstraints();
			gbc_scpLogo.fill = GridBagConstraints.BOTH;
			gbc_scpLogo.gridwidth = 2;
			gbc_scpLogo.insets = new Insets(0, 0, 0, 5);
			gbc_scpLogo.gridx = 0;
			gbc_scpLogo.gridy = 1;
			contentPanel.add(scpLogo, gbc_scpLogo);
			JPanel pnlLogoWrapper = new JPanel();
			scpLogo.setViewportView(pnlLogoWrapper);
			// A GridBagLayout with default constraints keeps the label centred when the image is
			// smaller than the viewport.
			GridBagLayout gbl_pnlLogoWrapper = new GridBagLayout();
			pnlLogoWrapper.setLayout(gbl_pnlLogoWrapper);
			lblLogo = new JLabel("");
			pnlLogoWrapper.add(lblLogo);
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton btnOk = new JButton("OK");
				btnOk.addActionListener(e -> handleOK() );
				buttonPane.add(btnOk);
				getRootPane().setDefaultButton(btnOk);
			}
			{
				JButton btnCancel = new JButton(msg("cancel"));
				btnCancel.addActionListener(e -> dispose() );
				buttonPane.add(btnCancel);
			}
		}
	}

	private void processImage() {
		// Unlike setLogo this always resizes, so it also scales up: a 300-pixel-wide source with
		// 500 selected becomes 500 wide, with the height kept in proportion.
		BufferedImage targetImg = Scalr.resize(sourceImg, Scalr.Mode.FIT_TO_WIDTH, 
				Integer.parseInt(cbSize.getSelectedItem().toString()));
		lblLogo.setIcon(new ImageIcon(targetImg));
	}
	
	private void setLogo() {
		if (sourceImg==null) return;

		BufferedImage targetImg = null;
		int prefWidth = Integer.parseInt(cbSize.getSelectedItem().toString());
		// For example, an 800-pixel-wide source with 450 selected is shrunk to 450 wide, while a
		// 300-pixel-wide one is shown as it is.
		if (sourceImg.getWidth() <= prefWidth) {
			targetImg = sourceImg; // do not scale up
		} else {
			targetImg = Scalr.resize(sourceImg, Scalr.Mode.FIT_TO_WIDTH, prefWidth);
		}
		
		lblLogo.setIcon(new ImageIcon(targetImg));
	}
	
	private void handleOK() {
		// Takes exactly the preview currently shown, so the result matches what the user saw at
		// the chosen width.
		targetImg = (BufferedImage) ((ImageIcon) lblLogo.getIcon()).getImage();
		dispose();						
	}

	/**
	 * Null until OK has been pressed, so it is null after Cancel or after closing the window.
	 */
	public Image getLogo() {
		return targetImg;
	}

}
