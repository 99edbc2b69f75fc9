/*
 * Splits a fixed-layout byte array into fields: encrypted internal data, TIN, buyer id, invoice
 * type, transaction type, amount and a 256-byte digital signature. Callers pass the bytes to
 * Builder.withBytes and then call build. The private constructor pulls every field through the
 * Builder's offset getters, so withBytes must be called first. Every offset is derived from the
 * total array length, which selects a 256- or 512-byte encrypted section.
 */
package rs.rensania.opensdc.model.audit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;

import rs.rensania.opensdc.model.invoice.InvoiceTransactionType;
import rs.rensania.opensdc.model.invoice.InvoiceType;
import rs.rensania.opensdc.model.invoice.se.SignInvoiceRequest;

/**
 * Model class to represent digital signature data
 */
public class SignatureData {

	private static final int LEN_TAXCORE_KEY_VERSION = 4;		// length of key version header
	/**
	 * The 4-byte header occupies indexes 0 to 3 and is not read into any field; the encrypted
	 * section begins right after it.
	 */
	private static final int START_ENCRYPTED__DATA = 4;			// encrypted data starts from the 5th position
	// length of the TIN
	private static final int LEN_TIN = 20;
	private static final int LEN_BUYER_ID = 20;

	private static final int LEN_INVOICE_TYPE = 1;
	private static final int LEN_TRANSACTION_TYPE = 1;
	private static final int LEN_INVOICE_AMOUNT = 7;
	private static final int LEN_DIGITAL_SIGNATURE = 256;
	
	private byte[] encryptedInternalData;
	
	/**
	 * TIN and buyer id are decoded with the platform default charset from 20 bytes each, and
	 * padding bytes are kept because new String does not trim.
	 */
	private String tin;
	private String buyerId;
	private InvoiceType invoiceType;
	private InvoiceTransactionType invoiceTransactionType;
	private BigDecimal invoiceAmount;
	private byte[] digitalSignature;
	
	private SignatureData(final Builder builder) {
		this.buyerId = builder.getBuyerId();
		this.digitalSignature = builder.getDigitalSignature();
		this.encryptedInternalData = builder.getEncryptedInternalData();
		this.invoiceAmount = builder.getInvoiceAmount();
		this.invoiceType = builder.getInvoiceType();
		this.tin = builder.getTIN();
		this.invoiceTransactionType = builder.getInvoiceTransactionType();
	}
	
	public String getBuyerId() {
		return buyerId;
	}

	public void setBuyerId(String buyerId) {
		this.buyerId = buyerId;
	}

	public byte[] getDigitalSignature() {
		return digitalSignature;
	}

	public void setDigitalSignature(byte[] digitalSignature) {
		this.digitalSignature = digitalSignature;
	}

	public byte[] getEncryptedInternalData() {
		return encryptedInternalData;
	}

	public void setEncryptedInternalData(byte[] encryptedInternalData) {
		this.encryptedInternalData = encryptedInternalData;
	}

	public BigDecimal getInvoiceAmount() {
		return invoiceAmount;
	}

	public void setInvoiceAmount(BigDecimal invoiceAmount) {
		this.invoiceAmount = invoiceAmount;
	}

	public InvoiceType getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(InvoiceType invoiceType) {
		this.invoiceType = invoiceType;
	}

	public String getTin() {
		return tin;
	}

	public void setTin(String tin) {
		this.tin = tin;
	}

	public InvoiceTransactionType getInvoiceTransactionType() {
		return invoiceTransactionType;
	}

