package rs.rensania.opensdc.service;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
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
import rs.rensania.opensdc.model.status.LastInvoiceInfo;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.task.SimpleTask;
import rs.rensania.opensdc.util.QRCodeGenerator;
import rs.rensania.opensdc.util.StringUtil;
import rs.rensania.opensdc.validation.ValidationSequence;

/**
 * Provides functionality for invoice creation
 *
 * This class provides methods for adding new invoice to SDC.
 */
@Service
public class InvoiceService {
	
	/**
	 * Thread local variable for passing InvoiceRequestDTO object to the current validation context
	 */
	public static final ThreadLocal<InvoiceRequestDTO> VALIDATION_OBJECT = new ThreadLocal<>();
	
	/**
	 * Thread local variable for passing List<TaxGroup> object to the current validation context
	 */
	public static final ThreadLocal<List<TaxGroup>> VALIDATION_TAX_GROUPS = new ThreadLocal<>();
	
	/**
	 * Thread local variable for passing ZonedDateTime object to the current validation context
	 */
	public static final ThreadLocal<ZonedDateTime> VALIDATION_TIME = new ThreadLocal<>();
	
	private static final Logger LOGGER = LoggerFactory.getLogger(InvoiceService.class);
	
	/**
	 * Built once and shared; Bean Validation validators are thread-safe.
	 */
	private static final Validator VALIDATOR;
	
	static {
		ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
		VALIDATOR = factory.getValidator();
	}
	
	/**
	 * The default number of decimals used in rounding rate and amount values
	 */
	private final static int AMOUNT_SCALE = 4;
	
	private ClockService clockService;
	
	private CardService cardService;
	
	private ConfigService configService;
	
	private JournalService journalService;
	
	private PersistenceService persistence;
	
	private AuditService auditService;
	
	private RemoteService remoteService;
	
	private SDCActivationService activationService;
	
	private MessageService messageService;
	
	private Semaphore semaphore;
	
	private ApplicationEventPublisher eventPublisher;
	
	private UpdateService updateService;
	
	private ReportService reportService;
	
	private InvoiceProgressMonitor progressMonitor;
	
	private TaskExecutorService taskExecutorService;
	
	private QRCodeGenerator qrCodeGenerator;
	
	/**
	 * Create new instance of <code>InvoiceService</code>.
	 *
	 * @param clockService A <code>ClockService</code> instance.
	 * @param cardService A <code>CardService</code> instance.
	 * @param configService A <code>ConfigService</code> instance.
	 * @param journalService A <code>JournalService</code> instance.
	 * @param persistence A <code>PersistenceService</code> instance.
	 * @param auditService A <code>AuditService</code> instance.
	 * @param remoteService A <code>RemoteService</code> instance.
	 * @param activationService A <code>SDCActivationService</code> instance.
	 * @param messageService A <code>MessageService</code> instance.
	 * @param semaphore A <code>Semaphore</code> instance.
	 * @param eventPublisher A <code>ApplicationEventPublisher</code> instance.
	 * @param updateService A <code>UpdateService</code> instance.
	 * @param reportService A <code>ReportService</code> instance.
	 * @param taskExecutorService A <code>TaskExecutorService</code> instance.
	 * @param progressMonitor A <code>InvoiceProgressMonitor</code> instance.
	 */
	@Autowired
	public InvoiceService(ClockService clockService,
			CardService cardService,
			ConfigService configService,
			JournalService journalService,
			PersistenceService persistence,
			AuditService auditService,
			RemoteService remoteService,
			SDCActivationService activationService,
			MessageService messageService,
			Semaphore semaphore,
			ApplicationEventPublisher eventPublisher,
			UpdateService updateService,
			ReportService reportService,
			TaskExecutorService taskExecutorService,
			InvoiceProgressMonitor progressMonitor) {
		this.clockService = clockService;
		this.cardService = cardService;
		this.configService = configService;
		this.journalService = journalService;
		this.persistence = persistence;
		this.auditService = auditService;
		this.remoteService = remoteService;
		this.activationService = activationService;
		this.messageService = messageService;
		this.semaphore = semaphore;
		this.eventPublisher = eventPublisher;
		this.updateService = updateService;
		this.reportService = reportService;
		this.taskExecutorService = taskExecutorService;
		this.progressMonitor = progressMonitor;
	}
	
