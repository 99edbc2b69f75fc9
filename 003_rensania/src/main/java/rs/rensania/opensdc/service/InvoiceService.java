/*
 * Issues fiscal invoices and looks up earlier results by request id. createInvoice validates the
 * request and checks the environment, then persists each stage (POS request, secure-element
 * request, signature response) under one random invoiceId. It computes tax items, has the card
 * sign the invoice while holding the shared semaphore, and assembles the response with
 * verification URL, QR code and journal. The response is stored under the hashed requestId and as
 * last.json, which checkTime reads on the next call; getInvoice reads the same hashed location
 * back. Invoice creation is serialized by synchronized, and validation data is handed over through
 * thread-locals set on the calling thread.
 */
package rs.rensania.opensdc.service;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;
import org.springframework.util.StringUtils;

import rs.rensania.opensdc.event.AmountStatusChangeEvent;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.ConfigurationServiceException;
import rs.rensania.opensdc.exception.InvoiceServiceException;
import rs.rensania.opensdc.exception.InvoiceValidationException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.exception.SDCException;
import rs.rensania.opensdc.model.configuration.TaxGroup;
import rs.rensania.opensdc.model.configuration.ValueObject;
import rs.rensania.opensdc.model.invoice.Invoice;
import rs.rensania.opensdc.model.invoice.InvoiceError;
import rs.rensania.opensdc.model.invoice.InvoiceItem;
import rs.rensania.opensdc.model.invoice.InvoiceRequest;
import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.invoice.InvoiceTaxItem;
import rs.rensania.opensdc.model.invoice.VerificationUrlBuilder;
import rs.rensania.opensdc.model.invoice.se.SignInvoiceRequest;
import rs.rensania.opensdc.model.invoice.se.SignInvoiceResponse;
import rs.rensania.opensdc.model.security.Subject;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.util.QRCodeGenerator;
import rs.rensania.opensdc.util.StringUtil;
import rs.rensania.opensdc.validation.ValidationSequence;

@Service
public class InvoiceService {

	/**
	 * Filled by validateRequest on the calling thread just before the validator runs, so other
	 * code on that thread can read the request, tax groups and clock time being validated.
	 */
	public static final ThreadLocal<InvoiceRequestDTO> VALIDATION_OBJECT = new ThreadLocal<>();
	public static final ThreadLocal<List<TaxGroup>> VALIDATION_TAX_GROUPS = new ThreadLocal<>();
	public static final ThreadLocal<ZonedDateTime> VALIDATION_TIME = new ThreadLocal<>();

	private static final Logger LOGGER = LoggerFactory.getLogger(InvoiceService.class);
	/**
	 * Built once from the default factory in the static block and shared by every call.
	 */
	private static final Validator VALIDATOR;;
	/**
	 * Every division and rounding in the tax math keeps four decimal places with HALF_UP.
	 */
	private static final int AMOUNT_SCALE = 4;

	static {
		ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
		VALIDATOR = factory.getValidator();
	}

	private ClockService clockService;
	private CardService cardService;
	private ConfigService configService;
	private JournalService journalService;
	private PersistenceService persistence;
	private AuditService auditService;
	private RemoteService remoteService;
	private MessageService messageService;
	/**
	 * Held only around the card signing call in createInvoice and released in its finally block.
	 */
	private Semaphore semaphore;
	private ApplicationEventPublisher eventPublisher;
	private UpdateService updateService;
	private ReportService reportService;

	private QRCodeGenerator qrCodeGenerator;

	@Autowired
	public InvoiceService(ClockService clockService, CardService cardService, ConfigService configService,
			JournalService journalService, PersistenceService persistence, AuditService auditService,
			RemoteService remoteService, MessageService messageService, Semaphore semaphore,
			ApplicationEventPublisher eventPublisher, UpdateService updateService, ReportService reportService) {
		super();
		this.clockService = clockService;
		this.cardService = cardService;
		this.configService = configService;
		this.journalService = journalService;
		this.persistence = persistence;
		this.auditService = auditService;
		this.remoteService = remoteService;
		this.messageService = messageService;
		this.semaphore = semaphore;
		this.eventPublisher = eventPublisher;
		this.updateService = updateService;
		this.reportService = reportService;
	}

