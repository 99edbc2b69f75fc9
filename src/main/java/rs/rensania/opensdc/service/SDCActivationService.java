/*
 * Manages activation and licensing of a card-backed device. It posts the card certificate's
 * subject details as a multipart form to a remote endpoint and maps the HTTP status to an
 * ActivationStatus. License content is fetched the same way, stored through persistence, parsed
 * with a token derived from the card serial into an expiry date, and cached in _l. Event listeners
 * drive the flow: on configuration a stored license is reloaded, otherwise one is requested. An
 * Unregistered reply opens an activation frame plus a daemon timer that polls status. The fields
 * _l, _frame, _timer and _attemptCount are shared by event threads, the timer thread and the Swing
 * thread, and obtainLicense must run before resetLicense because the latter reads the stored file
 * back.
 */
package rs.rensania.opensdc.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.MessageSource;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.event.ConfigurationEvent;
import rs.rensania.opensdc.event.LBlockedEvent;
import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.event.StateChangeEvent;
import rs.rensania.opensdc.event.UpdateLEvent;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.exception.SDCException;
import rs.rensania.opensdc.model.configuration.ValueObject;
import rs.rensania.opensdc.model.security.CertificateInfo;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.ui.ActivationFrame;
import rs.rensania.opensdc.util.LParser;
import rs.rensania.opensdc.util.StringUtil;

