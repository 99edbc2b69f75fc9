/*
 * A Swing panel for the daily report: a row of buttons above a scrollable text area. The buttons
 * do no work themselves. Refresh, print-report and close-day each forward to the matching method
 * of the ReportFrame passed in, and their labels come from the MessageSource by key. The layout
 * and fonts are built once, when the constructor calls initUI.
 */
package rs.rensania.opensdc.ui.report;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.geom.AffineTransform;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.springframework.context.MessageSource;

import rs.rensania.opensdc.ui.ReportFrame;

public class DailyReportPanel extends JPanel {
	private static final long serialVersionUID = 1954914633049014871L;
	private Font baseFont;
    private MessageSource messages;
    private JPanel pnlButtons1;
    private JButton btnRefresh;
    private JButton btnCloseDay;
    private JButton btnPrintReport;
    private JScrollPane scrollPane;
    private JTextArea textArea;
    private ReportFrame frame;

    public DailyReportPanel(Font baseFont, MessageSource messages, ReportFrame frame) {
        this.baseFont = baseFont;
        this.messages = messages;
        this.frame = frame;
        initUI();
    }

    private void initUI() {
        // A single column takes all extra width. Of the three rows, only row 1 (the scroll pane)
        // has weight, so it absorbs extra height while the button row keeps its preferred size.
        GridBagLayout gbl_contentPane = new GridBagLayout();
        gbl_contentPane.columnWidths = new int[] { 0, 0 };
        gbl_contentPane.rowHeights = new int[] { 0, 0, 0, 0 };
        gbl_contentPane.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
        gbl_contentPane.rowWeights = new double[] { 0.0, 1.0, 0.0, Double.MIN_VALUE };
        setLayout(gbl_contentPane);

        pnlButtons1 = new JPanel();
        GridBagConstraints gbc_pnlButtons1 = new GridBagConstraints();
        // The panel is anchored WEST and not filled horizontally, so the buttons sit at the left
        // edge instead of being centered.
        gbc_pnlButtons1.anchor = GridBagConstraints.WEST;
        gbc_pnlButtons1.insets = new Insets(0, 0, 5, 0);
        gbc_pnlButtons1.fill = GridBagConstraints.VERTICAL;
        gbc_pnlButtons1.gridx = 0;
        gbc_pnlButtons1.gridy = 0;
        add(pnlButtons1, gbc_pnlButtons1);

        btnRefresh = new JButton(getMessage("refresh"));

        pnlButtons1.add(btnRefresh);
        
        btnCloseDay = new JButton(getMessage("close-day"));
        btnCloseDay.addActionListener(e -> {
        	frame.closeDay();
        });
        
        btnPrintReport = new JButton(getMessage("print-report"));
        btnPrintReport.addActionListener(e -> {
        	frame.printOverview();
        });
        
        // Buttons appear in the order they are added: refresh, print report, close day.
        pnlButtons1.add(btnPrintReport);
        pnlButtons1.add(btnCloseDay);

        btnRefresh.addActionListener(evt -> {
            frame.refresh();
        });

        scrollPane = new JScrollPane();
        GridBagConstraints gbc_scrollPane = new GridBagConstraints();
        gbc_scrollPane.insets = new Insets(0, 0, 5, 0);
        gbc_scrollPane.fill = GridBagConstraints.BOTH;
        gbc_scrollPane.gridx = 0;
        gbc_scrollPane.gridy = 1;
        add(scrollPane, gbc_scrollPane);

        textArea = new JTextArea();
        textArea.setFont(getFont(17));
        scrollPane.setViewportView(textArea);
    }

    private String getMessage(String key) {
        // No message arguments and a null locale are passed, so locale choice is left to the
        // MessageSource implementation.
        return messages.getMessage(key, null, null);
    }

    private Font getFont(float fontSize) {
        // Derives the size, then bold style, then a transform that scales glyph width to 0.8 while
        // keeping height. Text in the area therefore looks condensed.
        Font font = baseFont.deriveFont(fontSize).deriveFont(Font.BOLD)
                .deriveFont(AffineTransform.getScaleInstance(0.8, 1.0));
        return font;
    }
}