	/**
	 * Runs after injection because it needs configService; size and module scale are read once, so
	 * later config changes are not seen by this generator.
	 */
	@PostConstruct
	private void initQRCodeGenerator() {
		qrCodeGenerator = new QRCodeGenerator(configService.getVerificationQRCodeSize(),
				configService.getVerificationQRCodeModuleScale());
	}

	/**
	 * Checks card presence first, then looks the response up under the same hashed name
	 * createInvoice writes; returns null when nothing is stored, and a null requestId is looked up
	 * under "null".
	 */
	public InvoiceResponse getInvoice(String requestId) throws SDCException {
		cardService.checkCardPresence();
		try {
			Location location = Location.of(Directory.INVOICE_POS_RESPONSE, hashRequestId(requestId));
			if (!persistence.exists(location)) {
				return null;
			}
			return persistence.retrieve(location, InvoiceResponse.class);
		} catch (PersistenceException e) {
			throw new InvoiceServiceException("Couldn't retrieve InvoiceResponse by requestId [requestId = " + requestId
					+ "]", e);
		}
	}

	/**
	 * Synchronized, so one instance signs one invoice at a time; the checks below run before
	 * anything is persisted, so a rejected request leaves no files behind.
	 */
	public synchronized InvoiceResponse createInvoice(InvoiceRequestDTO dto, String requestId)
			throws SDCException {
		if (updateService.isUpdating()) {
			throw new InvoiceServiceException("Application is updating", "2260", null);
		}
		cardService.checkPinEntered();
		remoteService.checkL();
		validateRequest(dto);
		checkTime();
		checkDiskFreeSpace();

		InvoiceRequest request = InvoiceRequest.builder().withDto(dto).build();
		SignInvoiceRequest signInvoiceRequest = null;
		// Names every stage file of this invoice, including the failed-request copies in the catch
		// block.
		String invoiceId = UUID.randomUUID().toString();
		StopWatch watch = new StopWatch();
		// Lets finally release the semaphore only if acquire returned; a failure before or inside
		// acquire must not release a permit it never got.
		boolean acquired = false;
		try {
			watch.start();
			// The POS request is stored before any calculation, so a later failure still leaves it
			// on disk next to the failed-request copy.
			persistence.persist(Location.of(Directory.INVOICE_POS_REQUEST, invoiceId), request);

			TaxGroup taxGroup = getTaxGroup(request);
			List<InvoiceTaxItem> taxItems = calculateTaxes(request, taxGroup);
			Subject subject = cardService.getCertificateInfo().getSubject();

			signInvoiceRequest = SignInvoiceRequest.builder()
					.withDateTime(clockService.getCurrentTime())
					.withTin(subject.getTin())
					.withByerId(request.getBuyerId())
					.withInvoiceType(request.getInvoiceType())
					.withTransactionType(request.getTransactionType())
					.withInvoiceAmount(calculateTotalAmount(request))
					.withInvoiceTaxItems(taxItems)
					.build();
			persistence.persist(Location.of(Directory.INVOICE_SE_REQUEST, invoiceId), signInvoiceRequest);

			// Blocks until a permit is free; only the card signing and the storing of its response
			// run while it is held.
			semaphore.acquire();
			acquired = true;
			SignInvoiceResponse signInvoiceResponse = cardService.signInvoice(signInvoiceRequest);
			persistence.persist(Location.of(Directory.INVOICE_SE_RESPONSE, invoiceId), signInvoiceResponse);

			Invoice invoice = Invoice.builder()
					.withRequest(request)
					.withResponse(signInvoiceResponse)
					.withTaxItems(taxItems)
					.withSubject(subject)
					.withMessages(messageService)
					.build();
			// Links the invoice number to invoiceId in the unapproved directory; a failure here is
			// only logged and does not stop the invoice.
			createMap(invoiceId, invoice.getSdcNumber());

			// These three helpers catch their own errors, so a failed URL, QR code or journal
			// yields null or an empty string instead of failing the signed invoice.
			String verificationUrl = createVerificationUrl(invoice);
			String verificationQrCode = generateVerificationQrCode(verificationUrl, invoice);
			String journal = createJournal(invoice);

			InvoiceResponse response = InvoiceResponse.builder()
					.withInvoice(invoice)
					.withTaxGroupRevision(taxGroup.getGroupId())
					.withVerificationUrl(verificationUrl)
					.withVerificationQRCode(verificationQrCode)
					.withMrc(configService.getMrc())
					.withJournal(journal)
					.build();

			// Without a requestId the response is stored under invoiceId, so getInvoice can only
			// find it again when a requestId was given.
			persistence.persist(Location.of(Directory.INVOICE_POS_RESPONSE, requestId != null ?
					hashRequestId(requestId) : invoiceId), response);
			// Overwritten on every success; checkTime compares the next invoice's clock against
			// its SDC time.
			persistence.persist("last.json", response);
			auditService.createAuditPackage(request, response);
			// Started after the audit package exists, so the background thread can include it
			// among pending packages.
			submitAuditPackageAsync();

			saveCompleted(dto, response);
			return response;
		} catch (Exception e) {
			try {
				persistence.persist(Location.of(Directory.INVOICE_FAILED_REQUEST, invoiceId + "-pos.json"), request);
				if (signInvoiceRequest != null) {
					persistence.persist(Location.of(Directory.INVOICE_FAILED_REQUEST, invoiceId + "-se.json"),
							new InvoiceError(signInvoiceRequest, e));
				}
			} catch (PersistenceException ex) {
				// Logs the original processing error, not the persistence error that stopped the
				// copies.
				LOGGER.error("Couldn't persist failed request", e);
			}

			// SDC exceptions keep their own type and code; anything else is wrapped in a generic
			// InvoiceServiceException.
			if (e instanceof SDCException) {
				throw (SDCException) e;
			} else {
				throw new InvoiceServiceException("Error while processing invoice", e);
			}
		} finally {
			if (acquired) {
				semaphore.release();
			}
			watch.stop();
			LOGGER.debug("Create Invoice execution time: {}ms", watch.getTotalTimeMillis());
		}
	}

