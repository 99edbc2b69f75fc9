/*
 * Pairs each supported barcode symbology with its ESC/POS barcode system, its ZXing format and a
 * ZXing writer, so one constant picks the same encoding for both libraries.
 */
package rs.rensania.sdcagent.receipt;

import com.github.anastaciocintra.escpos.barcode.BarCode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.OneDimensionalCodeWriter;

public enum BarcodeSystemFormat {

	CODABAR(BarCode.BarCodeSystem.CODABAR_A, BarcodeFormat.CODABAR, new CodaBarWriter()), 
	EAN8(BarCode.BarCodeSystem.JAN8_A, BarcodeFormat.EAN_8, new EAN8Writer()), 
	EAN13(BarCode.BarCodeSystem.JAN13_A, BarcodeFormat.EAN_13, new EAN13Writer()), 
	CODE39(BarCode.BarCodeSystem.CODE39_A, BarcodeFormat.CODE_39, new Code39Writer()), 
	CODE93(BarCode.BarCodeSystem.CODE93_Default, BarcodeFormat.CODE_93, new Code93Writer()), 
	CODE128(BarCode.BarCodeSystem.CODE128, BarcodeFormat.CODE_128, new Code128Writer());
	
	private final BarCode.BarCodeSystem system;
	private final BarcodeFormat format;
	/**
	 * One writer instance per constant, shared by every BarcodeGenerator created with that format.
	 */
	private OneDimensionalCodeWriter writer;
	
	private BarcodeSystemFormat(BarCode.BarCodeSystem system, BarcodeFormat format, OneDimensionalCodeWriter writer) {
		
		this.system = system;
		this.format = format;
		this.writer = writer;
	}
	
	/**
	 * BarcodeGenerator reads only format and writer; the ESC/POS system is exposed for other
	 * callers.
	 */
	public BarCode.BarCodeSystem system() { return system; }
	public BarcodeFormat format() { return format; }
	public OneDimensionalCodeWriter writer() { return writer; }
}
