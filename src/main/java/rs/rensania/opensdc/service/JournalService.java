package rs.rensania.opensdc.service;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.model.invoice.Invoice;
import rs.rensania.opensdc.model.invoice.InvoiceItem;
import rs.rensania.opensdc.model.invoice.InvoicePayment;
import rs.rensania.opensdc.model.invoice.InvoiceTaxItem;
import rs.rensania.opensdc.model.invoice.InvoiceTransactionType;
import rs.rensania.opensdc.model.invoice.InvoiceType;
import rs.rensania.opensdc.util.Formatter;
import rs.rensania.opensdc.util.FormatterFactory;

/**
 * This class is utility service for creating journal print
 */
@Service
public class JournalService 
{

	/**
	 * Message service
	 */
	private MessageService messageService;
	
	/**
	 * Current Formatter
	 */
	private Formatter formatter;
	
	/**
	 * Velocity engine
	 */
	private VelocityEngine velocityEngine;
	
	/**
	 * Journal template
	 */
	private Template template;

	/**
	 * Current ConfigService
	 */
	private ConfigService configService;
	
	/**
	 * Current FormatterFactory
	 */
	private FormatterFactory formatterFactory;
	
	/****************************************************************************************
	 * 										PUBLIC
	 ****************************************************************************************/
	
	@Autowired
	public JournalService(
			MessageService messageService,
			ConfigService configService,
			FormatterFactory formatterFactory)
	{
		this.messageService = messageService;
		this.configService = configService;
		this.formatterFactory = formatterFactory;
	}
	
	
	/**
	 * Create journal print for passed invoice
	 * @param invoice invoice to print
	 * @return journal text
	 */
	public String createJournal(Invoice invoice) throws Exception
	{
		// if no formatter , create it
		if(this.formatter == null)
		{
			// The formatter, Velocity engine and template are each built on the first call and
			// then reused, so later changes to the factory or config are not picked up.
			this.formatter = this.formatterFactory.createFormatter();
		}
		
		// if not velocity engine, create new
		if(this.velocityEngine == null)
		{
			this.velocityEngine = new VelocityEngine();
			// initialize
			this.velocityEngine.init();
		}
		
		// if no template, load one
		if(this.template == null)
		{
			// The template path is read only once; a different path in ConfigService after the
			// first journal has no effect until a new JournalService exists.
			this.template = velocityEngine.getTemplate(configService.getTemplatePath(), "UTF-8");
		}
		
		VelocityContext context = new VelocityContext();

		// The template refers to these objects by the keys "m", "f" and "invoice", so renaming a
		// key breaks every template that uses it.
		context.put("m", this.messageService);
		context.put("f", this.formatter);
		
		// create new journal
		context.put("invoice", new Journal(invoice));
		
		StringWriter writer = new StringWriter();

		// The whole journal is rendered into memory before it is returned.
		this.template.merge(context, writer);

		return writer.getBuffer().toString();
	}
	
	
	// Inner (wrapper classes)
	
	/**
	 * This class is wrapper class for Invoice to be used in velocity template.
	 */
	public static class Journal
	{
		/**
		 * This holds a reference to the invoice rather than a copy, so the template sees invoice
		 * values as they are during merge.
		 */
		private Invoice invoice;
		
		/**
		 * Only Normal and Advance count as fiscal; every other type, and a null type, makes
		 * isFiscalInvoice() false.
		 */
		private static final List<InvoiceType> FISCAL_INVOICE_TYPES = Arrays.asList(InvoiceType.Normal, InvoiceType.Advance);
		
		
		public Journal(Invoice invoice)
		{
			this.invoice = invoice;
		}
		
		/**
		 * @return true if invoice is fiscal,otherwise false.
		 */
		public boolean isFiscalInvoice()
		{
			return FISCAL_INVOICE_TYPES.contains(this.invoice.getInvoiceType());
		}
		
		/**
		 * Retrieve tin
		 * @return tin value
		 */
		public String tin()
		{
			return this.invoice.getTin();
		}
		
		/**
		 * Retrieve company
		 * @return company name
		 */
		public String company()
		{
			return this.invoice.getBusinessName();
		}
		
		/**
		 * @return retailer store name
		 */
		public String store()
		{
			return this.invoice.getLocationName();
		}
		
		/**
		 * @return address
		 */
		public String address()
		{
			return this.invoice.getAddress();
		}
		
		/**
		 * @return district
		 */
		public String district()
		{
			return this.invoice.getDistrict();
		}
		
		/**
		 * @return buyer ID
		 */
		public String buyerId()
		{
			// An empty string becomes null, so the template handles an empty buyer id the same way
			// as a missing one.
			return optional(this.invoice.getBuyerId());
		}
		
		/**
		 * @return buyer cost center id
		 */
		public String buyerCostCenterId()
		{
			return optional(this.invoice.getBuyerCostCenterId());
		}
		
		/**
		 * @return cashier
		 */
		public String cashier()
		{
			return this.invoice.getCashier();
		}
		
		/**
		 * @return pos number
		 */
		public String posNumber()
		{
			return optional(this.invoice.getPosNumber());
		}
		
		/**
		 * @return pos date
		 */
		public LocalDateTime posDateTime()
		{
			return this.invoice.getPosDateTime();
		}

