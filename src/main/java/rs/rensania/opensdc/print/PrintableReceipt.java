/*
 * Renders a receipt journal onto a single printed page through the Java 2D printing API. Callers
 * set fonts, images, margins, spacing and resolution through the setters, then call
 * print(PrintService). That method builds a job from the service's default page and requests a
 * resolution taken from dpi. It registers this object as the job's Printable, so the job calls
 * back into print(Graphics, PageFormat, int). The callback builds a ReceiptDrawer from the stored
 * fields and draws the journal at the configured margins.
 */
package rs.rensania.opensdc.print;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterResolution;

import rs.rensania.sdcagent.model.InvoiceRequestAgent;
import rs.rensania.sdcagent.receipt.ReceiptDrawer;

public class PrintableReceipt implements Printable {

    /**
     * Points per inch in Java printing coordinates; also the initial value of dpi and the factor
     * applied to the paper width in the imageable area.
     */
    private static final int DPI = 72;

    /**
     * Both fonts stay null until their setters run and are passed to ReceiptDrawer as they are;
     * fontRegular is also used for the closing dot.
     */
    private Font fontRegular, fontEmphasized;

    // fit QR codes to the receipt width (limited to avoid large QR codes on really wide receipts)
    private boolean adjustQrCode;

    /**
     * Used only for the PrinterResolution request, so setDpi(203) asks the printer for 203 by 203
     * dots per inch; drawing coordinates stay in points.
     */
    private int dpi = DPI;

    // extra points added after each regular line
    private int lineSpacing = 0;

    private BufferedImage qrCode;
    private BufferedImage logo;
    private InvoiceRequestAgent.JournalOptions.Identification identification;

    /**
     * Margins are in points, measured from the imageable origin after the translate in print.
     */
    private int leftMargin = 0;
    private int topMargin = 20;

    private String journal;

    public PrintableReceipt(String journal) {
        this.journal = journal;
    }

    /**
     * Called by the print job, possibly more than once for the same page, so each call rebuilds
     * the drawer from the current fields.
     */
    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {

        // Any page index above 0 ends the job, so the whole receipt must fit on page 0.
        if (pageIndex > 0) {
            return Printable.NO_SUCH_PAGE;
        }

        // Moves the origin to the imageable area so leftMargin and topMargin are measured from it
        // rather than from the paper edge.
        g.translate((int) pf.getImageableX(), (int) pf.getImageableY());
        g.setColor(Color.BLACK);

        // Print jobs hand Java 2D Graphics2D instances, which handleGraphics and ReceiptDrawer
        // need.
        Graphics2D g2d = (Graphics2D) g;
        handleGraphics(g2d);

        ReceiptDrawer drawer = ReceiptDrawer.builder()
                .withJournal(journal)
                .withFontRegular(fontRegular)
                .withFontEmphasized(fontEmphasized)
                .withLineSpacing(lineSpacing)
                .withQrCode(qrCode)
                .withAdjustQrCode(adjustQrCode)
                .withIdentification(identification)
                .withLogo(logo)
                .build();
        // y starts at the top margin and is advanced by the receipt height so the dot below lands
        // under the last receipt line.
        int y = topMargin;
        int x = leftMargin;
        drawer.drawReceipt(g2d, x, y);
        y += drawer.getReceiptHeight();

        g2d.setFont(fontRegular);
        // A single dot 30 points below the receipt extends the printed content past the last
        // receipt line.
        g2d.drawString(".", x, y+30);

        return Printable.PAGE_EXISTS;
    }

    public void print(PrintService printService) throws PrinterException {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(printService);

        // Takes the service's default page, then replaces its imageable area so it starts at the
        // paper origin.
        PageFormat pf = job.defaultPage();
        Paper paper = pf.getPaper();
        // The width is the paper width times DPI and the height is the full paper height, so the
        // area starts at 0,0 and is not narrowed by the default page margins.
        paper.setImageableArea(0, 0, paper.getWidth()*DPI, paper.getHeight());
        pf.setPaper(paper);
        pf.setOrientation(PageFormat.PORTRAIT);

        job.setCopies(1);
        // The job uses pf for the page, so the translate in the callback sees the area set above.
        job.setPrintable(this, pf);

        PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
        attr.add(new PrinterResolution(dpi, dpi, PrinterResolution.DPI));

        job.print(attr);
    }

    /**
     * Favors quality over speed for every hint, including antialiasing of text and bilinear
     * interpolation of the scaled logo and QR images.
     */
    private void handleGraphics(Graphics2D g2d) {
        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    public void setFont(Font fontRegular) {
        this.fontRegular = fontRegular;
    }

    public void setFontEmphasized(Font fontEmphasized) {
        this.fontEmphasized = fontEmphasized;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setLogo(BufferedImage logo) {
        this.logo = logo;
    }

    public void setIdentification(InvoiceRequestAgent.JournalOptions.Identification identification) {
        this.identification = identification;
    }

    public void setAdjustQrCode(boolean adjustQrCode) {
        this.adjustQrCode = adjustQrCode;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public void setQrCode(BufferedImage qrCode) {
        this.qrCode = qrCode;
    }

    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    @Override
    public String toString() {
        // Lists only layout settings; the journal, images and identification are left out.
        return String.format("PrintableReceipt [fontRegular=%s, fontEmphasized=%s, lineSpacing=%s, leftMargin=%s, topMargin=%s, dpi=%s]",
                fontRegular, fontEmphasized, lineSpacing, leftMargin, topMargin, dpi);
    }
}
