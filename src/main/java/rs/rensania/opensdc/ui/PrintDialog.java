/*
 * Collects print settings in a modal dialog opened through showDialog: printer, report format,
 * font, font size, and left and top margins. Every control is pre-filled from the caller's
 * Properties, with fixed defaults where a key is absent. On OK, the chosen printer name is matched
 * against the printers the Java print service lookup reports at that moment. A match yields an
 * immutable Params and writes each choice back into the same Properties object; no match keeps the
 * dialog open. Any format other than receipt disables the font, font-size and left-margin boxes,
 * while the top margin stays editable.
 */
package rs.rensania.opensdc.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.print.PrinterJob;
import java.util.List;
import java.util.Properties;

import javax.print.PrintService;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.springframework.context.MessageSource;

import rs.rensania.opensdc.print.FontRegistry;
import rs.rensania.opensdc.print.FontRegistry.FontEntry;

public class PrintDialog extends JDialog {
    private static final long serialVersionUID = 5978076920810264264L;

    /**
     * These format keys serve two roles: they are message keys for the visible labels, and they
     * are the values stored under report.format and returned in Params.
     */
    public static final String FORMAT_RECEIPT = "report.format.receipt";
    public static final String FORMAT_A4 = "report.format.a4";

    private final JPanel contentPanel = new JPanel();
    private JComboBox<ValueObject> cbFormat;
    private JComboBox<String> cbPrinter;

    /**
     * Stays null until btnOKPressed succeeds. showDialog returns this field, so Cancel or closing
     * the window yields null.
     */
    private Params params;
    /**
     * The caller's Properties object. The constructor reads it for initial selections, and
     * btnOKPressed overwrites its keys.
     */
    private Properties props;
    private JComboBox<String> cbFontSize;
    private JComboBox<String> cbLeftMargin;
    private JComboBox<FontEntry> cbFont;
    private JComboBox<String> cbTopMargin;

    /**
     * Private, so dialogs are created only inside this class, as showDialog does.
     */
    private PrintDialog(MessageSource messages, JFrame parent, String title, Properties props) {
        super(parent);

        setTitle(title);

        this.props = props;

        setBounds(100, 100, 450, 270);
        getContentPane().setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        GridBagLayout gbl_contentPanel = new GridBagLayout();
        gbl_contentPanel.columnWidths = new int[]{0, 0, 0};
        gbl_contentPanel.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0};
        gbl_contentPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
        gbl_contentPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        contentPanel.setLayout(gbl_contentPanel);

        JLabel lblChoosePrinter = new JLabel(messages.getMessage("report.printer", null, null));
        GridBagConstraints gbc_lblChoosePrinter = new GridBagConstraints();
        gbc_lblChoosePrinter.insets = new Insets(0, 0, 5, 5);
        gbc_lblChoosePrinter.anchor = GridBagConstraints.WEST;
        gbc_lblChoosePrinter.gridx = 0;
        gbc_lblChoosePrinter.gridy = 0;
        contentPanel.add(lblChoosePrinter, gbc_lblChoosePrinter);

        cbPrinter = new JComboBox<>();
        // The list holds the names of the print services found when the dialog opens, in lookup
        // order, and the first name is selected by default.
        cbPrinter.setModel(new DefaultComboBoxModel<>(getListPrintServicesNames()));

        String printer = props.getProperty("report.printer");
        if (printer != null) {
            // On a non-editable combo box, setSelectedItem takes effect only when the model holds
            // an equal item. A saved printer that is no longer listed therefore leaves the first
            // printer selected.
            cbPrinter.setSelectedItem(printer);
        }

        GridBagConstraints gbc_cbPrinter = new GridBagConstraints();
        gbc_cbPrinter.insets = new Insets(0, 0, 5, 0);
        gbc_cbPrinter.fill = GridBagConstraints.HORIZONTAL;
        gbc_cbPrinter.gridx = 1;
        gbc_cbPrinter.gridy = 0;
        contentPanel.add(cbPrinter, gbc_cbPrinter);

        JLabel lblFormat = new JLabel(messages.getMessage("report.format", null, null));
        GridBagConstraints gbc_lblFormat = new GridBagConstraints();
        gbc_lblFormat.anchor = GridBagConstraints.WEST;
        gbc_lblFormat.insets = new Insets(0, 0, 5, 5);
        gbc_lblFormat.gridx = 0;
        gbc_lblFormat.gridy = 1;
        contentPanel.add(lblFormat, gbc_lblFormat);

