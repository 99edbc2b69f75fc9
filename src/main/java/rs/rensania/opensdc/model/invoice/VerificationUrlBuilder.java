/*
 * Encodes a signed invoice as a binary payload and turns it into a verification URL. withInvoice
 * copies each invoice field through private setters that convert it to bytes held in the builder's
 * fields, and withBaseUri sets the URL prefix; both must be called before build. build checks that
 * the parts are present and writes a version byte followed by the parts in a fixed order. It then
 * appends an MD5 hash of those bytes and Base64- and URL-encodes the whole after the prefix.
 */
package rs.rensania.opensdc.model.invoice;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.util.Base64;

import org.springframework.util.Assert;

import rs.rensania.opensdc.model.invoice.se.SignInvoiceRequest;

public class VerificationUrlBuilder {

	/**
	 * Leads every payload, ahead of all invoice fields.
	 */
	private final static byte VERSION = 3;

	private byte[] requestedBy;
	private byte[] signedBy;
	private byte[] totalCounter;
	private byte[] transactionTypeCounter;
	private byte[] totalAmount;
	private byte[] dateAndTime;
	private byte invoiceType;
	private byte transactionType;
	/**
	 * Starts empty so an invoice without a buyer still builds, encoded as a zero length byte with
	 * nothing after it.
	 */
	private byte[] buyerId = new byte[0];
	private byte[] encryptedInternalData;
	private byte[] signature;

	private String baseUri;

	/**
	 * Encodes as US-ASCII and copies into a zero-filled 8-byte buffer from offset 0, so a shorter
	 * value is right-padded, e.g. 6 characters leave 2 trailing zero bytes; more than 8 bytes
	 * fails the assertion.
	 */
	private VerificationUrlBuilder withRequestedBy(String requestedBy){
		Assert.notNull(requestedBy, "requestedBy = null");
		byte[] bytes = requestedBy.getBytes(StandardCharsets.US_ASCII);
		Assert.isTrue(bytes.length <= 8, "requestedBy.length > 8");
		ByteBuffer buf = ByteBuffer.allocate(8);
		buf.position(0);
		buf.put(bytes);
		this.requestedBy = buf.array();
		return this;
	}
	
	private VerificationUrlBuilder withSignedBy(String signedBy){
		Assert.notNull(signedBy, "signedBy = null");
		byte[] bytes = signedBy.getBytes(StandardCharsets.US_ASCII);
		Assert.isTrue(bytes.length <= 8, "signedBy.length > 8");
		ByteBuffer buf = ByteBuffer.allocate(8);
		buf.position(0);
		buf.put(bytes);
		this.signedBy = buf.array();
		return this;
	}
	
	/**
	 * Little-endian, so a count of 1 is stored as 01 00 00 00.
	 */
	private VerificationUrlBuilder withTotalCounter(Integer totalCounter){
		Assert.notNull(totalCounter, "totalCounter = null");
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.position(0);
		buf.putInt(totalCounter);
		this.totalCounter = buf.array();
		return this;
	}
	
	private VerificationUrlBuilder withInvoiceTransactionTypeCounter(Integer transactionTypeCounter){
		Assert.notNull(transactionTypeCounter, "transactionTypeCounter = null");
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.position(0);
		buf.putInt(transactionTypeCounter);
		this.transactionTypeCounter = buf.array();
		return this;
	}
	
	/**
	 * Scales to four implied decimals and truncates with longValue, e.g. 12.345 becomes 123450,
	 * then stores the long little-endian in 8 bytes.
	 */
	private VerificationUrlBuilder withTotalAmount(BigDecimal totalAmount){
		Assert.notNull(totalAmount, "totalAmount = null");
		ByteBuffer buf = ByteBuffer.allocate(8);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.position(0);
		buf.putLong(totalAmount.multiply(SignInvoiceRequest.AMOUNT_MULTIPLIER).longValue());
		this.totalAmount = buf.array();
		return this;
	}
	
	/**
	 * Epoch milliseconds in the buffer's default big-endian order, unlike the counters and amount,
	 * which are little-endian.
	 */
	private VerificationUrlBuilder withDateTime(ZonedDateTime dateAndTime){
		Assert.notNull(dateAndTime, "dateAndTime = null");
		long mills = dateAndTime.toInstant().toEpochMilli();
		ByteBuffer buf = ByteBuffer.allocate(8);
		buf.position(0);
		buf.putLong(mills);
		this.dateAndTime = buf.array();
		return this;
	}
	
	private VerificationUrlBuilder withInvoiceType(InvoiceType invoiceType){
		Assert.notNull(invoiceType, "invoiceType = null");
		this.invoiceType = (byte)invoiceType.getVal();
		return this;
	}
	