	/**
	 * Initializes the QR code generator from the configured size and module scale
	 */
	@PostConstruct
	private void initQRCodeGenerator() {
		// Size and scale are read once, so changes need a restart.
		qrCodeGenerator = new QRCodeGenerator(configService.getVerificationQRCodeSize(),
				configService.getVerificationQRCodeModuleScale()); 
	}
	
	/**
	 * Retrieve saved invoice response by Request ID
	 * 
	 * @param requestId Request ID
	 * @return An instance of <code>InvoiceResponse</code>
	 * @throws SDCException On invoice retrieval error
	 */
	public InvoiceResponse getInvoice(String requestId) throws SDCException {
		cardService.checkCardPresence();
		
		try {
			// Same key createInvoice uses when a requestId is given. A null requestId maps to the
			// file "null".
			Location location = Location.of(Directory.INVOICE_POS_RESPONSE, hashRequestId(requestId));
			
			if(!persistence.exists(location)) {
				return null;
			}
		
			return persistence.retrieve(location, InvoiceResponse.class);
			
		} catch (PersistenceException e) {
			throw new InvoiceServiceException("Couldn't retrieve InvoiceResponse by requestId [requestId = " + requestId + "]", e);
		}
	}
	
	/**
	 * Creates an invoice.
	 *
	 * First step is to verify that update is not in progress at the same time.
	 * Then process involves checking the PIN code, SDC activation, validating the invoice request,
	 * checking the clock and the free disk space.
	 *
	 * Taxes are calculated and the sign request is built with the current time, then the semaphore is
	 * acquired and the invoice is signed by the card.
	 * After the invoice is signed, the invoice response is built and stored locally, the audit package is created
	 * and the remaining work is done asynchronously. The semaphore is released and the timer is stopped at the end.
	 *
	 * This method is thread-safe.
	 *
	 * @param dto A <code>InvoiceRequestDTO</code> instance.
	 * @param requestId A POS request Id.
	 * @return A <code>InvoiceResponse</code> instance.
	 * @throws SDCException In case initial requirements are not met or signing fails. 
	 */
	public synchronized InvoiceResponse createInvoice(InvoiceRequestDTO dto, String requestId) throws SDCException {
		
		// These checks run before anything is persisted, so a rejected request leaves no files.
		if (updateService.isUpdating()) {
			throw new InvoiceServiceException("Application is updating", "2260", null);
		}
		
		cardService.checkPinEntered();
		activationService.check();
		
		validateRequest(dto);
		
		checkTime();
		
		
		checkDiskFreeSpace();
		
		InvoiceRequest request = InvoiceRequest.builder()
				.withDto(dto)
				.build();
		
		SignInvoiceRequest signInvoiceRequest = null;
		// Random id that keys every intermediate file of this invoice.
		String invoiceId = UUID.randomUUID().toString();
		
		StopWatch watch = new StopWatch();
		boolean semaphoreAcquired = false;
		
		try {
			
			watch.start();
			
			// Stored before any calculation so the failure handler can record it.
			persistence.persist(Location.of(Directory.INVOICE_POS_REQUEST, invoiceId), request);
			
			TaxGroup taxGroup = getTaxGroup(request);
			
			List<InvoiceTaxItem> taxItems = calculateTaxes(request, taxGroup);
			
			persistence.persist(Location.of(Directory.INVOICE_TAX, invoiceId), taxItems);
			
			Subject subject = cardService.getCertificateInfo().getSubject();
			ZonedDateTime signatureTime = clockService.getCurrentTimeRoundedToSeconds();
			
			signInvoiceRequest = SignInvoiceRequest.builder()
					.withDateTime(signatureTime)
					.withTin(subject.getTin())
					.withByerId(request.getBuyerId())
					.withInvoiceType(request.getInvoiceType())
					.withTransactionType(request.getTransactionType())
					.withInvoiceAmount(calculateTotalAmount(request))
					.withInvoiceTaxItems(taxItems)
					.build();
			
			persistence.persist(Location.of(Directory.INVOICE_SE_REQUEST, invoiceId), signInvoiceRequest);
			
			progressMonitor.setInvoiceInProgress(true);
			
			// Acquired only around signing and the steps after it. The Inactive card handler waits
			// on this semaphore before clearing state.
			semaphore.acquire();
			semaphoreAcquired = true;
			
			LOGGER.debug("Signing invoice @ {}", signatureTime);
			
			SignInvoiceResponse signInvoiceResponse = cardService.signInvoice(signInvoiceRequest);
			
			persistence.persist(Location.of(Directory.INVOICE_SE_RESPONSE, invoiceId), signInvoiceResponse);
			
			Invoice invoice = Invoice.builder()
					.withRequest(request)
					.withResponse(signInvoiceResponse)
					.withTaxItems(taxItems)
					.withSubject(subject)
					.withMessages(messageService)
					.build();
			
			// A failure here is only logged; the invoice still completes.
			createMap(invoiceId, invoice.getSdcNumber());
			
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
			
			// Without a requestId the response is stored under invoiceId, so getInvoice cannot
			// find it.
			persistence.persist(Location.of(Directory.INVOICE_POS_RESPONSE, requestId != null ? hashRequestId(requestId) : invoiceId), response);
			persistence.persist("last.json", response);
			
			auditService.createAuditPackage(request, response);
			
			// Cleared before report and async work; finally clears it again for failure paths.
			progressMonitor.setInvoiceInProgress(false);
			
			if ( reportService.isActivated()) {
				reportService.saveInvoice(dto, response);
			}
			
			saveAndSubmitAuditPackagesAsync(dto, response);
			
			return response;
			
		} catch (Exception e) {
			
			// Keeps the POS request, and the SE request with the error if it was built, under
			// failed requests. Non-SDC exceptions are then wrapped with code 1999.
			try {
				persistence.persist(Location.of(Directory.INVOICE_FAILED_REQUEST, invoiceId + "-pos.json"), request);
				
				if (signInvoiceRequest != null) {
					persistence.persist(Location.of(Directory.INVOICE_FAILED_REQUEST, invoiceId + "-se.json"), new InvoiceError(signInvoiceRequest, e));
				}
			} catch (PersistenceException e1) {
				LOGGER.error("Couldn't persist failed request", e);
			}
			
			if (e instanceof SDCException) {
				throw (SDCException)e;
			} else {
				throw new InvoiceServiceException("Error while processing invoice", "1999", e);
			}
			
		} finally {
			// A failure before acquire must not release a permit this call never took.
			if (semaphoreAcquired) {
				semaphore.release();
			}
			watch.stop();
			progressMonitor.setInvoiceInProgress(false);
			LOGGER.debug("Create Invoice execution time: {}ms", watch.getTotalTimeMillis());
		}
	}
	