        cbFormat = new JComboBox<>();
        cbFormat.setModel(new DefaultComboBoxModel<>(new ValueObject[]{
                new ValueObject(messages.getMessage(PrintDialog.FORMAT_RECEIPT, null, null),
                        PrintDialog.FORMAT_RECEIPT),
                new ValueObject(messages.getMessage(PrintDialog.FORMAT_A4, null, null), PrintDialog.FORMAT_A4)}));

        String format = props.getProperty("report.format");
        if (format != null) {
            // The placeholder label does not matter, because ValueObject.equals compares only
            // value. An unknown saved format leaves the first entry, receipt, selected.
            cbFormat.setSelectedItem(new ValueObject(format, format));
        }

        GridBagConstraints gbc_cbFormat = new GridBagConstraints();
        gbc_cbFormat.insets = new Insets(0, 0, 5, 0);
        gbc_cbFormat.anchor = GridBagConstraints.WEST;
        gbc_cbFormat.gridx = 1;
        gbc_cbFormat.gridy = 1;
        contentPanel.add(cbFormat, gbc_cbFormat);

        JLabel lblFont = new JLabel("Font");
        GridBagConstraints gbc_lblFont = new GridBagConstraints();
        gbc_lblFont.anchor = GridBagConstraints.WEST;
        gbc_lblFont.insets = new Insets(0, 0, 5, 5);
        gbc_lblFont.gridx = 0;
        gbc_lblFont.gridy = 2;
        contentPanel.add(lblFont, gbc_lblFont);

        cbFont = new JComboBox<>();
        List<FontEntry> fonts = FontRegistry.getMonospacedFonts();
        cbFont.setModel(new DefaultComboBoxModel<>(fonts.toArray(new FontEntry[] {})));

        // Without a saved name, a fixed default font name is tried. If no listed monospaced font
        // has exactly the wanted name, the first font in the list stays selected.
        String fontName = props.getProperty("report.font-name", "IBM Plex");
        fonts.stream().filter(f -> f.getName().equals(fontName)).findAny().ifPresent(cbFont::setSelectedItem);

        GridBagConstraints gbc_cbFont = new GridBagConstraints();
        gbc_cbFont.anchor = GridBagConstraints.WEST;
        gbc_cbFont.insets = new Insets(0, 0, 5, 0);
        gbc_cbFont.gridx = 1;
        gbc_cbFont.gridy = 2;
        contentPanel.add(cbFont, gbc_cbFont);

        JLabel lblNewLabel = new JLabel(messages.getMessage("report.font-size", null, null));
        GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
        gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
        gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
        gbc_lblNewLabel.gridx = 0;
        gbc_lblNewLabel.gridy = 3;
        contentPanel.add(lblNewLabel, gbc_lblNewLabel);

        cbFontSize = new JComboBox<>();
        cbFontSize.setModel(
                new DefaultComboBoxModel<>(new String[]{
                        "5", "6", "7", "8", "9",
                        "10", "11", "12", "13", "14",
                        "15", "16", "17", "18", "19",
                        "20", "21", "22", "23", "24",
                        "25", "26", "27", "28", "29",
                        "30", "31", "32", "33", "34", "35"}));

        String fontSize = props.getProperty("report.font-size");
        if (fontSize != null) {
            // Sizes run from 5 to 35. A saved size outside that list, such as "40", is not found,
            // so the selection stays on the first entry, "5".
            cbFontSize.setSelectedItem(fontSize);

        } else {
            cbFontSize.setSelectedItem("20");
        }

        GridBagConstraints gbc_cbFontSize = new GridBagConstraints();
        gbc_cbFontSize.insets = new Insets(0, 0, 5, 0);
        gbc_cbFontSize.anchor = GridBagConstraints.WEST;
        gbc_cbFontSize.gridx = 1;
        gbc_cbFontSize.gridy = 3;
        contentPanel.add(cbFontSize, gbc_cbFontSize);

