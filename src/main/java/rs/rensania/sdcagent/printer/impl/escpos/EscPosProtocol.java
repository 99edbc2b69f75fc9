package rs.rensania.sdcagent.printer.impl.escpos;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.PrintModeStyle;
import com.github.anastaciocintra.escpos.barcode.BarCode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Printer-specific ESC/POS commands. Methods append their bytes to the given buffer instead of
 * sending them.
 */
public interface EscPosProtocol {

	String getName();

	/**
	 * Does nothing by default; implementations override it to write setup commands.
	 */
	default void configure(ByteArrayOutputStream out) {
	}

	void feed(int lines, ByteArrayOutputStream out);

	void cut(EscPos.CutMode mode, ByteArrayOutputStream out);

	void setLineSpacing(int spacing, ByteArrayOutputStream out);

	void setDefaultLineSpacing(ByteArrayOutputStream out);

	void setCodePage(int codePage, ByteArrayOutputStream out);

	/**
	 * Takes the writer rather than a buffer so text is split into code page runs.
	 */
	void printLn(String text, PrintModeStyle.FontName font, EscPosConst.Justification justification, boolean feed,
			ESCStringWriter writer) throws IOException;

	void printQrCode(String data, int size, EscPosConst.Justification justification, ByteArrayOutputStream out);

	void printBarcode(String data, BarCode.BarCodeSystem barCode, EscPosConst.Justification justification,
			ByteArrayOutputStream out);

	void printImage(BufferedImage image, EscPosConst.Justification justification, ByteArrayOutputStream out);

	/**
	 * Outputs a pulse to drawer kick port (eg. cash drawer is open)
	 * 
	 * @param pin which pin should be pulsed
	 * @param on  pulse on time
	 * @param off pulse off time
	 * @param out stream the command is written to
	 * @throws IllegalArgumentException
	 */
	void pulsePin(EscPos.PinConnector pin, int on, int off, ByteArrayOutputStream out)
			throws IllegalArgumentException;

	/**
	 * Tells which of the optional commands above this implementation supports.
	 */
	EscPosCapabilities getCapabilities();
}