	/**
	 * Checks the clock offset and compares the last signed invoice time with the current time
	 * 
	 * @throws InvoiceServiceException
	 */
	private void checkTime() throws InvoiceServiceException {
		// toMinutes truncates: 3,599,999 ms is 59 minutes and passes; 3,600,000 ms is 60 and
		// fails.
		if (Duration.ofMillis(Math.abs(clockService.getOffsetMillis())).toMinutes() > 59) {
			throw new InvoiceServiceException("Time offset too big", "2240", null);
		}
		
		try {
			// Read errors are only logged, so an unreadable file does not block invoicing.
			if (persistence.exists(Location.of(null, "last.json"))) {
				LastInvoiceInfo lastInvoiceInfo = persistence.retrieve(Location.of(null, "last.json"), LastInvoiceInfo.class);
				ZonedDateTime lastInvoiceTimestamp = lastInvoiceInfo.getTimestamp();
				
				// Rejects signing when the clock is behind the last recorded invoice time.
				if (lastInvoiceTimestamp.isAfter(clockService.getCurrentTime())) {
					throw new InvoiceServiceException("Last signed invoice time is after the current clock time", "2240", null);
				}
			}
		} catch (PersistenceException e) {
			LOGGER.warn("Error while loading last signed invoice info", e);
		}
	}
	