	private VerificationUrlBuilder withInvoiceTransactionType(InvoiceTransactionType transactionType){
		Assert.notNull(transactionType, "transactionType = null");
		this.transactionType= (byte)transactionType.getVal();
		return this;
	}

	/**
	 * The length must stay below 128 so build can write it as one non-negative byte; null resets
	 * any earlier value to an empty array.
	 */
	private VerificationUrlBuilder withByerId(String buyerId){
		if(buyerId != null) {
			Assert.isTrue(buyerId.getBytes().length < 128, "buyerId.length > 127"); //128 = 1000 0000
			this.buyerId = buyerId.getBytes(StandardCharsets.US_ASCII);
		} else {
			this.buyerId = new byte[0];
		}
		return this;
	}


	private VerificationUrlBuilder withEncryptedInternalData(byte[] encryptedInternalData){
		this.encryptedInternalData = encryptedInternalData;
		return this;
	}

	private VerificationUrlBuilder withSignature(byte[] signature){
		this.signature = signature;
		return this;
	}
	
	public VerificationUrlBuilder withBaseUri(String baseUri){
		this.baseUri = baseUri;
		return this;
	}

	/**
	 * Signer and requester both come from the invoice serial number; a null serial number, date,
	 * amount, type or counter fails an assertion here, while a null signature or internal data
	 * only fails in build.
	 */
	public VerificationUrlBuilder withInvoice(Invoice invoice){
		return 
			withSignedBy(invoice.getSerialNumber())
			.withRequestedBy(invoice.getSerialNumber())
			.withByerId(invoice.getBuyerId())
			.withDateTime(invoice.getSdcDateTime())
			.withSignature(invoice.getDigitalSignature())
			.withEncryptedInternalData(invoice.getEncryptedInternalData())
			.withTotalAmount(invoice.getAmount())
			.withInvoiceTransactionType(invoice.getInvoiceTransactionType())
			.withInvoiceType(invoice.getInvoiceType())
			.withInvoiceTransactionTypeCounter(invoice.getInvoiceTransactionTypeCounter())
			.withTotalCounter(invoice.getTotalCounter());
	}

	public String build(){
		Assert.hasLength(baseUri, "baseUri is empty");
		Assert.notNull(requestedBy, "requestedBy = null");
		Assert.notNull(signedBy, "signedBy = null");
		Assert.notNull(totalCounter, "totalCounter = null");
		Assert.notNull(transactionTypeCounter, "transactionTypeCounter = null");
		Assert.notNull(totalAmount, "totalAmount = null");
		Assert.notNull(dateAndTime, "dateAndTime = null");
		Assert.notNull(invoiceType, "invoiceType = null");
		Assert.notNull(transactionType, "transactionType = null");
		Assert.notNull(encryptedInternalData, "encryptedInternalData = null");
		Assert.notNull(signature, "signature = null");

		// version, invoice type, transaction type and buyer id length take one byte each
		int bufferSize = 4 +
						buyerId.length // max 127
						+dateAndTime.length // 8
						+encryptedInternalData.length // 256/512
						+requestedBy.length // 8
						+signature.length // 256
						+signedBy.length // 8
						+totalAmount.length // 8
						+totalCounter.length // 4
						+transactionTypeCounter.length // 4
						;

		ByteBuffer buff =  ByteBuffer.allocate(bufferSize);
		buff.position(0);

		// The order of these puts is the payload layout; with the sizes noted above, no buyer and
		// 512 bytes of internal data, it comes to 812 bytes.
		buff.put(VERSION);
		buff.put(requestedBy);
		buff.put(signedBy);
		buff.put(totalCounter);
		buff.put(transactionTypeCounter);
		buff.put(totalAmount);
		buff.put(dateAndTime);
		buff.put(invoiceType);
		buff.put(transactionType);
		// Writes the buyer id length, at most 127 after the check in withByerId, as a single byte
		// ahead of the id itself.
		buff.put((byte)buyerId.length);
		buff.put(buyerId);
		buff.put(encryptedInternalData);
		buff.put(signature);

		byte[] bytes = buff.array();

		byte[] hash = null;
		try {
			// MD5 gives 16 bytes over everything written above, appended after the signature, so
			// the 812-byte example grows to 828; a missing algorithm is rethrown unchecked.
			hash = MessageDigest.getInstance("MD5").digest(bytes);
		} catch ( NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}

		buff = ByteBuffer.allocate(bytes.length+hash.length);
		buff.position(0);
		buff.put(bytes);
		buff.put(hash);

		String url = "";
		try {
			// Base64 output can contain '+', '/' and '=', which URLEncoder percent-encodes;
			// baseUri is prepended unchanged, with no separator added.
			url = baseUri + URLEncoder.encode(Base64.getEncoder().encodeToString(buff.array()), StandardCharsets.US_ASCII.toString());
		} catch( UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
		return url;
	}

}