	/**
	 * Rejects signing with code 2240 when the last stored invoice time, taken in
	 * ClockService.ZONE_ID, is after the current clock; an equal time passes because isAfter is
	 * strict, and the first invoice passes because last.json does not exist yet.
	 */
	private void checkTime() throws InvoiceServiceException {
		try {
			if (persistence.exists("last.json")) {
				InvoiceResponse response = persistence.retrieve("last.json", InvoiceResponse.class);
				ZonedDateTime lastInvoiceTime = response.getSdcDateTime().atZone(ClockService.ZONE_ID);
				if (lastInvoiceTime.isAfter(clockService.getCurrentTime())) {
					throw new InvoiceServiceException("Last signed invoice time is after the current clock time",
							"2240", null);
				}
			}
		} catch (PersistenceException e) {
			throw new InvoiceServiceException("Error while loading last signed invoice", e);
		}
	}

	/**
	 * Validates with the ValidationSequence group; any violation throws with the whole violation
	 * set and the request.
	 */
	private void validateRequest(InvoiceRequestDTO request) throws CardServiceException, ConfigurationServiceException {
		VALIDATION_OBJECT.set(request);
		VALIDATION_TAX_GROUPS.set(configService.getTaxGroups());
		VALIDATION_TIME.set(clockService.getCurrentTime());

		Set<ConstraintViolation<InvoiceRequestDTO>> constraints = VALIDATOR.validate(request, ValidationSequence.class);
		if (constraints.size() > 0) {
			throw new InvoiceValidationException(request, constraints);
		}
	}