	/**
	 * Validates given invoice request
	 * 
	 * @param request Invoice request to be validated
	 * @throws CardServiceException On card service error
	 * @throws ConfigurationServiceException On configuration service error while fetching tax groups configuration
	 */
	private void validateRequest(InvoiceRequestDTO request) throws CardServiceException, ConfigurationServiceException {
		// Custom validators read these thread-locals. They are not cleared, so the thread keeps
		// the values until the next call.
		VALIDATION_OBJECT.set(request);
		VALIDATION_TAX_GROUPS.set(configService.getTaxGroups());
		VALIDATION_TIME.set(clockService.getCurrentTime());
		
		Set<ConstraintViolation<InvoiceRequestDTO>> constraints = VALIDATOR.validate(request,
				ValidationSequence.class);
		
		if (constraints.size() > 0) {
			throw new InvoiceValidationException(request, constraints);
		}
	}
	
	/**
	 * Asynchronously records the last invoice info, publishes the amount status,
	 * saves the invoice for BI and triggers the submit tasks.
	 *
	 * @param request An <code>InvoiceRequestDTO</code> instance.
	 * @param response An <code>InvoiceResponse</code> instance.
	 */
	private void saveAndSubmitAuditPackagesAsync(InvoiceRequestDTO request, InvoiceResponse response) {
		
		// Runs after the response is returned, outside the lock and semaphore. The first two steps
		// log their own failures so the submit tasks still run.
		SimpleTask task = new SimpleTask(() -> {
			
			try {
				LastInvoiceInfo lastInvoiceInfo = LastInvoiceInfo.builder()
						.withPos(request.getInvoiceNumber())
						.withNumber(response.getInvoiceNumber())
						.withCounter(response.getInvoiceCounter())
						.withAmount(response.getTotalAmount())
						.withTimestamp(clockService.getCurrentTime())
						.build();
				
				// Timestamp is the finalization time, slightly after the signature time; checkTime
				// compares against it.
				persistence.persist(Location.of(null, "last.json"), lastInvoiceInfo);
			} catch (PersistenceException e) {
				LOGGER.warn("Couldn't record last signed invoice time", e);
			}
			
			try {
				eventPublisher.publishEvent(new AmountStatusChangeEvent(this, cardService.getAmountStatus()));
			} catch (CardServiceException e) {
				LOGGER.error("Couldn't get Amount Status", e);
			}
			
			if (remoteService.isBIActivated()) {
				remoteService.saveForBI(request, response);
			}
			
			taskExecutorService.executeByName("SubmitPending");
			taskExecutorService.executeByName("SubmitForBI");
		}, "Finalize");
		
		taskExecutorService.execute(task);
	}
	
	private void createMap(String invoiceId, String invoiceNumber) {
		try {
			persistence.persist(Location.of(Directory.INVOICE_UNAPPROVED, invoiceNumber), new ValueObject(invoiceId));
		} catch (PersistenceException e) {
			LOGGER.error("Failed to map invoiceId to invoiceNumber", e);
		}
	}
	
	private String createJournal(Invoice invoice) {
		// Option "1" omits the journal and gives null; a generation failure gives "" and does not
		// fail the invoice.
		if (invoice.getOptions() != null && "1".equals(invoice.getOptions().getOmitTextualRepresentation())) {
			return null;
		}
		
		try {
			return journalService.createJournal(invoice);
		} catch (Exception e) {
			LOGGER.error("Couldn't generate journal", e);
			return "";
		}
	}
	
	/**
	 * Generates and returns verification URL
	 * 
	 * @return An instance of {@link String}
	 */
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
		// Catches Throwable so no QR failure can fail an already signed invoice.
		if (invoice.getOptions() != null && "1".equals(invoice.getOptions().getOmitQRCodeGen())) {
			return null;
		}
		