@Service
public class SDCActivationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SDCActivationService.class);

	/**
	 * Endpoint addresses kept Base64-encoded; the overloads below decode them with the platform
	 * default charset on every request.
	 */
	private static final String ENCODED_ACTIVATION = "aHR0cDovL2xpY2VuY2VzLm15b2ZmaWNlLnJzL0FjdGl2YXRpb24ucGhw";
	private static final String ENCODED_LICENSE = "aHR0cDovL2xpY2VuY2VzLm15b2ZmaWNlLnJzL2dldExQRlJMaWNlbmNlLnBocA==";

	/**
	 * When true, requests send app "LPFR" even for a non-production certificate; defaults to false
	 * when the property is absent.
	 */
	@Value("${force-production-license:false}")
	private boolean forceProductionLicense;

	private CardService cardService;
	private ClockService clockService;
	private PersistenceService persistence;
	private TrayService trayService;
	private ConfigService configService;
	private ApplicationEventPublisher eventPublisher;
	private MessageSource messageSource;

	@Autowired
	public SDCActivationService(CardService cardService, ClockService clockService, PersistenceService persistence,
			TrayService trayService, ConfigService configService, ApplicationEventPublisher eventPublisher, 
			MessageSource messageSource) {
		super();
		this.cardService = cardService;
		this.clockService = clockService;
		this.persistence = persistence;
		this.trayService = trayService;
		this.configService = configService;
		this.eventPublisher = eventPublisher;
		this.messageSource = messageSource;
	}

	public static class ActivationException extends SDCException {

		private static final long serialVersionUID = 7659607758390621519L;

		public ActivationException(String message, String code, Throwable cause) {
			super(message, code, cause);
		}

		public ActivationException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Maps HTTP status codes to activation states; any unlisted code becomes Unknown, which
	 * getActivationResponse turns into an exception.
	 */
	public static enum ActivationStatus {

		Registered(200),
		Accepted(201),
		Unregistered(401),
		Rejected(404),
		Unknown(-1);

		private int httpStatus;
		
		ActivationStatus(int httpStatus) {
			this.httpStatus = httpStatus;
		}

		/**
		 * Only Registered and Accepted count as success; license fetches store content only in
		 * these cases.
		 */
		public boolean isOk() {
			return Arrays.asList(Registered, Accepted).contains(this);
		}

		/**
		 * Linear scan returning the first match, e.g. 201 gives Accepted and 500 gives Unknown.
		 */
		private static final ActivationStatus of(int httpStatus) {
			ActivationStatus status = null;
			for (int i = 0; i < values().length && status == null; i++) {
				if (values()[i].httpStatus == httpStatus) {
					status = values()[i];
				}
			}
			if (status == null) {
				status = Unknown;
			}
			return status;
		}
	}

	/**
	 * Pairs the mapped status with the whole response body; for Unregistered the body is used as
	 * the activation link.
	 */
	public static class ActivationResponse {

		private ActivationStatus status;
		private String content;

		private ActivationResponse(ActivationStatus status, String content) {
			super();
			this.content = content;
			this.status = status;
		}

		public ActivationStatus getStatus() {
			return status;
		}

		public String getContent() {
			return content;
		}

		private static ActivationResponse create(int httpStatus, String content) {
			return new ActivationResponse(ActivationStatus.of(httpStatus), content);
		}

		@Override
		public String toString() {
			return String.format("ActivationResponse [status=%s]", status);
		}
	}

	/**
	 * Holds the raw stored text, the token it was parsed with, and the expiry date LParser derived
	 * from both.
	 */
	public static class License {
		private String raw;
		private String token;
		private LocalDate expDate;

		private License(String raw, String token, LocalDate expDate) {
			super();
			this.raw = raw;
			this.token = token;
			this.expDate = expDate;
		}

		public String getRaw() {
			return raw;
		}

		public String getToken() {
			return token;
		}

		public LocalDate getExpDate() {
			return expDate;
		}

		/**
		 * Parsing happens at construction, so a License always has an expiry date; a
		 * ParseException reaches parseLicense, which wraps it with code "2132".
		 */
		private static License parse(String raw, String token) throws ParseException {
			LocalDate expDate = new LParser(raw, token).parse();
			return new License(raw, token, expDate);
		}
	}

	/**
	 * Hex form of the hashed certificate subject serial number; any failure, card errors included,
	 * becomes an ActivationException without a code, so listeners log it but publish no
	 * notification.
	 */
	private String token() throws ActivationException {
		try {
			return StringUtil.hashToHexString(cardService.getCertificateInfo().getSubject().getSerialNumber());
		} catch (Exception e) {
			throw new ActivationException("Failed to extract token", e);
		}
	}

	/*
	 * If key and period are null a status query is performed 
	 */
	public ActivationResponse getActivationResponse(String url, String key, String period) throws ActivationException {		
		// Fails fast with code "0220" before any HTTP client is built.
		if (!StatusService.isInternetAvailable()) {
			throw new ActivationException("Activation failed because the internet is not available", "0220", null);
		}

		CloseableHttpClient client = HttpClientBuilder.create().build();
		HttpPost post = new HttpPost(url);
		try {
			CertificateInfo cert = cardService.getCertificateInfo();

			// Business name and location name are sent as UTF-8 text; token() reads the
			// certificate again on its own.
			MultipartEntityBuilder builder = MultipartEntityBuilder.create()
					.setContentType(ContentType.MULTIPART_FORM_DATA.withCharset(StandardCharsets.UTF_8))
					.addTextBody("firma", cert.getSubject().getBusinessName(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8))
					.addTextBody("PIB", cert.getSubject().getTin())
					.addTextBody("CardId", cert.getSubject().getSerialNumber())
					.addTextBody("FirmaObjekat", cert.getSubject().getLocationName(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8))
					.addTextBody("CardIdToken", token())
					.addTextBody("Zemlja", cert.getSubject().getCountry())
					.addTextBody("MRC", configService.getMrc());
					
			// A null key makes this a status query; Period is sent only together with Key.
			if (key != null) {
				builder = builder
					.addTextBody("Key", key)
					.addTextBody("Period", period);	
			}

			if (cert.isProduction() || forceProductionLicense) {
				builder.addTextBody("app", "LPFR");
			} else {
				builder.addTextBody("app", "LPFRDEMO");
			}


			post.setEntity(builder.build());
			HttpResponse response = client.execute(post);
			// The body is read line by line and joined without separators, so line breaks are
			// dropped; the reader uses the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer buffer = new StringBuffer();
			String line = reader.readLine();
			while (line != null) {
				buffer.append(line);
				line = reader.readLine();
			}
			reader.close();

			String content = buffer.toString();
			StatusLine status = response.getStatusLine();
			ActivationResponse response2 = ActivationResponse.create(status.getStatusCode(), content);

			// Unknown statuses throw without a code, so callers treat them like network errors.
			if (response2.getStatus() == ActivationStatus.Unknown) {
				throw new ActivationException("Couldn't obtain activation response: Unknown response code " + status.getStatusCode(), null);
			}

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("{}", response2);
			}

			return response2;
		} catch (IOException | CardServiceException e) {
			throw new ActivationException("Couldn't obtain activation response: " + e.getMessage(), e);
		}
	}

	public ActivationResponse getActivationResponse(String key, String period) throws ActivationException {
		return getActivationResponse(new String(Base64.getDecoder().decode(ENCODED_ACTIVATION)), key, period);
	}

	public ActivationStatus getActivationStatus() throws ActivationException {
		return getActivationResponse(null, null).getStatus();
	}

	/**
	 * Only Registered triggers the follow-up: stop polling, fetch and store the license, reload
	 * it, remove the tray entry and notify. Other statuses are just returned.
	 */
	public ActivationStatus activate(String key, String period) throws ActivationException {
		ActivationResponse response = getActivationResponse(key, period);
		if (response.getStatus() == ActivationStatus.Registered) {
			_timer.cancel();
			obtainLicense();
			resetLicense();
			trayService.removeMenuItem(messageSource.getMessage("activation", null, null));
			eventPublisher.publishEvent(Notification.info("activation.success", this));
		}
		return response.getStatus();
	}

	/**
	 * Uses the license endpoint in status-query form, so the body is license content on success or
	 * an activation link when Unregistered.
	 */
	public ActivationResponse getLicenseResponse() throws ActivationException {
		return getActivationResponse(new String(Base64.getDecoder().decode(ENCODED_LICENSE)), null, null);
	}

	// License

	private static final Location PATH = Location.of(Directory.LICENSE, "License.json");
	/**
	 * Cached license; null means not loaded, cleared or blocked, and isExpired() treats null as
	 * expired.
	 */
	private License _l;
	private ActivationFrame _frame;
	/**
	 * Counts timer ticks and is reset only by clear.
	 */
	private int _attemptCount = 0;
	private Timer _timer;

	public void clear() {
		setLicense(null);
		_attemptCount = 0;
		if (_frame != null) {
			_frame.dispose();
			_frame = null;
		}
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		LOGGER.debug("Clear");
	}

	/**
	 * Expired only strictly after the expiry date: on the expiry day itself isAfter is false, so
	 * the license still holds.
	 */
	private boolean isExpired(License l) {
		return clockService.getCurrentTime().toLocalDate().isAfter(l.getExpDate());
	}

	public boolean isExpired() {
		return _l != null ? isExpired(_l) : true;
	}

	public LocalDate getExpDate() {
		return _l != null ? _l.getExpDate() : null;
	}

	private License parseLicense(String content) throws ActivationException {
		try {
			return License.parse(content, token());
		} catch (ParseException e) {
			throw new ActivationException("Invalid license", "2132", e);
		}
	}

	private boolean licenseExists() throws ActivationException {
		try {
			return persistence.exists(PATH);
		} catch (PersistenceException e) {
			throw new ActivationException("Couldn't access license file", "2130", e);
		}
	}

	/**
	 * The existence check comes first, so a missing file throws code "2130" with a null cause,
	 * which resetLicense rethrows instead of treating as a renewal.
	 */
	private License retrieveLicense() throws ActivationException {		
		if (!licenseExists()) {
			throw new ActivationException("License is missing", "2130", null);
		}	
		try {
			return parseLicense(persistence.retrieve(PATH, ValueObject.class).getValue());
		} catch (PersistenceException e) {
			throw new ActivationException("Couldn't retrieve license", "2130", e);
		}
	}

	private void storeLicense(String raw) throws ActivationException {
		try {
			persistence.persist(PATH, new ValueObject(raw));
		} catch (PersistenceException e) {
			throw new ActivationException("Failed to store license content", e);
		}
	}

	/**
	 * On a non-ok status nothing is stored, so a following retrieveLicense reads the previous
	 * file.
	 */
	private void obtainLicense() throws ActivationException {
		ActivationResponse response = getLicenseResponse();
		if (response.getStatus().isOk()) {
			storeLicense(response.getContent());
		}
	}

	private void setLicense(License license) {
		_l = license;
	}

	/**
	 * Clears the cache first, so any failure leaves _l null. Renewal happens when the stored
	 * license is expired, or when retrieval failed through persistence while persistence is
	 * initialized. After renewal the file is read back. A still-expired license stays cached but
	 * publishes "2131". Coded errors are published, then rethrown.
	 */
	public void resetLicense() throws ActivationException {
		setLicense(null);
		License l = null;
		boolean renewal = false;
		try {
			l = retrieveLicense();
			if (isExpired(l)) {
				renewal = true;
			}
		} catch (ActivationException e) {
			// Only persistence failures lead to renewal; parse failures ("2132") and a missing
			// file propagate.
			if (e.getCause() instanceof PersistenceException && persistence.isInitialized()) {
				LOGGER.warn("Couldn't retrieve license, renewal is required", e);
				renewal = true;
			} else {
				throw e;
			}
		}
		try {
			if (renewal) {
				obtainLicense();
				l = retrieveLicense();
			}
			if (l != null) {
				setLicense(l);
				if (isExpired(l)) {
					eventPublisher.publishEvent(Notification.error("2131", this));
				}
			}
		} catch (ActivationException e) {
			setLicense(null);
			if (e.getCode() != null) {
				eventPublisher.publishEvent(Notification.error(e.getCode(), this));
			}
			throw e;
		}	
	}

	/**
	 * Loads the license lazily when nothing is cached, then throws "2131" if it is expired.
	 */
	public void check() throws ActivationException {
		if (_l == null) {
			setLicense(retrieveLicense());
		}
		if (isExpired()) {
			throw new ActivationException("License expired", "2131", null);
		}
	}

	/**
	 * An empty link shows nothing; the frame is built once, reused, and made visible on the Swing
	 * event thread.
	 */
	private void showFrame(String activationLink) {
		if (activationLink == null || activationLink.length() == 0) {
			return;
		}
		if (_frame == null) {
			_frame = new ActivationFrame(activationLink, messageSource, this);
			_frame.setIconImage(TrayService.ICON_32);
			_frame.setLocationRelativeTo(null);
			_frame.setResizable(false);
			_frame.setAlwaysOnTop(true);
		}
		SwingUtilities.invokeLater(() -> _frame.setVisible(true));
	}

	private void disposeFrame() {
		if (_frame != null) {
			SwingUtilities.invokeLater(() -> _frame.dispose());
		}
	}

	/**
	 * Daemon timer whose first check comes after 10 seconds and then every 10 seconds; the frame
	 * is shown after scheduling.
	 */
	private void runActivationUI(String activationLink) {
		_timer = new Timer("ActivationTimer", true);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try {
					// Pre-increment, so the tick that brings the count to 120 cancels without
					// querying; card removal or a closed frame also stops polling.
					if (++_attemptCount == 120 || !cardService.isCardPresent() || !_frame.isVisible()) {
						_timer.cancel();
						return;
					}				
					// Same follow-up as activate, but disposing the frame; dispose hides it, so
					// the next tick sees it invisible and cancels the timer.
					if (getActivationStatus() == ActivationStatus.Registered) {
						disposeFrame();
						obtainLicense();
						resetLicense();
						trayService.removeMenuItem(messageSource.getMessage("activation", null, null));
						eventPublisher.publishEvent(Notification.info("activation.success", this));
					}
				} catch (ActivationException e) {
					LOGGER.warn("Activation error", e);
					if (e.getCode() != null) {
						eventPublisher.publishEvent(Notification.error(e.getCode(), this));
						_timer.cancel();
					}
				}
			}
		};
		_timer.schedule(task, 10000, 10000);
		showFrame(activationLink);
	}

	/**
	 * Refreshes the stored license and reloads it; errors are published, not rethrown, since no
	 * caller can handle them.
	 */
	@EventListener
	private void updateL(UpdateLEvent event) {
		try {
			obtainLicense();
			resetLicense();
		} catch (ActivationException e) {
			LOGGER.error("Failed to update license", e);
			if (e.getCode() != null) {
				eventPublisher.publishEvent(Notification.error(e.getCode(), this));
			}
		}
	}

	/**
	 * Drops only the cache; the next check() reads the stored file again.
	 */
	@EventListener
	private void lBlocked(LBlockedEvent event) {
		setLicense(null);
	}

	// Behavior

	@EventListener
	public void onConfigured(ConfigurationEvent event) {

		// Other configuration event types are ignored.
		if (event.getType() != ConfigurationEvent.EventType.Configured) {
			return;
		}

		try {
			// An existing file is reloaded; otherwise an ok reply is stored and loaded, an
			// Unregistered reply's body opens the activation UI, and any other status is only
			// logged.
			if (licenseExists()) {
				resetLicense();
			} else {
				ActivationResponse response = getLicenseResponse();
				if (response.getStatus().isOk()) {
					storeLicense(response.getContent());
					resetLicense();
				} else if (response.getStatus() == ActivationStatus.Unregistered) {
					runActivationUI(response.getContent());
				} else {
					LOGGER.warn("Activation response returned status '{}', but at this point only '{}' and '{}' are allowed", 
						response.getStatus(), 
						ActivationStatus.Registered, 
						ActivationStatus.Unregistered);
				}
			}
		} catch (ActivationException e) {
			LOGGER.warn("License error",  e);
			if (e.getCode() != null) {
				eventPublisher.publishEvent(Notification.error(e.getCode(), this));
				// The invalid file is renamed with a millisecond suffix, so the next configuration
				// requests a fresh license instead of failing on the same content.
				if (e.getCode() == "2132") {
					try {
						if (persistence.exists(PATH)) {
							persistence.move(PATH, Location.of(Directory.LICENSE, "License.invalid." + clockService.getCurrentTimeInMills()));
						}
					} catch (PersistenceException ex) {
						LOGGER.warn("Couldn't rename invalid license file", ex);
					}
				}
			}
		}
	}

	/**
	 * Inactive removes the activation tray entry. Locked queries status and, when Unregistered,
	 * adds an entry at position 6 that opens the activation UI with the link returned by that
	 * query.
	 */
	@EventListener
	public void onStateChanged(StateChangeEvent event) {		
		if (event.getState() == CardService.State.Inactive) {
			trayService.removeMenuItem(messageSource.getMessage("activation", null, null));
		} else if (event.getState() == CardService.State.Locked) {
			try {
				ActivationResponse response = getActivationResponse(null, null);
				if (response.getStatus() == ActivationStatus.Unregistered) {					
					trayService.addMenuItem(messageSource.getMessage("activation", null, null), 6, (action) -> {
						runActivationUI(response.getContent());
					});
				}
			} catch (ActivationException e) {
				LOGGER.warn("Registration error", e);
			}
		} 
	}
}
