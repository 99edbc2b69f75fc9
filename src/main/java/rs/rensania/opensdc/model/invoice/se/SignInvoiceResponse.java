/*
 * Decodes a binary sign response into a value object. Its first 57 bytes follow the request header
 * layout: timestamp, TIN, buyer id, both types and the 7-byte amount. Two 4-byte counters follow,
 * then encrypted internal data of 256 or 512 bytes, chosen by total length, and a 256-byte
 * signature. builder().withBytes(...).build() wraps the raw array and hands the Builder to the
 * private constructor, which pulls each field out through the Builder's offset-based readers.
 */
package rs.rensania.opensdc.model.invoice.se;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.ZonedDateTime;

import rs.rensania.opensdc.model.invoice.InvoiceTransactionType;
import rs.rensania.opensdc.model.invoice.InvoiceType;
import rs.rensania.opensdc.service.ClockService;

public class SignInvoiceResponse {

    /**
     * The sale/refund counter starts right after the 7-byte amount at 50, which puts the total
     * counter at 61 and the encrypted data at 65.
     */
    private final static int START_SALE_REFUND_COUNTER_VALUE = 57;
    private final static int LEN_SALE_REFUND_COUNTER_VALUE = 4;
    private final static int START_TOTAL_COUNTER_VALUE = SignInvoiceResponse.START_SALE_REFUND_COUNTER_VALUE + SignInvoiceResponse.LEN_SALE_REFUND_COUNTER_VALUE;
    private final static int LEN_TOTAL_COUNTER_VALUE = 4;
    private final static int START_ENCRYPTED__DATA = SignInvoiceResponse.START_TOTAL_COUNTER_VALUE + SignInvoiceResponse.LEN_TOTAL_COUNTER_VALUE;
    private final static int LEN_ENCRYPTED_DATA_SMALL = 256;
    private final static int LEN_ENCRYPTED_DATA_BIG = 512;

    private final static int LEN_DIGITAL_SIGNATURE = 256;

    private String buyerId;
    private ZonedDateTime dateTime;
    private byte[] digitalSignature;
    private byte[] encryptedInternalData;
    private BigDecimal invoiceAmount;
    private InvoiceType invoiceType;
    private int invoiceTransactionTypeCounter;
    private String tin;
    private int totalCounter;
    private InvoiceTransactionType invoiceTransactionType;
    
    /**
     * Each value is decoded here by the Builder's readers, which all read the buffer set by
     * withBytes, so withBytes must come before build.
     */
    private SignInvoiceResponse(Builder builder) {
    	this.buyerId = builder.getBuyerId();
    	this.dateTime = builder.getDateTime();
    	this.digitalSignature = builder.getDigitalSignature();
    	this.encryptedInternalData = builder.getEncryptedInternalData();
    	this.invoiceAmount = builder.getInvoiceAmount();
    	this.invoiceTransactionType = builder.getInvoiceTransactionType();
    	this.invoiceType = builder.getInvoiceType();
    	this.invoiceTransactionTypeCounter = builder.getInvoiceTransactionTypeCounter();
    	this.tin = builder.getTIN();
    	this.totalCounter = builder.getTotalCounter();
    }

	public String getBuyerId() {
		return buyerId;
	}

	public ZonedDateTime getDateTime() {
		return dateTime;
	}

	public byte[] getDigitalSignature() {
		return digitalSignature;
	}

	public byte[] getEncryptedInternalData() {
		return encryptedInternalData;
	}

	public BigDecimal getInvoiceAmount() {
		return invoiceAmount;
	}

	public InvoiceType getInvoiceType() {
		return invoiceType;
	}

	public int getInvoiceTransactionTypeCounter() {
		return invoiceTransactionTypeCounter;
	}

	public String getTin() {
		return tin;
	}

	public int getTotalCounter() {
		return totalCounter;
	}

	public InvoiceTransactionType getInvoiceTransactionType() {
		return invoiceTransactionType;
	}

	public static Builder builder() {
		return new Builder();
	}
    
    public final static class Builder {
    	private ByteBuffer buffer;
    	
    	private Builder() {
    	}
    	
    	public Builder withBytes(byte[] bytes) {
    		this.buffer = ByteBuffer.wrap(bytes);
    		return this;
    	}
    	
    	public ZonedDateTime getDateTime() {
    		// Big-endian epoch milliseconds, interpreted in ClockService.ZONE_ID.
    		byte[] bytes = getBytes(0, 8);
    		long mills = ByteBuffer.wrap(bytes).getLong();
    		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(mills), ClockService.ZONE_ID);
		}
    	
