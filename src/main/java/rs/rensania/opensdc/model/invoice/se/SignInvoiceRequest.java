/*
 * Builds the fixed binary layout of a sign request. A Builder collects the invoice fields, and its
 * build asserts the required ones; the buyer id may be left unset. The private constructor
 * allocates the buffer and has each setter write its field at an absolute offset, so setter order
 * does not change the result. getBytes then exposes the filled array.
 */
package rs.rensania.opensdc.model.invoice.se;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

import rs.rensania.opensdc.model.invoice.InvoiceTaxItem;
import rs.rensania.opensdc.model.invoice.InvoiceTransactionType;
import rs.rensania.opensdc.model.invoice.InvoiceType;

public class SignInvoiceRequest {
	/**
	 * Fixed header: timestamp 0–7, TIN 8–27, buyer id 28–47, invoice type 48, transaction type 49,
	 * amount 50–56, then the tax item count at 57.
	 */
	public final static int START_DATETIME = 0;
	public final static int LEN_DATETIME = 8;
	public final static int START_TIN = 8;
	public final static int LEN_TIN = 20;
	public final static int START_BUYER_ID = 28;
	public final static int LEN_BUYER_ID = 20;
	public final static int START_INVOICE_TYPE = 48;
	public final static int START_INVOICE_TRANSACTION_TYPE = 49;
	public final static int START_INVOICE_AMOUNT = 50;
	public final static int LEN_INVOICE_AMOUNT = 7;
	
	/**
	 * Amounts are carried as integers with four implied decimals; VerificationUrlBuilder and
	 * SignInvoiceResponse use the same factor.
	 */
	public final static BigDecimal AMOUNT_MULTIPLIER = new BigDecimal("10000");
	
	private final ByteBuffer buffer;
	
	private SignInvoiceRequest(Builder builder) {
		// 57 header bytes plus one count byte make 58, and each tax item adds 8, so two items give
		// 74 bytes.
		buffer = ByteBuffer.allocate(58+8*builder.taxItems.size());
		
		setDateTime(builder.dateTime);
		setTIN(builder.tin);
		setBuyerId(builder.byerId);
		setInvoiceType(builder.invoiceType);
		setTransactionType(builder.transactionType);
		setInvoiceAmount(builder.invoiceAmount);
		setInvoiceTaxItems(builder.taxItems);
	}
	
	private void setDateTime(ZonedDateTime dateTime) {
		// Big-endian epoch milliseconds, the form SignInvoiceResponse reads back in getDateTime.
		long mills = dateTime.toInstant().toEpochMilli();
		ByteBuffer buf = ByteBuffer.allocate(LEN_DATETIME);
		buf.putLong(mills);
		this.buffer.position(START_DATETIME);
		this.buffer.put(buf.array());
	}

	private void setTIN(String tin) {
		put(SignInvoiceRequest.START_TIN, toPaddedByteArray(tin, LEN_TIN));
	}

	private void setBuyerId(String buyerId) {
		// Null and empty both end up as 20 zero bytes, since toPaddedByteArray returns zeros for
		// null and leaves the buffer unfilled for an empty string.
		if(StringUtils.isEmpty(buyerId)) {
			put(START_BUYER_ID, toPaddedByteArray("", LEN_BUYER_ID));
		}
		put(SignInvoiceRequest.START_BUYER_ID, toPaddedByteArray(buyerId, LEN_BUYER_ID));
	}

	private void setInvoiceType(InvoiceType type) {
		buffer.position(START_INVOICE_TYPE);
		buffer.put((byte)type.getVal());
	}

	private void setTransactionType(InvoiceTransactionType type) {
		buffer.position(START_INVOICE_TRANSACTION_TYPE);
		buffer.put((byte)type.getVal());
	}

