/*
 * Rebuilds persisted invoice state from what is already on disk. reassembleMissing reads a list of
 * missing audit package numbers and moves stored audit data for each one into the resubmit folder.
 * assembleResponse reloads an invoice's stored POS request and secure-element signing response by
 * id. It then recomputes the per-label tax amounts, rebuilds the invoice, verification URL, QR
 * code and journal, and stores the resulting response. It finally creates an audit package and
 * starts a background submit. Tax amounts are BigDecimals kept at four decimal places with HALF_UP
 * rounding.
 */
package rs.rensania.opensdc.service;

import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.ConfigurationServiceException;
import rs.rensania.opensdc.exception.InvoiceServiceException;
import rs.rensania.opensdc.exception.InvoiceValidationException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.configuration.TaxGroup;
import rs.rensania.opensdc.model.configuration.TaxGroup.TaxCategory;
import rs.rensania.opensdc.model.invoice.Invoice;
import rs.rensania.opensdc.model.invoice.InvoiceItem;
import rs.rensania.opensdc.model.invoice.InvoiceRequest;
import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.invoice.InvoiceTaxItem;
import rs.rensania.opensdc.model.invoice.VerificationUrlBuilder;
import rs.rensania.opensdc.model.invoice.se.SignInvoiceResponse;
import rs.rensania.opensdc.model.security.Subject;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.util.QRCodeGenerator;

/**
 * Repairs persisted state: queues missing audit packages for resubmission and
 * reassembles invoice responses from stored request parts.
 */
public class RepairService {
	private static final Logger LOGGER = LoggerFactory.getLogger(RepairService.class);

	/**
	 * The scale that divide() and round() apply to every computed tax amount.
	 */
	private static final int AMOUNT_SCALE = 4;

	private ClockService clockService;

	private JournalService journalService;

	private ConfigService configService;

	private PersistenceService persistence;

	private AuditService auditService;

	private CardService cardService;

	private MessageService messageService;

	private QRCodeGenerator qrCodeGenerator;

	public RepairService(ClockService clockService, CardService cardService, ConfigService configService, JournalService journalService,
						PersistenceService persistence, AuditService auditService, MessageService messageService) {
		this.clockService = clockService;
		this.cardService = cardService;
		this.configService = configService;
		this.journalService = journalService;
		this.persistence = persistence;
		this.auditService = auditService;
		this.messageService = messageService;
	}

	/**
	 * qrCodeGenerator stays null until this runs, because it needs the QR size and module scale
	 * from configService.
	 */
	@PostConstruct
	private void initQRCodeGenerator() {
		qrCodeGenerator = new QRCodeGenerator(configService.getVerificationQRCodeSize(), configService.getVerificationQRCodeModuleScale());
	}

	/**
	 * Does nothing when the missing-packages file is absent.
	 */
	public void reassembleMissing() throws PersistenceException, CardServiceException {
		Location missingPackagesLocation = Location.of(Directory.AUDIT, "missing-packages.json");
		if (!persistence.exists(missingPackagesLocation)) {
			return;
		}

		List<Integer> missingPackages = persistence.retrieve(missingPackagesLocation, new TypeReference<List<Integer>>(){});
		String uid = cardService.getCertificateInfo().getSubject().getSerialNumber();
		for(Integer number : missingPackages) {
			// With uid X and package number 7, the invoice number is "X-X-7".
			String invoiceNumber = uid + "-" + uid + "-" + number;
			// Rejected packages are skipped, so they are never queued again.
			if (persistence.exists(Location.of(Directory.AUDIT_REJECTED, invoiceNumber))) {
				continue;
			}
			// Stored audit data takes precedence. The unapproved-invoice branch is tried only when
			// no audit data file exists.
			if (persistence.exists(Location.of(Directory.AUDIT_DATA, invoiceNumber))) {
				createAuditPackageFromAuditData(invoiceNumber);
			} else if (persistence.exists(Location.of(Directory.INVOICE_UNAPPROVED, invoiceNumber))) {
				createAuditPackageFromInvoiceParts(invoiceNumber);
			}
		}

	}

