package rs.rensania.opensdc.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Arrays;
import java.util.List;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterResolution;

import org.imgscalr.Scalr;

public class ReceiptPrinter implements Printable {

    private static final int DPI = 72;

    private Font fontRegular, fontEmphasized;

    // limit width of QR codes to avoid large QR codes on really wide receipts
    private boolean limitQrCode = true;

    // extra points added after each regular line
    private int lineSpacing = 0;

    private BufferedImage qrCode;

    private int leftMargin = 0;
    private int topMargin = 20;

    private String journal;

    private PrintService printService;

    public ReceiptPrinter(String journal) {
        this.journal = journal;
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {

        if (pageIndex > 0) {
            return Printable.NO_SUCH_PAGE;
        }

        g.translate((int) pf.getImageableX(), (int) pf.getImageableY());
        g.setColor(Color.BLACK);

        Graphics2D g2d = (Graphics2D) g;
        handleGraphics(g2d);

        // get lines and find the longest line
        List<String> lines = Arrays.asList(journal.split("\r\n|\n"));
        String longestLine = lines.stream()
                .map(JournalUtil::clearLine)
                .max((l1, l2) -> l1.length() - l2.length())
                .get();

        g.setFont(fontRegular);
        FontMetrics fm = g.getFontMetrics();
        int width = fm.stringWidth(longestLine);

        int qrCodeSize = width - 10;
        if (limitQrCode && qrCodeSize > MAX_QR_CODE_WIDTH) {
            qrCodeSize = MAX_QR_CODE_WIDTH;
        }
        BufferedImage qrCodeScaled = qrCode != null
                ? Scalr.resize(qrCode, Scalr.Method.SPEED, qrCodeSize)
                : new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

        int y = topMargin;
        int x = leftMargin;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);

            if (JournalUtil.isEmphasizedLine(line)) {
                line = JournalUtil.clearLine(line);
                g2d.setFont(fontEmphasized);
                y += fm.getAscent() / 2;
            } else {
                g2d.setFont(fontRegular);
            }

            if (JournalUtil.isQrCodeLine(line)) {
                g2d.drawImage(qrCodeScaled, null, (width - qrCodeScaled.getWidth()) / 2 + x, y);
                y += qrCodeScaled.getHeight() + (fm.getAscent() * 2);
            } else {
                // without a QR code placeholder in the journal, draw the QR code before the last line
                if (i == (lines.size() - 1) && !journal.contains("{{qr-code}}")) {
                    g2d.drawImage(qrCodeScaled, null, (width - qrCodeScaled.getWidth()) / 2 + x, y);
                    y += qrCodeScaled.getHeight() + (fm.getAscent() * 2);
                }

                g2d.drawString(line, x, y);
                y += fm.getAscent()-1 + lineSpacing;
            }
        }

        g2d.drawString(".", x, y+30);

        return Printable.PAGE_EXISTS;
    }

    public void print() throws PrinterException {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(printService);

        PageFormat pf = job.defaultPage();
        Paper paper = pf.getPaper();
        paper.setImageableArea(0, 0, paper.getWidth()*DPI, paper.getHeight());
        pf.setPaper(paper);
        pf.setOrientation(PageFormat.PORTRAIT);

        job.setCopies(1);
        job.setPrintable(this, pf);

        PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
        attr.add(new PrinterResolution(DPI, DPI, 100));

        job.print(attr);
    }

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

    public void setFont(Font baseFont) {
        fontRegular = baseFont.deriveFont(Font.BOLD)
                .deriveFont(AffineTransform.getScaleInstance(0.8, 1));

        fontEmphasized = baseFont.deriveFont(Font.BOLD)
                .deriveFont(AffineTransform.getScaleInstance(0.8, 2));
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setPrintService(PrintService printService) {
        this.printService = printService;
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

    private static final int MAX_QR_CODE_WIDTH = 400;

}
