/*
 * Window that shows the current daily report as text and offers refreshing, printing an overview,
 * closing the day and printing a periodic report. Each print action first asks for print settings
 * through PrintDialog, saves them, and then builds the report on a SwingWorker thread. When the
 * report is ready, the result either fills the text area or is passed to a second background task
 * that prints it as a receipt or on A4. While either task runs, lock shows a small progress dialog
 * held in a shared field, and unlock removes it when the task finishes.
 */
package rs.rensania.opensdc.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.time.LocalDate;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;

import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.SDCException;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.print.FontRegistry;
import rs.rensania.opensdc.print.PrintableReceipt;
import rs.rensania.opensdc.print.ReportA4Printer;
import rs.rensania.opensdc.service.CardService;
import rs.rensania.opensdc.service.PersistenceService;
import rs.rensania.opensdc.service.ReportService;

public class ReportFrame extends JFrame {
	
	private static final long serialVersionUID = -8571270772018845739L;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ReportFrame.class);
	
	private JPanel contentPane;
	private JPanel pnlButtons2;
	private JButton btnRefresh;
	private JButton btnClose; 
	private JScrollPane scrollPane;
	private JTextArea textArea;
	private JPanel pnlButtons1; 
	private JButton btnCloseDay;
	private JButton btnPrintReport;
	private Font baseFont;
 
	/**
	 * Progress indicator shared by lock and unlock; lock replaces it each time, so at most one is
	 * open.
	 */
	private JDialog progress;
	
	private ReportService reportService;
	private MessageSource messages;
	private ReportA4Printer reportPrinter;
	private PersistenceService persistence;
	private CardService cardService;
	private JButton btnPeriodicReport;
	
	public ReportFrame(ReportService reportService, MessageSource messages, ReportA4Printer reportPrinter, PersistenceService persistence, CardService cardService) {
	
		this.reportService = reportService;
		this.messages = messages;
		this.reportPrinter = reportPrinter;
		this.persistence = persistence;
		this.cardService = cardService;
		
		initUI();
		
	}

	private void initUI() {
		
		baseFont = FontRegistry.IBM_PLEX;

		setTitle(getMessage("report"));
		
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(10, 10, 10, 10));
		setContentPane(contentPane);
		GridBagLayout gbl_contentPane = new GridBagLayout();
		gbl_contentPane.columnWidths = new int[] { 0, 0 };
		gbl_contentPane.rowHeights = new int[] { 0, 0, 0, 0 };
		gbl_contentPane.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		gbl_contentPane.rowWeights = new double[] { 0.0, 1.0, 0.0, Double.MIN_VALUE };
		contentPane.setLayout(gbl_contentPane);

		pnlButtons1 = new JPanel();
		GridBagConstraints gbc_pnlButtons1 = new GridBagConstraints();
		gbc_pnlButtons1.anchor = GridBagConstraints.WEST;
		gbc_pnlButtons1.insets = new Insets(0, 0, 5, 0);
		gbc_pnlButtons1.fill = GridBagConstraints.VERTICAL;
		gbc_pnlButtons1.gridx = 0;
		gbc_pnlButtons1.gridy = 0;
		contentPane.add(pnlButtons1, gbc_pnlButtons1);

		btnRefresh = new JButton(getMessage("refresh"));
		btnRefresh.addActionListener(evt -> refresh());

		btnCloseDay = new JButton(getMessage("report.close-day"));
		btnCloseDay.addActionListener(e -> closeDay());

		btnPrintReport = new JButton(getMessage("report.print-report"));
		btnPrintReport.addActionListener(e -> printOverview());
		
		btnPeriodicReport = new JButton(getMessage("report.periodic-report"));
		btnPeriodicReport.addActionListener(e -> periodicReport());		

		pnlButtons1.add(btnRefresh);
		pnlButtons1.add(btnPrintReport);
		pnlButtons1.add(btnCloseDay);
		pnlButtons1.add(btnPeriodicReport);
				
		scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 1;
		contentPane.add(scrollPane, gbc_scrollPane);

		textArea = new JTextArea();
		// Text area font is the registry font at size 17, bold and horizontally compressed by
		// getFont.
		textArea.setFont(getFont(17));
		textArea.setEditable(false);
		scrollPane.setViewportView(textArea);

		pnlButtons2 = new JPanel();
		GridBagConstraints gbc_pnlButtons2 = new GridBagConstraints();
		gbc_pnlButtons2.anchor = GridBagConstraints.EAST;
		gbc_pnlButtons2.fill = GridBagConstraints.VERTICAL;
		gbc_pnlButtons2.gridx = 0;
		gbc_pnlButtons2.gridy = 2;
		contentPane.add(pnlButtons2, gbc_pnlButtons2);
		pnlButtons2.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		btnClose = new JButton(getMessage("close"));
		btnClose.addActionListener(e -> close());
		// Enter triggers Close, which only hides the window.
		getRootPane().setDefaultButton(btnClose);
		pnlButtons2.add(btnClose);
	}

	/**
	 * Hides rather than disposes, so the frame keeps its contents and can be shown again.
	 */
	private void close() {
		setVisible(false);
	}
	
	/**
	 * Builds the daily report with the flag false, as printOverview does; only closeDay passes
	 * true. The journal text is shown scrolled to the top, and a journal error is logged and
	 * leaves the old text in place.
	 */
	public void refresh() {
		getReportAsync(() -> reportService.createDailyReport(false), report -> {
			try {
				textArea.setText(reportService.createJournal(report));
				textArea.setCaretPosition(0);
			} catch (Exception e) {
				LOGGER.warn("Failed to create report journal", e);
			}
		});
	}
	
	public void periodicReport() {
		
		// Preselect the UID of the inserted card, if any
		String uid = null;
		try {
			// Any card read failure leaves uid null, so the dialog opens without a preselected
			// UID.
			if (cardService.isCardPresent()) {
				uid = cardService.getCertificateInfo().getSubject().getSerialNumber();				
			}
		} catch (CardServiceException e) {
			LOGGER.debug("Failed to read UID");
		}
		
		PeriodicReportDialog dlg = new PeriodicReportDialog(messages, this, getMessage("report.periodic-report.choose-period"), persistence.listUIDDirectoryNames(), uid);
		// Modal, so setVisible blocks until the dialog disposes itself and getPeriod holds the
		// outcome.
		dlg.setModal(true);
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);

		PeriodicReportDialog.Period period = dlg.getPeriod();

		if (period == null) {
			return;
		}
		
		// The dialog hands back yyyy-MM-dd strings, which is the ISO form LocalDate.parse expects.
		LocalDate sDate = LocalDate.parse(period.getStartDate());
		LocalDate eDate = LocalDate.parse(period.getEndDate());

		// A null result means the print dialog was cancelled, and then no report is generated.
		PrintDialog.Params params = PrintDialog.showDialog(messages, getMessage("report.close-day"), reportService.getProperties(), this);
		if (params == null) {
			return;
		}

		// Settings are saved only after the user confirmed the print dialog.
		reportService.saveProperties();

		// Building and printing run as two chained background tasks; the periodic report is
		// printed under the title periodic-report.
		getReportAsync(() -> reportService.createPeriodicReport(period.getUid(), sDate, eDate), report -> printReportAsync(report, "periodic-report", params));
		
	}
	
	public void closeDay() {
		
		// Same flow as printOverview, but the daily report is built with the flag true and printed
		// under the title daily-report.
		PrintDialog.Params params = PrintDialog.showDialog(messages, getMessage("report.close-day"), reportService.getProperties(), this);
		if (params == null) {
			return;
		}

		reportService.saveProperties();

		getReportAsync(() -> reportService.createDailyReport(true), report -> printReportAsync(report, "daily-report", params));
		
	}
	
	public void printOverview() {

		PrintDialog.Params params = PrintDialog.showDialog(messages, getMessage("report.print-report"), reportService.getProperties(), this);
		if (params == null) {
			return;
		}

		reportService.saveProperties();

		getReportAsync(() -> reportService.createDailyReport(false), report -> printReportAsync(report, "overview-report", params));

	}
	
	/**
	 * Runs getReport on a worker thread while the progress dialog is shown; done() then runs on
	 * the event thread, removes the indicator and passes the report to onFinished.
	 */
	private void getReportAsync(ReportProvider getReport, Consumer<Report> onFinished) {
		
		SwingWorker<Report, Object> worker = 
	              new SwingWorker<Report, Object>() {
					
					@Override
					protected Report doInBackground() throws Exception {
						return getReport.provideReport();
					}
					
					@Override
					protected void done() {
						
						try {
							// Unlocking before onFinished matters: onFinished may call
							// printReportAsync, whose lock opens a new indicator, and a later
							// unlock would close that new one.
							unlock();
							Report report = get();
							if (onFinished != null) {
								onFinished.accept(report);								
							}
						} catch (Exception e) {
							unlock();
							if (e.getCause() instanceof SDCException) {
								SDCException e1 = (SDCException)e.getCause();
								if (e1.getCode() != null) {
									textArea.setText(getMessage(e1.getCode()));
									textArea.setCaretPosition(0);
								}
							}
							LOGGER.warn("Failed to create report", e);
						}

					}

	              };
	              
	              // The indicator is opened on the event thread just before the worker starts;
	              // done() removes it.
	              lock();
	              worker.execute();
		
	}	
	
	/**
	 * Called on the worker thread of printReportAsync. The receipt format prints the journal text
	 * through PrintableReceipt, the a4 format gives the report object to the A4 printer, and any
	 * other format prints nothing.
	 */
	private void printReport(Report report, String title, PrintDialog.Params params) {
		
		if (report == null || params == null) {
			return;
		}
		
		if (params.getFormat().equals("report.format.receipt")) {

			String journal = null;
			try {
				journal = reportService.createJournal(report);
			} catch (Exception e) {
				LOGGER.error("Failed to create report journal", e);
			}
			if (journal == null) {
				return;
			}
	
			// Unparsable settings fall back to a font size of 20 and margins of 0; for example, a
			// font size of "18pt" logs a warning and the receipt prints at 20.
			int fontSize = 20;
			try {
				fontSize = Integer.parseInt(params.getFontSize());
			} catch (NumberFormatException e) {
				LOGGER.warn("Failed to set font size", e);
			}
	
			int leftMargin = 0;
			try {
				leftMargin = Integer.parseInt(params.getLeftMargin());
			} catch (NumberFormatException e) {
				LOGGER.warn("Failed to set left margin", e);
			}
	
			int topMargin = 0;
			try {
				topMargin = Integer.parseInt(params.getTopMargin());
			} catch (NumberFormatException e) {
				LOGGER.warn("Failed to set top margin", e);
			}
	
			// An unknown font name falls back to the registry's monospaced entry built from the
			// constructor values shown.
			FontRegistry.FontEntry fontEntry = FontRegistry.getMonospacedFontByName(params.getFontName()).orElse(new FontRegistry.FontEntry(FontRegistry.MONOSPACED, "Monospaced", 20, 1d, 1d, 1));
			PrintableReceipt receipt = new PrintableReceipt(journal);
			receipt.setFont(fontEntry.getFontRegular(fontSize, true));
			receipt.setFontEmphasized(fontEntry.getFontEmphasized(fontSize, true));
			receipt.setLineSpacing(fontEntry.getLineSpacing());
			receipt.setLeftMargin(leftMargin);
			receipt.setTopMargin(topMargin);
			try {
				LOGGER.debug(String.format("Printing report [printService=%s, %s]", params.getPrintService(), receipt));
				receipt.print(params.getPrintService());
				LOGGER.debug("Done");
			} catch (Exception e) {
				LOGGER.warn("Failed to print report", e);
			}
		} else if (params.getFormat().equals("report.format.a4")){
			reportPrinter.print(report, params.getPrintService(), title);
		}

		
	}
	
	private void printReportAsync(Report report, String title, PrintDialog.Params params) {
		
		SwingWorker<Object, Object> worker = 
	              new SwingWorker<Object, Object>() {

					@Override
					protected Object doInBackground() throws Exception {
						printReport(report, title, params);
						return null;
					}
					
					@Override
					protected void done() {

						// Print errors are logged inside printReport; in both branches this step
						// only removes the indicator.
						try {
							get();
							unlock();
						} catch (Exception e) {
							unlock();
						}
						
					}

	              };
	    
	              
	        lock();
	        worker.execute();
		
	}

	/**
	 * Derives bold text at the given size and scales it to 0.8 horizontally, so glyphs are 80% of
	 * their normal width at full height.
	 */
	private Font getFont(float fontSize) {
		Font font = baseFont.deriveFont(fontSize).deriveFont(Font.BOLD)
				.deriveFont(AffineTransform.getScaleInstance(0.8d, 1d));
		return font;
	}
	
	// Shows an undecorated progress indicator while a background task runs
	private void lock() {
		// Disposes any indicator still open, so the field never loses track of a visible dialog.
		unlock();
		progress = new JDialog(this);
		// With range 0 to 0 and indeterminate mode, the bar animates without showing a progress
		// value.
		JProgressBar dpb = new JProgressBar(0, 0);
		dpb.setIndeterminate(true);
		progress.getContentPane().add(BorderLayout.CENTER, dpb);
		progress.getContentPane().add(BorderLayout.NORTH, new JLabel("Progress..."));
		// Without a close action or window decorations, the user cannot dismiss it; only unlock
		// removes it.
		progress.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	    progress.setSize(300, 50);
	    progress.setLocationRelativeTo(this);
	    // Non-modal, so setVisible returns at once and the caller can go on to start the worker.
	    progress.setModal(false);
	    progress.setUndecorated(true);
	    progress.setVisible(true);
	}
	
	/**
	 * Does nothing when no indicator is open, so repeated calls have no effect.
	 */
	private void unlock() {
		if (progress != null) {
			progress.setVisible(false);
			progress.dispose();
			progress = null;
		}
	}
	
	/**
	 * Looks up the key with no message arguments and a null locale.
	 */
	private String getMessage(String code) {
		return messages.getMessage(code, null, null);
	}
	
	/**
	 * Unlike Supplier, provideReport may throw checked exceptions, which reach done() through
	 * get().
	 */
	private interface ReportProvider {
		Report provideReport() throws Exception;
	}
	
}