	private void setInvoiceAmount(BigDecimal amount) {
		// Scaled by 10000 and truncated, then written big-endian into 8 bytes of which the first
		// is skipped; only the low 7 bytes are kept, e.g. 100.5 becomes 1005000 with leading
		// zeros, and any higher byte is lost.
		long value = amount.multiply(AMOUNT_MULTIPLIER).longValue();
		byte[] amountBytes = new byte[LEN_INVOICE_AMOUNT];
		ByteBuffer buf = ByteBuffer.allocate(8);
		buf.putLong(0, value);
		buf.position(1);
		buf.get(amountBytes);
		buffer.position(START_INVOICE_AMOUNT);
		buffer.put(amountBytes);
	}

	private void setInvoiceTaxItems(List<InvoiceTaxItem> taxItems) {
		int taxCategoriesSize = taxItems.size();
		buffer.position(START_INVOICE_AMOUNT+LEN_INVOICE_AMOUNT);
		// The count is cast to one byte; build rejects an empty list, so it is at least 1.
		buffer.put((byte)taxCategoriesSize);
		for(int i=0; i<taxCategoriesSize; i++) {
			long amount = taxItems.get(i).getAmount().multiply(AMOUNT_MULTIPLIER).longValue();
			byte[] amountBytes = new byte[7];
			ByteBuffer amountBuff = ByteBuffer.allocate(8);
			amountBuff.putLong(amount);
			amountBuff.position(1);
			amountBuff.get(amountBytes);
			
			// Each tax entry is 8 bytes, the category order id as one byte and then the same
			// 7-byte amount encoding as the total; entries follow the count byte in order because
			// each put advances the buffer position.
			ByteBuffer categoryBuff = ByteBuffer.allocate(8);
			categoryBuff.put((byte)taxItems.get(i).getCategoryOrderId());
			categoryBuff.put(amountBytes);
			buffer.put(categoryBuff.array());
		}
	}

	private void put(int index, byte[] array) {
		buffer.position(index);
		buffer.put(array);
	}

	/**
	 * Right-aligns the string's default-charset bytes in a zero-filled array, e.g. "123" with len
	 * 20 gives 17 zero bytes then the digits; null gives all zeros, and a string longer than len
	 * makes the position negative, which throws IllegalArgumentException.
	 */
	private byte[] toPaddedByteArray(String str, int len) {
		ByteBuffer buf = ByteBuffer.allocate(len);
		if (str == null)
			return buf.array();
		byte[] bytes = str.getBytes();
		buf.position(len - bytes.length);
		buf.put(bytes);
		return buf.array();
	}
	
	/**
	 * Returns the buffer's backing array itself rather than a copy.
	 */
	public byte[] getBytes() {
		return buffer.array();
	}
	
	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private ZonedDateTime dateTime;
		private String tin;
		private String byerId;
		private InvoiceType invoiceType;
		private InvoiceTransactionType transactionType;
		private BigDecimal invoiceAmount;
		private List<InvoiceTaxItem> taxItems;

		private Builder() {
		}

		public Builder withDateTime(ZonedDateTime dateTime) {
			this.dateTime = dateTime;
			return this;
		}

		public Builder withTin(String tin) {
			this.tin = tin;
			return this;
		}

		public Builder withByerId(String byerId) {
			this.byerId = byerId;
			return this;
		}

		public Builder withInvoiceType(InvoiceType invoiceType) {
			this.invoiceType = invoiceType;
			return this;
		}

		public Builder withTransactionType(InvoiceTransactionType transactionType) {
			this.transactionType = transactionType;
			return this;
		}

		public Builder withInvoiceAmount(BigDecimal invoiceAmount) {
			this.invoiceAmount = invoiceAmount;
			return this;
		}

		public Builder withInvoiceTaxItems(List<InvoiceTaxItem> taxItems) {
			this.taxItems = taxItems;
			return this;
		}
		
		public SignInvoiceRequest build() {
			Assert.notNull(dateTime, "dateTime = null");
			Assert.hasLength(tin, "TIN = null");
			Assert.notNull(invoiceType, "invoiceType = null");
			Assert.notNull(transactionType, "transactionType = null");
			Assert.notNull(invoiceAmount, "invoiceAmount = null");
			Assert.notNull(taxItems, "taxItems = null");
			Assert.notEmpty(taxItems, "taxItems empty");
			
			return new SignInvoiceRequest(this);
		}
	}
}