		try {
			return qrCodeGenerator.generateQRCode(verificationUrl);
		} catch (Throwable e) {
			LOGGER.error("Couldn't generate verification QR code", e);
			return null;
		}
	}
	
	/**
	 * Sum of item totals, e.g. 100.00 + 50.50 = 150.50; no items give 0.
	 */
	private BigDecimal calculateTotalAmount(InvoiceRequest request) {
		return request.getItems().stream()
				.map(item -> item.getTotalAmount())
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}
	
	private TaxGroup getTaxGroup(InvoiceRequest request)
			throws InvoiceServiceException, ConfigurationServiceException {
		List<TaxGroup> taxGroups = configService.getTaxGroups();
		TaxGroup result = null;
		
		if (taxGroups.size() == 0) {
			throw new InvoiceServiceException("Couldn't find any tax groups");
		}
		
		// With a referent document, picks the latest group valid strictly before the referent
		// date.
		if (!StringUtils.isEmpty(request.getReferentDocumentNumber())
				&& request.getReferentDocumentDT() != null) {
			Optional<TaxGroup> taxGroup = taxGroups.stream()
				.filter(group -> group.getValidFrom().isBefore(request.getReferentDocumentDT()))
				.max((t1, t2) -> t1.getValidFrom().compareTo(t2.getValidFrom()));
			
			if (!taxGroup.isPresent()) {
				throw new InvoiceServiceException("Couldn't find appropriate tax group for referentDocumentDT = " + request.getReferentDocumentDT());
			}
			
			result = taxGroup.get();
		} else {
			// Otherwise picks the latest group valid before now. If none exists, get() throws and
			// createInvoice reports code 1999.
			result = taxGroups.stream()
					.filter(group -> group.getValidFrom().atZone(ClockService.ZONE_ID).isBefore(clockService.getCurrentTime()))
					.max((t1, t2) -> t1.getValidFrom().compareTo(t2.getValidFrom())).get();
		}
		
		return result;
	}
	
	/**
	 * Creates tax items from a given items and tax group
	 * 
	 * @param items Invoice items
	 * @param taxGroup Tax group
	 * @return List of tax items
	 */
	private List<InvoiceTaxItem> createTaxItems(List<InvoiceItem> items, TaxGroup taxGroup) {
		// One tax item per distinct label across all items, taken from the first category with a
		// rate for that label. An unknown label fails with 2310. Items later add their amounts
		// into these shared objects.
		return items.stream()
				.flatMap(item -> item.getLabels().stream())
				.distinct()
				.map(label ->
				taxGroup.getTaxCategories().stream()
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
										.findAny().get()
										.getRate())
								.build())
					.orElseThrow(() -> new InvoiceValidationException(label, "2310"))
				).collect(Collectors.toList());
	}
	
	private BigDecimal sumRates(List<InvoiceTaxItem> taxItems) {
		return taxItems.stream()
				.map(t -> t.getRate())
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}
	
	/**
	 * Calculate taxes for a given list tax items, be it TaxOnNet or TaxOnTotal
	 * 
	 * @param taxOnNetList List of tax items of category type TaxOnNet
	 * @param taxOnTotalList List of tax items of category type TaxOnTotal
	 * @param totalAmount Amount the taxes are calculated from
	 */
	private void calculateTaxes(List<InvoiceTaxItem> taxOnNetList, List<InvoiceTaxItem> taxOnTotalList, BigDecimal totalAmount) {
		
		// Tax is inside the total: total × rate / (100 + sum of rates). Example: total 120, one
		// rate 20 gives 120 × 20 / 120 = 20.0000.
		if (taxOnTotalList.size() == 0) {
			
			taxOnNetList.forEach(taxOnNet -> {
				// Amounts are added, not set, because tax items are shared across invoice items.
				BigDecimal rateSum = sumRates(taxOnNetList);
				
				BigDecimal taxAmount = divide(totalAmount.multiply(taxOnNet.getRate()), new BigDecimal("100").add(rateSum));
				taxOnNet.setAmount(taxOnNet.getAmount().add(round(taxAmount)));
			});
			
		} else {
		
			// Base = total / (1 + sum/100), tax = base × rate/100. Example: total 110, rate 10
			// gives base 100.0000 and tax 10.0000.
			taxOnTotalList.forEach(taxOnTotal -> {
				BigDecimal rateSum = sumRates(taxOnTotalList);
				
				BigDecimal taxAmount = divide(totalAmount, BigDecimal.ONE.add(divide(rateSum, new BigDecimal("100")))).multiply(divide(taxOnTotal.getRate(), new BigDecimal("100")));
				taxOnTotal.setAmount(taxOnTotal.getAmount().add(round(taxAmount)));
			});
		
			// The TaxOnTotal share is removed first, then the TaxOnNet formula is applied.
			// Example: total 132, TaxOnTotal 10, TaxOnNet 20: 132/1.1 = 120.0000, 20/120 rounds to
			// 0.1667, so tax = 20.0040.
			taxOnNetList.forEach(taxOnNet -> {
				BigDecimal taxOnNetRateSum = sumRates(taxOnNetList);
				BigDecimal taxOnTotalRateSum = sumRates(taxOnTotalList);
			
				BigDecimal taxAmount = divide(totalAmount,  BigDecimal.ONE.add(divide(taxOnTotalRateSum, new BigDecimal("100"))))
						.multiply(divide(taxOnNet.getRate(), new BigDecimal("100").add(taxOnNetRateSum)));
				taxOnNet.setAmount(taxOnNet.getAmount().add(round(taxAmount)));
			});
			
		}
	}
	
	/**
	 * Calculates invoice taxes
	 * 
	 * @param request A <code>InvoiceRequest</code> instance.
	 * @param taxGroup A <code>TaxGroup</code> instance.
	 * @return List of invoice tax items
	 */
	private List<InvoiceTaxItem> calculateTaxes(InvoiceRequest request, TaxGroup taxGroup) {
		
		// Items resolve labels to the shared tax items, so amounts accumulate over the whole
		// invoice.
		List<InvoiceTaxItem> taxItems = createTaxItems(request.getItems(), taxGroup);
		
		request.getItems().forEach(item -> {
			List<InvoiceTaxItem> itemTaxItems = item.getLabels().stream()
					.map(label -> taxItems.stream()
							.filter(t -> t.getLabel().equals(label))
							.findAny()
							.get())
					.collect(Collectors.toList());
			
			List<InvoiceTaxItem> taxOnNetList = itemTaxItems.stream()
					.filter(taxItem -> taxItem.getCategoryType() == TaxGroup.TaxCategory.Type.TaxOnNet)
					.collect(Collectors.toList());
			
			List<InvoiceTaxItem> taxOnTotalList = itemTaxItems.stream()
					.filter(taxItem -> taxItem.getCategoryType() == TaxGroup.TaxCategory.Type.TaxOnTotal)
					.collect(Collectors.toList());
			
			List<InvoiceTaxItem> amountPerQtyList = itemTaxItems.stream()
					.filter(taxItem -> taxItem.getCategoryType() == TaxGroup.TaxCategory.Type.AmountPerQty)
					.collect(Collectors.toList());
			
			// Fixed per-unit tax is taken off the item total before percentage taxes. Example:
			// total 110, quantity 2, rate 5 gives 10 tax and a 100 base. This amount is not
			// rounded.
			if (amountPerQtyList.size() > 0) {
				
				BigDecimal netAmount = item.getTotalAmount();
				for (InvoiceTaxItem taxPerQty : amountPerQtyList) {
					netAmount = netAmount.subtract(item.getQuantity().multiply(taxPerQty.getRate()));
					taxPerQty.setAmount(taxPerQty.getAmount().add(item.getQuantity().multiply(taxPerQty.getRate())));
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
	 * Every intermediate quotient is rounded to 4 decimals HALF_UP, which can shift the last
	 * digit; see the 20.0040 example.
	 */
	private BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
		return dividend.divide(divisor, AMOUNT_SCALE, RoundingMode.HALF_UP);
	}
	
	private BigDecimal round(BigDecimal value) {
		return value.setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
	}
	
	/**
	 * Falls back to URL-encoding, then to replacing unsafe characters, if the hash algorithm is
	 * unavailable.
	 */
	private String hashRequestId(String requestId) {
		if (requestId == null) {
			return "null";
		}

		try {
			return StringUtil.hashToHexString(requestId);
		} catch (NoSuchAlgorithmException e) {
			try {
				return URLEncoder.encode(requestId, StandardCharsets.US_ASCII.toString());
			} catch (UnsupportedEncodingException exception) {
				return requestId.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
			}
		}
	}
	
	/**
	 * Checks whether free space left on disk is at least 5MB
	 * 
	 * @throws InvoiceServiceException
	 */
	private void checkDiskFreeSpace() throws InvoiceServiceException {
		File file = new File(".");
		
		double freeSpace = file.getFreeSpace();
		// Example: 5,242,880 free bytes is exactly 5.0 MB and passes; fewer fail with 2250.
		double freeSpaceInMB = freeSpace / 1024 / 1024;
		
		if (freeSpaceInMB < 5) {
			throw new InvoiceServiceException("Disk is full", "2250", null);
		}
	}
	
}