		/**
		 * @return referent document number 
		 */
		public String referentDocumentNumber()
		{
			return optional(this.invoice.getReferentDocumentNumber());
		}

		/**
		 * @return referent document date time.
		 */
		public LocalDateTime referentDocumentDT()
		{
			return this.invoice.getReferentDocumentDT();
		}
		
		/**
		 * @return invoice type
		 */
		public String invoiceType()
		{
			// The invoice type must be set, because name() is called on it.
			return this.invoice.getInvoiceType().name();
		}
		
		/**
		 * Retrieve transaction type.
		 * @return transaction type
		 */
		public String transactionType()
		{
			return this.invoice.getInvoiceTransactionType().name();
		}
		
		/**
		 * Retrieve extended transaction type.
		 */
		public String transactionTypeExt()
		{
			return this.invoice.getTransactionTypeExtension();
		}
	
		/**
		 * @return amount
		 */
		public BigDecimal amount()
		{
			return this.invoice.getAmount();
		}
		
		public LocalDateTime sdcDateTime()
		{
			// The SDC date time must be set before rendering, because it is converted without a
			// null check.
			return this.invoice.getSdcDateTime().toLocalDateTime();
		}
		
		public String sdcNumber()
		{
			return this.invoice.getSdcNumber();
		}
		
		public String sdcCounter()
		{
			return this.invoice.getSdcTransactionTypeCounter();
		}
		
		/**
		 * @return list of payments
		 */
		public List<Payment> payments()
		{
			// Each call builds a new list of wrappers, and the invoice's payment list must not be
			// null.
			return this.invoice.getPayments().stream().map(p -> new Payment(p)).collect(Collectors.toList());
		}
		
		/**
		 * @return list of items
		 */
		public List<Item> items()
		{
			return this.invoice.getItems().stream().map(i -> new Item(i)).collect(Collectors.toList());
		}
		
		/**
		 * @return list of tax items
		 */
		public List<TaxItem> taxItems()
		{
			return this.invoice.getTaxItems().stream().map(t -> new TaxItem(t)).collect(Collectors.toList());
		}
		
		/**
		 * @return total tax amount
		 */
		public BigDecimal totalTax()
		{
			return this.invoice.getTotalTax();
		}
		
		/**
		 * @return total payments amount
		 */
		public BigDecimal totalPayments()
		{
			return this.invoice.getTotalPayments();
		}
		
		
		/**
		 * The amounts in this wrapper are passed through unchanged, and the template prefixes this
		 * sign where a refund needs one.
		 */
		public String sign()
		{
			// negative sign on refund, none otherwise
			return (this.invoice.getInvoiceTransactionType() == InvoiceTransactionType.Refund ? "-" : "");
		}
	
		
		
		/**
		 * If string is empty get null on the other hand return passed value.
		 */
		private String optional(String str)
		{
			// "".equals(str) does not throw on null, so null passes through as null and only "" is
			// changed.
			return "".equals(str) ? null : str;
		}
		
		/**
		 * This class is wrapper class for InvoiceItem to be used in velocity template.
		 */
		public static class Item
		{
			private InvoiceItem item;
			
			public Item(InvoiceItem item)
			{
				this.item = item;
			}
			
			/**
			 * @return gtin
			 */
			public String gtin()
			{
				return this.item.getGtin();
			}
			
			/**
			 * @return name
			 */
			public String name()
			{
				return this.item.getName();
			}
			
			/**
			 * @return quantity
			 */
			public BigDecimal quantity()
			{
				return this.item.getQuantity();
			}
			
			/**
			 * @return price (unit amount)
			 */
			public BigDecimal price()
			{
				return this.item.getUnitPrice();
			}
			
			/**
			 * @return total amount
			 */
			public BigDecimal amount()
			{
				return this.item.getTotalAmount();
			}

			/**
			 * @return list of item labels
			 */
			public List<String> labels()
			{
				return this.item.getLabels();
			}

		}
		
		
		/**
		 * This class is wrapper class for InvoicePayment to be used in velocity template.
		 */
		public static class Payment
		{
			private InvoicePayment payment;
			
			public Payment(InvoicePayment payment)
			{
				this.payment = payment;
			}
			
			public String type()
			{
				// This returns the enum constant name as declared, not a display text.
				return this.payment.getPaymentType().name();
			}
			
			public BigDecimal amount()
			{
				return this.payment.getAmount();
			}
		}
		
		/**
		 * This class is wrapper class for InvoiceTaxItem to be used in velocity template.
		 */
		public static class TaxItem
		{
			private InvoiceTaxItem taxItem;
			
			public TaxItem(InvoiceTaxItem taxItem)
			{
				this.taxItem = taxItem;
			}
			
			/**
			 * category() and name() both return the category name.
			 */
			public String category()
			{
				return this.taxItem.getCategoryName();
			}
			
			public String label()
			{
				return this.taxItem.getLabel();
			}
			
			public String name()
			{
				return this.taxItem.getCategoryName();
			}
			
			public BigDecimal rate()
			{
				return this.taxItem.getRate();
			}
			
			public BigDecimal amount()
			{
				return this.taxItem.getAmount();
			}
		}
		
	}

}