    	private String getTIN() {
    		byte[] bytes = getBytes(8, 20);
    		// Decoded with the platform default charset and not trimmed, so zero padding bytes
    		// stay in the string as NUL characters.
    		return new String(bytes);
    	}
    	
    	private String getBuyerId() {
    		byte[] bytes = getBytes(28, 20);
    		return new String(bytes);
		}
    	
    	private InvoiceType getInvoiceType() {
    		byte[] bytes = getBytes(48, 1);
    		// The byte is sign-extended and turned into a decimal string, so InvoiceType.of
    		// matches it by numeric code; an unknown code throws IllegalArgumentException.
    		int val = ByteBuffer.wrap(bytes).get();
    		return InvoiceType.of(""+val);
		}

    	private InvoiceTransactionType getInvoiceTransactionType() {
    		byte[] bytes = getBytes(49, 1);
    		int val = ByteBuffer.wrap(bytes).get();
    		return InvoiceTransactionType.of(""+val);
		}
    	
    	private BigDecimal getInvoiceAmount() {
    		byte[] bytes = getBytes(50, 7);
    		// Reverses the request encoding: the 7 bytes fill positions 1–7 of a zeroed 8-byte
    		// buffer, so the leading byte is zero and the value is never negative; dividing by
    		// 10000 at scale 4 turns 1005000 into 100.5000.
    		ByteBuffer buf = ByteBuffer.allocate(8);
    		buf.position(1);
    		buf.put(bytes);
    		buf.position(0);
    		long val = buf.getLong();
    		return new BigDecimal(val).divide(SignInvoiceRequest.AMOUNT_MULTIPLIER, 4, RoundingMode.HALF_UP);
		}
    	
    	private int getInvoiceTransactionTypeCounter() {
    		byte[] bytes = getBytes(SignInvoiceResponse.START_SALE_REFUND_COUNTER_VALUE, SignInvoiceResponse.LEN_SALE_REFUND_COUNTER_VALUE);
    		// Read big-endian, unlike the little-endian counters that VerificationUrlBuilder
    		// writes.
    		return ByteBuffer.wrap(bytes).getInt();
		}
    	
    	private int getTotalCounter() {
    		byte[] bytes = getBytes(SignInvoiceResponse.START_TOTAL_COUNTER_VALUE, SignInvoiceResponse.LEN_TOTAL_COUNTER_VALUE);
    		return ByteBuffer.wrap(bytes).getInt();
		}
    	
    	private int getEncryptedInternalDataLength() {
    		int length = 0;
    		// A response longer than 578 bytes is taken to carry 512-byte internal data: 65 + 256
    		// + 256 = 577 gives the small size, and 65 + 512 + 256 = 833 gives the big one.
    		if(this.buffer.array().length > 66+LEN_ENCRYPTED_DATA_SMALL+LEN_DIGITAL_SIGNATURE) {
    			length = LEN_ENCRYPTED_DATA_BIG;
    		} else {
    			length = LEN_ENCRYPTED_DATA_SMALL;
    		}
    		return length;
		}
    	
    	private byte[] getEncryptedInternalData() {
    		int length = getEncryptedInternalDataLength();
    		return getBytes(SignInvoiceResponse.START_ENCRYPTED__DATA, length);
		}

    	private byte[] getDigitalSignature() {
    		int start = 0;
    		// The signature follows the internal data, at 577 after 512 bytes or at 321 after 256.
    		if(getEncryptedInternalDataLength() > LEN_ENCRYPTED_DATA_SMALL) {
    			start = SignInvoiceResponse.START_ENCRYPTED__DATA+SignInvoiceResponse.LEN_ENCRYPTED_DATA_BIG;
    		} else {
    			start = SignInvoiceResponse.START_ENCRYPTED__DATA+SignInvoiceResponse.LEN_ENCRYPTED_DATA_SMALL;
    		}
    		return getBytes(start, LEN_DIGITAL_SIGNATURE);
		}
    	
		/**
		 * Moves the shared buffer to an absolute position before each read, so the readers can run
		 * in any order; a range past the end of the buffer throws from the buffer.
		 */
		private byte[] getBytes(int pos, int length){
			byte[] array = new byte[length];
			buffer.position(pos);
			buffer.get(array);
			return array;
		}
    	
    	public SignInvoiceResponse build() {
    		return new SignInvoiceResponse(this);
    	}
    }
}