	private void createAuditPackageFromInvoiceParts(String invoiceNumber) {
	}

	/**
	 * A failed move is logged rather than thrown, so one bad package does not stop the rest of the
	 * loop.
	 */
	private void createAuditPackageFromAuditData(String invoiceNumber) {
		try {
			persistence.move(Location.of(Directory.AUDIT_DATA, invoiceNumber),
					Location.of(Directory.AUDIT_RESUBMIT, invoiceNumber));
		} catch (PersistenceException e) {
			LOGGER.warn("Failed to move missing AuditData file to resubmit directory: " + invoiceNumber, e);
		}
	}

	public InvoiceResponse assembleResponse(String id) throws InvoiceServiceException {
		try {
			Subject subject = cardService.getCertificateInfo().getSubject();
			InvoiceRequestDTO dto = persistence.retrieve(Location.of(Directory.INVOICE_POS_REQUEST, id), InvoiceRequestDTO.class);
			SignInvoiceResponse signInvoiceResponse = persistence.retrieve(Location.of(Directory.INVOICE_SE_RESPONSE, id), SignInvoiceResponse.class);

			// Taxes are recomputed from the stored request rather than read back, using the tax
			// group that applies to this request.
			var request = InvoiceRequest.builder().withDto(dto).build();
			TaxGroup taxGroup = getTaxGroup(request);
			List<InvoiceTaxItem> taxItems = calculateTaxes(request, taxGroup);
				var invoice = Invoice.builder()
						.withRequest(request)
						.withResponse(signInvoiceResponse)
						.withTaxItems(taxItems)
						.withSubject(subject)
						.withMessages(messageService).build();
				String verificationUrl = createVerificationUrl(invoice);
				String verificationQrCode = generateVerificationQrCode(verificationUrl, invoice);
				String journal = createJournal(invoice);
				var response = InvoiceResponse.builder()
						.withInvoice(invoice)
						.withTaxGroupRevision(taxGroup.getGroupId())
						.withVerificationUrl(verificationUrl)
						.withVerificationQRCode(verificationQrCode)
						.withMrc(configService.getMrc())
						.withJournal(journal).build();

				// The response is stored before the audit package is created, so it stays on disk
				// even if auditing fails. That failure still reaches the caller as an
				// InvoiceServiceException.
				persistence.persist(Location.of(Directory.INVOICE_POS_RESPONSE, id), response);
				auditService.createAuditPackage(request, response);
				submitAuditPackageAsync();
				return response;
		} catch(Exception e) {
			throw new InvoiceServiceException("Audit Package repairation failed", e);
		}
	}

	/**
	 * Starts a new thread named "SubmitAudit" on every call. The response returns without waiting,
	 * and nothing is submitted when StatusService reports no internet.
	 */
	private void submitAuditPackageAsync() {
		new Thread(() -> {
			LOGGER.debug("Trying to submit pending Audit Packages");
			if (StatusService.isInternetAvailable()) {
				auditService.submitPendingAuditPackages();
			}
		}, "SubmitAudit").start();
	}

	private String createJournal(Invoice invoice) {
		// Returns null when the request asks to omit the text form, and "" when generation fails,
		// so callers can tell the two cases apart.
		if (invoice.getOptions() != null && "1".equals(invoice.getOptions().getOmitTextualRepresentation())) {
			return null;
		}
		try {
			return journalService.createJournal(invoice);
		} catch (Exception e) {
			LOGGER.error("Couldn't generate journal", e);
		}
		return "";
	}

	private String createVerificationUrl(Invoice invoice) {
		try {
			return new VerificationUrlBuilder()
					.withBaseUri(configService.getVerificationuUrlTemplate())
					.withInvoice(invoice)
					.build();
		} catch (Exception e) {
			LOGGER.error("Couldn't generate verification URL", e);
			return null;
		}
	}