	public void setInvoiceTransactionType(InvoiceTransactionType invoiceTransactionType) {
		this.invoiceTransactionType = invoiceTransactionType;
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	public static final class Builder {
		
		private ByteBuffer buffer;
		
		private Builder() {
			
		}
		
		public Builder withBytes(byte[] bytes) {
			// getBytes sets an absolute position before each read, so the getters can run in any
			// order on this one buffer.
			buffer = ByteBuffer.wrap(bytes);
			return this;
		}
		
		private byte[] getEncryptedInternalData() {
			int length = getEncryptedDateLength(); // must be immediately after the taxCore key version
			return getBytes(START_ENCRYPTED__DATA, length);
		}
		
		private String getTIN() {
			int startPos = START_ENCRYPTED__DATA + getEncryptedDateLength();
			byte [] bytes = getBytes(startPos, LEN_TIN);
			return new String(bytes);
		}
		
		private String getBuyerId() {
			int startPos = START_ENCRYPTED__DATA + getEncryptedDateLength() + LEN_TIN;
			byte [] bytes = getBytes(startPos, LEN_BUYER_ID);
			return new String(bytes);
		}
		
		private InvoiceType getInvoiceType() {
			int startPos = START_ENCRYPTED__DATA + getEncryptedDateLength() + LEN_TIN + LEN_BUYER_ID;
			byte[] bytes = getBytes(startPos, LEN_INVOICE_TYPE);
			// The single byte is read as signed, so byte 1 becomes "1", and values of 128 or more
			// become negative strings.
			int val = ByteBuffer.wrap(bytes).get();
			return InvoiceType.of("" + val);
		}
		
		private InvoiceTransactionType getInvoiceTransactionType() {
			int startPos = START_ENCRYPTED__DATA + getEncryptedDateLength() + LEN_TIN + LEN_BUYER_ID + LEN_INVOICE_TYPE;
			byte[] bytes = getBytes(startPos, LEN_TRANSACTION_TYPE);
			int val = ByteBuffer.wrap(bytes).get();
			return InvoiceTransactionType.of("" + val);
		}
		
		/**
		 * The 7 bytes go into indexes 1 to 7 of an 8-byte big-endian buffer, with index 0 left
		 * zero. For example, 00 00 00 00 01 86 A0 gives the long 100000.
		 */
		private BigDecimal getInvoiceAmount() {
			int startPos = START_ENCRYPTED__DATA + getEncryptedDateLength() + LEN_TIN + LEN_BUYER_ID + LEN_INVOICE_TYPE + LEN_TRANSACTION_TYPE;
			byte[] bytes = getBytes(startPos, LEN_INVOICE_AMOUNT);
			
			// the 7 amount bytes are placed at position 1 of an 8 byte buffer so they can be read as a long
			ByteBuffer b = ByteBuffer.allocate(8);
			// start from position 1
			b.position(1);
			// put all 7 bytes into buffer in BigEndian order
			b.put(bytes);
			// Rewinds to 0 so that getLong reads all 8 bytes, including the leading zero that
			// keeps the value non-negative.
			b.position(0);
			// finally this long should have the correct number
			long val = b.getLong();
			// The raw integer is divided by the shared multiplier and rounded half-up to 4
			// decimals.
			return new BigDecimal(val).divide(SignInvoiceRequest.AMOUNT_MULTIPLIER, 4, RoundingMode.HALF_UP);
		}
		
		private byte[] getDigitalSignature() {
			int startPos = START_ENCRYPTED__DATA + getEncryptedDateLength() + LEN_TIN + LEN_BUYER_ID + LEN_INVOICE_TYPE + LEN_TRANSACTION_TYPE + LEN_INVOICE_AMOUNT;
			return getBytes(startPos, LEN_DIGITAL_SIGNATURE);
		}
		
		/**
		 * If the array is shorter than the layout needs, this throws, and so build fails.
		 */
		private byte[] getBytes(int pos, int length) {
			byte[] array = new byte[length];
			this.buffer.position(pos);
			this.buffer.get(array);
			return array;
		}
		
		/**
		 * With a 256-byte section the layout is 4+256+20+20+1+1+7+256 = 565 bytes. So 565 bytes
		 * gives 256, while 821 bytes gives 512.
		 */
		private int getEncryptedDateLength(){
			// encrypted data is 512 bytes long for buffers longer than 565 bytes, otherwise 256
			return buffer.array().length > 565 ? 512 : 256;
		}
		
		/**
		 * Decodes every field at once in the constructor; the setters can change them afterwards.
		 */
		public SignatureData build() {
			return new SignatureData(this);
		}
	}
}