        JLabel lblLeftMargin = new JLabel(messages.getMessage("report.margin.left", null, null));
        GridBagConstraints gbc_lblLeftMargin = new GridBagConstraints();
        gbc_lblLeftMargin.anchor = GridBagConstraints.WEST;
        gbc_lblLeftMargin.insets = new Insets(0, 0, 5, 5);
        gbc_lblLeftMargin.gridx = 0;
        gbc_lblLeftMargin.gridy = 4;
        contentPanel.add(lblLeftMargin, gbc_lblLeftMargin);

        cbLeftMargin = new JComboBox<>();
        GridBagConstraints gbc_cbLeftMargin = new GridBagConstraints();
        gbc_cbLeftMargin.insets = new Insets(0, 0, 5, 0);
        gbc_cbLeftMargin.anchor = GridBagConstraints.WEST;
        gbc_cbLeftMargin.gridx = 1;
        gbc_cbLeftMargin.gridy = 4;
        contentPanel.add(cbLeftMargin, gbc_cbLeftMargin);

        JLabel lblTopMargin = new JLabel(messages.getMessage("report.margin.top", null, null));
        GridBagConstraints gbc_lblTopMargin = new GridBagConstraints();
        gbc_lblTopMargin.anchor = GridBagConstraints.WEST;
        gbc_lblTopMargin.insets = new Insets(0, 0, 0, 5);
        gbc_lblTopMargin.gridx = 0;
        gbc_lblTopMargin.gridy = 5;
        contentPanel.add(lblTopMargin, gbc_lblTopMargin);

        cbTopMargin = new JComboBox<>();
        GridBagConstraints gbc_cbTopMargin = new GridBagConstraints();
        gbc_cbTopMargin.anchor = GridBagConstraints.WEST;
        gbc_cbTopMargin.gridx = 1;
        gbc_cbTopMargin.gridy = 5;
        contentPanel.add(cbTopMargin, gbc_cbTopMargin);

        // Margin choices run from "0" to "1000", with each index equal to its value. The array is
        // built once and given to both margin boxes.
        String[] values = new String[1001];

        for (int i = 0; i < values.length; i++) {
            values[i] = String.valueOf(i);
        }

        cbLeftMargin.setModel(new DefaultComboBoxModel<>(values));
        // The stored keys use a hyphen (report.margin-left, report.margin-top), while the label
        // message keys use a dot. When a key is unset, the left margin defaults to 0 and the top
        // margin to 20.
        String leftMargin = props.getProperty("report.margin-left");

        if (leftMargin != null) {
            cbLeftMargin.setSelectedItem(leftMargin);
        } else {
            cbLeftMargin.setSelectedItem("0");
        }

        cbTopMargin.setModel(new DefaultComboBoxModel<>(values));
        String topMargin = props.getProperty("report.margin-top");

        if (topMargin != null) {
            cbTopMargin.setSelectedItem(topMargin);
        } else {
            cbTopMargin.setSelectedItem("20");
        }

        // Sets the initial enabled state to match the format selected above, because the listener
        // added next fires only on later changes.
        if (!PrintDialog.FORMAT_RECEIPT.equals(((ValueObject) cbFormat.getSelectedItem()).value)) {
            cbFont.setEnabled(false);
            cbFontSize.setEnabled(false);
            cbLeftMargin.setEnabled(false);
        }

        // Item events arrive for both the deselected and the newly selected item, and the
        // deselection event comes first. The final enabled state therefore follows the new format.
        cbFormat.addItemListener(e -> {
            if (PrintDialog.FORMAT_RECEIPT.equals(((ValueObject) e.getItem()).value)) {
                cbFont.setEnabled(true);
                cbFontSize.setEnabled(true);
                cbLeftMargin.setEnabled(true);
            } else {
                cbFont.setEnabled(false);
                cbFontSize.setEnabled(false);
                cbLeftMargin.setEnabled(false);
            }
        });

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
        getContentPane().add(buttonPane, BorderLayout.SOUTH);
        JButton btnOk = new JButton("OK");
        btnOk.addActionListener(e -> btnOKPressed());

        btnOk.setActionCommand("OK");
        buttonPane.add(btnOk);

        getRootPane().setDefaultButton(btnOk);