	private String generateVerificationQrCode(String verificationUrl, Invoice invoice) {
		// Catches Throwable, so even JVM errors from the generator turn into a null QR code
		// instead of failing the response.
		if (invoice.getOptions() != null && "1".equals(invoice.getOptions().getOmitQRCodeGen())) {
			return null;
		}
		try {
			return qrCodeGenerator.generateQRCode(verificationUrl);
		} catch (Throwable e) {
			LOGGER.error("Couldn't generate verification QR code", e);
		}
		return null;
	}

	private TaxGroup getTaxGroup(InvoiceRequest request) throws InvoiceServiceException, ConfigurationServiceException {
		List<TaxGroup> taxGroups = configService.getTaxGroups();
		TaxGroup result = null;
		if (taxGroups.size() == 0) {
			throw new InvoiceServiceException("Couldn't find any tax groups");
		}

		// For a referenced document that has a date, picks the group with the latest validFrom
		// strictly before that date. Without a reference, it compares each validFrom in
		// ClockService.ZONE_ID against the current time and takes the latest group that has
		// already started.
		if (!StringUtils.isEmpty(request.getReferentDocumentNumber()) && request.getReferentDocumentDT() != null) {
			Optional<TaxGroup> taxGroup = taxGroups.stream()
					.filter(group -> group.getValidFrom().isBefore(request.getReferentDocumentDT()))
					.max((t1, t2) -> t1.getValidFrom().compareTo(t2.getValidFrom()));
			if (!taxGroup.isPresent()) {
				throw new InvoiceServiceException("Couldn't find appropriate tax group for referentDocumentDT = " + request.getReferentDocumentDT());
			}
			result = taxGroup.get();
		} else {
			result = taxGroups.stream()
					.filter(group -> group.getValidFrom()
							.atZone(ClockService.ZONE_ID).isBefore(clockService.getCurrentTime()))
					.max((t1, t2) -> t1.getValidFrom().compareTo(t2.getValidFrom())).get();
		}

		return result;
	}

	/**
	 * Builds one tax item per distinct label across all items. Each label maps to the first
	 * category that has a rate with that label. An unknown label raises InvoiceValidationException
	 * carrying the label and "2310".
	 */
	private List<InvoiceTaxItem> createTaxItems(List<InvoiceItem> items, TaxGroup taxGroup) {
		return items
				.stream()
				.flatMap(item -> item.getLabels().stream())
				.distinct()
				.map(label -> {
					TaxCategory category = taxGroup.getTaxCategories()
							.stream()
							.filter(c -> c.getTaxRates().stream().filter(rate -> rate.getLabel().equals(label)).findAny().isPresent())
							.findAny().orElseThrow(() -> new InvoiceValidationException(label, "2310"));
					return InvoiceTaxItem.builder()
							.withLabel(label)
							.withCategoryName(category.getName())
							.withCategoryType(category.getCategoryType())
							.withCategoryOrderId(category.getOrderId())
							.withRate(category.getTaxRates().stream().filter(rate -> rate.getLabel().equals(label)).findAny().get().getRate()).build();
				}).collect(Collectors.toList());
	}