	/**
	 * Uses a new named thread per invoice, so createInvoice returns without waiting; a failure
	 * reading the amount status is only logged and pending packages are still submitted when
	 * internet is available.
	 */
	private void submitAuditPackageAsync() {
		new Thread(() -> {
			try {
				eventPublisher.publishEvent(new AmountStatusChangeEvent(this, cardService.getAmountStatus()));
			} catch (CardServiceException e) {
				LOGGER.error("Couldn't get Amount Status", e);
			}
			LOGGER.debug("Trying to submit pending Audit Packages");
			if (StatusService.isInternetAvailable()) {
				auditService.submitPendingAuditPackages();
			}
		}, "SubmitAudit").start();
	}

	/**
	 * Stores a copy of the request and response on its own thread only when the report service is
	 * activated.
	 */
	private void saveCompleted(InvoiceRequestDTO request, InvoiceResponse response) {
		if (reportService.isActivated()) {
			new Thread(() -> reportService.saveInvoice(request, response), "SaveCompleted").start();
		}
	}

	/**
	 * The secure-element invoice number is the file name and the value holds invoiceId.
	 */
	private void createMap(String invoiceId, String invoiceNumber) {
		try {
			persistence.persist(Location.of(Directory.INVOICE_UNAPPROVED, invoiceNumber),
					new ValueObject(invoiceId));
		} catch (PersistenceException e) {
			LOGGER.error("Failed to map invoiceId to invoiceNumber", e);
		}
	}