        JButton btnCancel = new JButton(messages.getMessage("cancel", null, null));
        btnCancel.addActionListener(e -> dispose());
        btnCancel.setActionCommand("Cancel");
        buttonPane.add(btnCancel);
    }

    private void btnOKPressed() {
        // Disabled boxes are read too, so for non-receipt formats their current values are still
        // saved and returned.
        String format = ((ValueObject) cbFormat.getModel().getSelectedItem()).value;
        String printerName = cbPrinter.getModel().getSelectedItem().toString();
        String fontName = ((FontEntry) cbFont.getModel().getSelectedItem()).getName();
        String fontSize = (String) cbFontSize.getSelectedItem();
        String leftMargin = (String) cbLeftMargin.getSelectedItem();
        String topMargin = (String) cbTopMargin.getSelectedItem();

        // The printer is looked up again by name instead of being kept from when the dialog
        // opened, so a printer that has disappeared since then is reported as not found.
        PrintService printService = getPrintServiceByName(printerName);

        if (printService == null) {
            JOptionPane.showMessageDialog(this, "Printer not found: " + printerName, "Printer not found",
                    JOptionPane.ERROR_MESSAGE);
            // Returning here leaves params null, keeps the dialog open and leaves the Properties
            // untouched, so the user can pick another printer or cancel.
            return;
        }

        this.params = new Params(printService, format, fontName, fontSize, leftMargin, topMargin);

        // Properties are written only after a printer was found, so every key reflects a confirmed
        // selection.
        props.setProperty("report.printer", printerName);
        props.setProperty("report.format", format);
        props.setProperty("report.font-name", fontName);
        props.setProperty("report.font-size", fontSize);
        props.setProperty("report.margin-left", leftMargin);
        props.setProperty("report.margin-top", topMargin);

        dispose();
    }

    public static Params showDialog(MessageSource messages, String title, Properties props, JFrame parent) {
        PrintDialog dlg = new PrintDialog(messages, parent, title, props);
        // Modality must be set before setVisible: setVisible(true) then blocks until dispose, so
        // params is read only after the user has finished.
        dlg.setModal(true);
        dlg.setLocationRelativeTo(parent);
        dlg.setVisible(true);

        return dlg.params;
    }

    /**
     * Returns an empty array when no print services are available, which leaves the printer box
     * empty.
     */
    private String[] getListPrintServicesNames() {
        PrintService[] printServices = PrinterJob.lookupPrintServices();
        String[] printServicesNames = new String[printServices.length];

        for (int i = 0; i < printServices.length; i++) {
            printServicesNames[i] = printServices[i].getName();
        }

        return printServicesNames;
    }

    private PrintService getPrintServiceByName(String printServiceName) {
        // Matches trimmed names case-insensitively, and the first match wins. For example, a saved
        // " Front Desk " finds a service named "front desk". Returns null when nothing matches.
        PrintService[] printServices = PrinterJob.lookupPrintServices();
        PrintService foundService = null;

        for (PrintService service : printServices) {
            if (service.getName().trim().equalsIgnoreCase(printServiceName.trim())) {
                foundService = service;
                break;
            }
        }

        return foundService;
    }

    /**
     * Pairs the localized text shown in the combo box, returned by toString, with the format key
     * kept as the value.
     */
    private static class ValueObject {
        private String label;
        private String value;

        private ValueObject(String label, String value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Equality depends only on value, so items with different labels but the same key are
         * equal. This is what lets the constructor select a saved format by its key.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ValueObject other = (ValueObject) obj;
            if (value == null) {
                if (other.value != null)
                    return false;
            } else if (!value.equals(other.value))
                return false;
            return true;
        }

    }

    /**
     * Immutable result of a confirmed dialog, with the private constructor limiting creation to
     * this class. Sizes and margins stay as the strings shown in the combo boxes, so callers parse
     * them.
     */
    public static class Params {
        private PrintService printService;
        private String format;
        private String fontName;
        private String fontSize;
        private String leftMargin;
        private String topMargin;

        private Params(PrintService printService, String format, String fontName, String fontSize, String leftMargin,
                       String topMargin) {
            this.printService = printService;
            this.format = format;
            this.fontName = fontName;
            this.fontSize = fontSize;
            this.leftMargin = leftMargin;
            this.topMargin = topMargin;
        }

        public PrintService getPrintService() {
            return printService;
        }

        public String getFormat() {
            return format;
        }

        public String getFontName() {
            return fontName;
        }

        public String getFontSize() {
            return fontSize;
        }

        public String getLeftMargin() {
            return leftMargin;
        }

        public String getTopMargin() {
            return topMargin;
        }

    }

}