	private BigDecimal sumRates(List<InvoiceTaxItem> taxItems) {
		return taxItems.stream().map(t -> t.getRate()).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * Adds each item's computed tax into the shared tax items, so amounts accumulate across
	 * invoice items. Each item's amount must be non-null before the first add.
	 */
	private void calculateTaxes(List<InvoiceTaxItem> taxOnNetList, List<InvoiceTaxItem> taxOnTotalList, BigDecimal totalAmount) {
		if (taxOnTotalList.size() == 0) {
			taxOnNetList.forEach(taxOnNet -> {
				// Net-only example: total 130 with rates 10 and 20 gives rateSum 30. The tax is
				// then 130*10/130 = 10.0000 and 130*20/130 = 20.0000.
				BigDecimal rateSum = sumRates(taxOnNetList);
				// TaxAmount = TotalAmount * R_tax / (100 + R_sum)
				BigDecimal taxAmount = divide(totalAmount.multiply(taxOnNet.getRate()), new BigDecimal("100").add(rateSum));
				taxOnNet.setAmount(taxOnNet.getAmount().add(round(taxAmount)));
			});
		} else {
			taxOnTotalList.forEach(taxOnTotal -> {
				BigDecimal rateSum = sumRates(taxOnTotalList);
				// TaxAmount = TotalAmount / (1 + R_m / 100) * R_tax / 100
				BigDecimal taxAmount = divide(totalAmount, BigDecimal.ONE.add(divide(rateSum, new BigDecimal("100"))))
						.multiply(divide(taxOnTotal.getRate(), new BigDecimal("100")));
				taxOnTotal.setAmount(taxOnTotal.getAmount().add(round(taxAmount)));
			});
			taxOnNetList.forEach(taxOnNet -> {
				BigDecimal taxOnNetRateSum = sumRates(taxOnNetList);
				BigDecimal taxOnTotalRateSum = sumRates(taxOnTotalList);
				// TaxAmount = TotalAmount / (1 + R_m / 100) * R_tax / (100 + R_n)
				BigDecimal taxAmount = divide(totalAmount, BigDecimal.ONE.add(divide(taxOnTotalRateSum, new BigDecimal("100"))))
						.multiply(divide(taxOnNet.getRate(), new BigDecimal("100").add(taxOnNetRateSum)));
				taxOnNet.setAmount(taxOnNet.getAmount().add(round(taxAmount)));
			});
		}
	}

	private List<InvoiceTaxItem> calculateTaxes(InvoiceRequest request, TaxGroup taxGroup) {

		List<InvoiceTaxItem> taxItems = createTaxItems(request.getItems(), taxGroup);

		request.getItems().forEach(item -> {
			// Resolves each label to the shared item created above. These are the same objects, so
			// amounts added through them show up in the returned list.
			List<InvoiceTaxItem> itemTaxItems = item.getLabels().stream().map(label -> {
				return taxItems.stream().filter(t -> t.getLabel().equals(label)).findAny().get();
			}).collect(Collectors.toList());

			List<InvoiceTaxItem> taxOnNetList = itemTaxItems.stream()
					.filter(taxItem -> taxItem.getCategoryType() == TaxCategory.Type.TaxOnNet)
					.collect(Collectors.toList());
			List<InvoiceTaxItem> taxOnTotalList = itemTaxItems.stream()
					.filter(taxItem -> taxItem.getCategoryType() == TaxCategory.Type.TaxOnTotal)
					.collect(Collectors.toList());
			List<InvoiceTaxItem> amountPerQtyList = itemTaxItems.stream()
					.filter(taxItem -> taxItem.getCategoryType() == TaxCategory.Type.AmountPerQty)
					.collect(Collectors.toList());
			// Fixed per-quantity taxes are taken out of the base first. Example: quantity 2 at
			// rate 5 adds 10 to that tax item and lowers the total by 10 before the percentage
			// taxes are computed.
			if (amountPerQtyList.size() > 0) {
				BigDecimal totalAmount = item.getTotalAmount();
				for (InvoiceTaxItem taxPerQty : amountPerQtyList) {
					totalAmount = totalAmount.subtract(item.getQuantity().multiply(taxPerQty.getRate()));
					taxPerQty.setAmount(taxPerQty.getAmount().add(item.getQuantity().multiply(taxPerQty.getRate())));
				}
				calculateTaxes(taxOnNetList, taxOnTotalList, totalAmount);
			} else {
				BigDecimal totalAmount = item.getTotalAmount();
				calculateTaxes(taxOnNetList, taxOnTotalList, totalAmount);
			}
		});

		return taxItems;
	}

	/**
	 * Every division is cut to four decimals with HALF_UP, so chained divisions can round at each
	 * step.
	 */
	private BigDecimal divide(BigDecimal arg1, BigDecimal arg2) {
		return arg1.divide(arg2, AMOUNT_SCALE, RoundingMode.HALF_UP);
	}

	private BigDecimal round(BigDecimal arg) {
		return arg.setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
	}
}