	/**
	 * Returns null when the invoice options ask to omit the text, but an empty string when journal
	 * generation fails, so callers can tell the two apart.
	 */
	private String createJournal(Invoice invoice) {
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

	/**
	 * Returns null on any failure; generateVerificationQrCode then receives that null URL.
	 */
	private String createVerificationUrl(Invoice invoice) {
		try {
			return new VerificationUrlBuilder()
					.withBaseUri(configService.getVerificationuUrlTemplate())
					.withInvoice(invoice)
					.build();
		} catch (Exception e) {
			LOGGER.error("Couldn't generate verification URL", e);
		}
		return null;
	}

	/**
	 * Returns null both when the options ask to omit the QR code ("1") and when generation throws.
	 */
	private String generateVerificationQrCode(String verificationUrl, Invoice invoice) {
		if (invoice.getOptions() != null && "1".equals(invoice.getOptions().getOmitQRCodeGen())) {
			return null;
		}
		try {
			return qrCodeGenerator.generateQRCode(verificationUrl);
		} catch (Exception e) {
			LOGGER.error("Couldn't generate verification QR code", e);
		}
		return null;
	}

	/**
	 * Sums item totals starting from zero, so an empty item list gives zero.
	 */
	private BigDecimal calculateTotalAmount(InvoiceRequest request) {
		return request.getItems().stream()
				.map(item -> item.getTotalAmount())
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * Picks the tax group with the latest validFrom strictly before a reference time: the referent
	 * document time when both its number and time are set, otherwise the current clock time. With
	 * groups valid from times A < B and a referent document time between them, group A is chosen.
	 */
	private TaxGroup getTaxGroup(InvoiceRequest request) throws InvoiceServiceException, ConfigurationServiceException {
		List<TaxGroup> taxGroups = configService.getTaxGroups();
		TaxGroup result = null;

		// An empty configuration fails here with a clear message rather than in the stream below.
		if (taxGroups.size() == 0) {
			throw new InvoiceServiceException("Couldn't find any tax groups");
		}

		if (!StringUtils.isEmpty(request.getReferentDocumentNumber()) && request.getReferentDocumentDT() != null) {
			Optional<TaxGroup> taxGroup = taxGroups.stream()
					.filter(group -> group.getValidFrom().isBefore(request.getReferentDocumentDT()))
					.max((t1, t2) -> t1.getValidFrom().compareTo(t2.getValidFrom()));

			if (!taxGroup.isPresent()) {
				throw new InvoiceServiceException("Couldn't find appropriate tax group for referentDocumentDT = "
						+ request.getReferentDocumentDT());
			}
			result = taxGroup.get();

		} else {
			result = taxGroups.stream()
					.filter(group -> group.getValidFrom().atZone(ClockService.ZONE_ID)
							.isBefore(clockService.getCurrentTime()))
					.max((t1, t2) -> t1.getValidFrom().compareTo(t2.getValidFrom()))
					.get();
		}

		return result;
	}

	/**
	 * Builds one tax item per distinct label across all items, in first-seen order; each label
	 * takes the first category whose rates contain it, and a label found in no category throws
	 * InvoiceValidationException with code 2310.
	 */
	private List<InvoiceTaxItem> createTaxItems(List<InvoiceItem> items, TaxGroup taxGroup) {
		return items.stream()
				.flatMap(item -> item.getLabels().stream())
				.distinct()
				.map(label -> taxGroup.getTaxCategories().stream()
						.filter(category -> category.getTaxRates().stream()
								.filter(rate -> rate.getLabel().equals(label))
								.findAny()
								.isPresent())
						.findAny()
						.map(category -> InvoiceTaxItem.builder()
								.withLabel(label)
								.withCategoryName(category.getName())
								.withCategoryType(category.getCategoryType())
								.withCategoryOrderId(category.getOrderId())
								.withRate(category.getTaxRates().stream()
										.filter(rate -> rate.getLabel().equals(label))
										.findAny()
										.get()
										.getRate())
								.build())
						.orElseThrow(() -> new InvoiceValidationException(label, "2310")))
				.collect(Collectors.toList());
	}

	/**
	 * Sums the rates of the given items; an empty list gives zero.
	 */
	private BigDecimal sumRates(List<InvoiceTaxItem> taxItems) {
		return taxItems.stream()
				.map(t -> t.getRate())
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * Extracts tax already included in totalAmount and adds it to each tax item. With only tax on
	 * net, rates 20 and 10 and total 120, the 20% item gets 120*20/130 = 18.4615. With tax on
	 * total 10% and total 110, it gets 110/1.1 * 0.1 = 10.0000.
	 */
	private void calculateTaxes(List<InvoiceTaxItem> taxOnNetList, List<InvoiceTaxItem> taxOnTotalList,
			BigDecimal totalAmount) {
		// no taxes on total
		if (taxOnTotalList.size() == 0) {
			taxOnNetList.forEach(taxOnNet -> {
				BigDecimal rateSum = sumRates(taxOnNetList);
				BigDecimal taxAmount = divide(totalAmount.multiply(taxOnNet.getRate()),
						new BigDecimal("100").add(rateSum));
				taxOnNet.setAmount(taxOnNet.getAmount().add(round(taxAmount)));
			});

			// taxes on total, then taxes on net
		} else {
			// Tax on total is taken from the amount after removing all on-total rates, scaled by
			// this item's rate over 100.
			taxOnTotalList.forEach(taxOnTotal -> {
				BigDecimal rateSum = sumRates(taxOnTotalList);
				BigDecimal taxAmount = divide(totalAmount, BigDecimal.ONE.add(divide(rateSum, new BigDecimal("100"))))
						.multiply(divide(taxOnTotal.getRate(), new BigDecimal("100")));
				taxOnTotal.setAmount(taxOnTotal.getAmount().add(round(taxAmount)));
			});

			// After on-total taxes, tax on net uses the same on-total base; with total 130,
			// on-total 10% and on-net 20%: 130/1.1 = 118.1818, times 20/120 = 0.1667, gives
			// 19.7009.
			taxOnNetList.forEach(taxOnNet -> {
				BigDecimal taxOnNetRateSum = sumRates(taxOnNetList);
				BigDecimal taxOnTotalRateSum = sumRates(taxOnTotalList);
				BigDecimal taxAmount = divide(totalAmount, BigDecimal.ONE.add(divide(taxOnTotalRateSum,
						new BigDecimal("100"))))
						.multiply(divide(taxOnNet.getRate(), new BigDecimal("100").add(taxOnNetRateSum)));
				taxOnNet.setAmount(taxOnNet.getAmount().add(round(taxAmount)));
			});
		}
	}

	/**
	 * Tax items are shared across all invoice items, so each item's amounts are added onto the
	 * same objects and the returned list holds the invoice totals per label.
	 */
	private List<InvoiceTaxItem> calculateTaxes(InvoiceRequest request, TaxGroup taxGroup) {
		// create taxItems list, so we can calculate amounts by reference
		List<InvoiceTaxItem> taxItems = createTaxItems(request.getItems(), taxGroup);

		// iterate over items and calculate amounts for taxItems separately
		request.getItems().forEach(item -> {
			// match taxItems with item.labels
			List<InvoiceTaxItem> itemTaxItems = item.getLabels().stream()
					.map(label -> taxItems.stream()
							.filter(t -> t.getLabel().equals(label))
							.findAny()
							.get())
					.collect(Collectors.toList());

			// split taxItems by their types
			List<InvoiceTaxItem> taxOnNetList = itemTaxItems.stream()
					.filter(taxItem -> taxItem.getCategoryType() == TaxGroup.TaxCategory.Type.TaxOnNet)
					.collect(Collectors.toList());
			List<InvoiceTaxItem> taxOnTotalList = itemTaxItems.stream()
					.filter(taxItem -> taxItem.getCategoryType() == TaxGroup.TaxCategory.Type.TaxOnTotal)
					.collect(Collectors.toList());
			List<InvoiceTaxItem> amountPerQtyList = itemTaxItems.stream()
					.filter(taxItem -> taxItem.getCategoryType() == TaxGroup.TaxCategory.Type.AmountPerQty)
					.collect(Collectors.toList());

			// amountPerQty
			if (amountPerQtyList.size() > 0) {
				// calculate base amount
				BigDecimal netAmount = item.getTotalAmount();
				// Per-quantity tax is a fixed amount per unit removed from the total before the
				// percentage taxes: total 100, quantity 2, rate 5 adds 10 to this item and leaves
				// 90 as the base.
				for (InvoiceTaxItem taxPerQty : amountPerQtyList) {
					netAmount = netAmount.subtract(item.getQuantity()
									.multiply(taxPerQty.getRate()));
					taxPerQty.setAmount(taxPerQty.getAmount()
							.add(item.getQuantity().multiply(taxPerQty.getRate())));
				}
				calculateTaxes(taxOnNetList, taxOnTotalList, netAmount);
			} else {
				BigDecimal totalAmount = item.getTotalAmount();
				calculateTaxes(taxOnNetList, taxOnTotalList, totalAmount);
			}
		});

		return taxItems;
	}

	/**
	 * Used for every division in the tax math, so each quotient is cut to four places with HALF_UP
	 * before it is multiplied further.
	 */
	private BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
		return dividend.divide(divisor, AMOUNT_SCALE, RoundingMode.HALF_UP);
	}

	/**
	 * Brings each computed tax amount to four places before it is added to the running total.
	 */
	private BigDecimal round(BigDecimal value) {
		return value.setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
	}

	/**
	 * Turns a request id into a file-name-safe string: "null" for null, else a hex hash. If the
	 * hash algorithm is unavailable it falls back to URL encoding, and then to replacing every
	 * character other than letters, digits, dot and dash with an underscore.
	 */
	private String hashRequestId(String input) {
		if (input == null) {
			return "null";
		}
		try {
			return StringUtil.hashToHexString(input);
		} catch (NoSuchAlgorithmException e) {
			try {
				return URLEncoder.encode(input, StandardCharsets.US_ASCII.toString());
			} catch (UnsupportedEncodingException ex) {
				return input.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
			}
		}
	}

	/**
	 * Measures free space on the partition of the working directory; below 5 MB (for example 4 MB)
	 * signing fails with code 2250 before anything is written.
	 */
	private void checkDiskFreeSpace() throws InvoiceServiceException {
		File file = new File(".");
		double freeSpace = file.getFreeSpace();
		double freeSpaceInMB = freeSpace / 1024 / 1024;

		if (freeSpaceInMB < 5) {
			throw new InvoiceServiceException("Disk is full", "2250", null);
		}
	}

}
