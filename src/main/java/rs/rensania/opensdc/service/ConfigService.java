/*
 * Holds the device configuration: Spring properties with defaults, plus JSON objects (NTP address,
 * environment, tax groups, verification URL, serial) read through PersistenceService. refresh()
 * checks the startup parameters, reloads the objects and publishes a Configured or Unconfigured
 * event, depending on whether checkConfig passes. The four getters for the stored objects go
 * through validateConfig, which first requires a card to be present and then a non-null value.
 * Fatal parameter problems call stopApplication, which shuts down on a separate thread.
 */
package rs.rensania.opensdc.service;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.config.TestParams;
import rs.rensania.opensdc.event.ConfigurationEvent;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.ConfigurationServiceException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.configuration.Environment;
import rs.rensania.opensdc.model.configuration.TaxGroup;
import rs.rensania.opensdc.model.configuration.ValueObject;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.rest.LanguageInterceptor;

@Service
@PropertySources(value = @PropertySource(value = "file:config/sdc.properties", ignoreResourceNotFound = true))
public class ConfigService implements ApplicationContextAware {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigService.class);

	public static final String ENV_DEMO = "demo";
	public static final String ENV_PROD = "prod";
	public static final String MESSAGES_LOCATION = "config" + File.separator + "locale";
	public static final String MESSAGES_NAME = "journal";
	public static final String PROTOCOL_VERSION = "1.0.0.0";
	
	public static final String MESSAGES =  MESSAGES_LOCATION + File.separator + MESSAGES_NAME;

	/**
	 * The #{null} default leaves the path null so getPkcs11LibPath picks a library by operating
	 * system.
	 */
	@Value("${pkcs11.lib.path:#{null}}")
	private String pkcs11LibPath; 

	@Value("${journal.template:config/templates/standard-invoice.vm}")
	private String templatePath;

	@Value("${journal.row.length:40}")
	private int rowLength;

	@Value("${journal.format.price:###,##0.00}")
	private String priceFormat;

	/**
	 * When null, getQtyFormat applies no pattern and returns the locale's default number format.
	 */
	@Value("${journal.format.quantity:#{null}}")
	private String qtyFormat;

	@Value("${journal.format.amount:###,##0.00}")
	private String amountFormat;
	
	@Value("${journal.format.date-time:dd.MM.yyyy. HH:mm:ss}")
	private String dateTimeFormat;
	
	@Value("${verification.qr-code.size:0}")
	private Integer verificationQRCodeSize;
	
	@Value("${verification.qr-code.module-scale:3}")
	private Integer verificationQRCodeModuleScale;
	
	@Value("${audit.local.automatic-trigger:false}")
	private boolean localAuditAutomaticTrigger;
	
	@Value("${exchange-directory.path:exchange}")
	private String exchangeDirectory;
	
	@Value("${exchange-directory.enabled:false}")
	private boolean exchangeEnabled;
	
	@Value("${exchange-directory.export-qr-code:false}")
	private boolean exchangeExportQRCode;
	
	@Value("${exchange-directory.export-only-journal:false}")
	private boolean exchangeExportOnlyJournal;
	
	@Value("${application.version}")
	private String applicationVersion;
	
	@Value("${application.make.code}")
	private String makeCode;
	
	@Value("${application.make}")
	private String make;
	
	@Value("${application.make.url}")
	private String makeUrl;
	
	@Value("${application.make.contact}")
	private String makeContact;
	
	@Value("${application.version.code}")
	private String softwareVersionCode;
	
	@Value("${application.build}")
	private String build;
	
	@Value("${application.env}")
	private String env;
	
	@Value("${application.name}")
	private String applicationName;
	
	@Value("${audit.enabled:true}")
	private boolean auditEnabled;

	private Environment environment;
	private List<TaxGroup> taxGroups;
	private ValueObject verificationuUrl;
	private ValueObject ntp;
	private ValueObject serial;

	private PersistenceService persistence;
	/**
	 * Set through setApplicationContext and used only by stopApplication to close the context.
	 */
	private ConfigurableApplicationContext applicationContext;
	private CardService cardService;
	private ApplicationEventPublisher eventPublisher;
	private TestParams testParams;

	@Autowired
	public ConfigService(PersistenceService persistence, CardService cardService, ApplicationEventPublisher eventPublisher, TestParams testParams) {
		this.persistence = persistence;
		this.cardService = cardService;
		this.eventPublisher = eventPublisher;
		this.testParams = testParams;
	}

	@PostConstruct
	private void postConstruct() {
		// The serial is loaded or created at construction, before any refresh.
		generateSerialNumber();
	}

	/**
	 * Reads Serial.json, or creates a new random serial when the file is absent or unreadable. A
	 * failed store is only logged, so the serial then exists in memory only and a later start may
	 * produce a different one.
	 */
	private void generateSerialNumber() {
		if (persistence.exists("Serial.json")) {
			try {
				serial = persistence.retrieve("Serial.json", ValueObject.class);
			} catch (PersistenceException e) {
				LOGGER.warn("Failed to read serial number", e);
				serial = new ValueObject(getSN());
				try {
					persistence.persist("Serial.json", serial);
				} catch (PersistenceException e1) {
					LOGGER.warn("Failed to store serial number", e1);
				}
			}
		} else {
			serial = new ValueObject(getSN());
			try {
				persistence.persist("Serial.json", serial);
			} catch (PersistenceException e) {
				LOGGER.warn("Failed to store serial number", e);
			}
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// The cast requires a ConfigurableApplicationContext; any other context type throws
		// ClassCastException.
		this.applicationContext = (ConfigurableApplicationContext) applicationContext;
	}

	/**
	 * Swallows PersistenceException and logs only its message, so a missing or corrupt file
	 * becomes the default (null here) and surfaces later as code 2400 from validateConfig.
	 */
	private <T> T retrieve(Location location, Class<T> type, T defaultValue) {
		try {
			return persistence.retrieve(location, type);
		} catch (PersistenceException e) {
			LOGGER.warn(e.getMessage());
			return defaultValue;
		}
	}
	
	private <T> T retrieve(Location location, Class<T> type) {
		return retrieve(location, type, null);
	}
	
	/**
	 * Generic types such as List<TaxGroup> need a TypeReference to keep their element type; read
	 * failures become null, as in the other overloads.
	 */
	private <T> T retrieve(Location location, TypeReference<T> type) {
		try {
			return persistence.retrieve(location, type);
		} catch (PersistenceException e) {
			LOGGER.warn(e.getMessage());
			return null;
		}
	}

	public void refresh() {
		LOGGER.debug("Refreshing configuration");

		// Runs first and may start an exit, but the reload below still proceeds on this thread.
		validateParameters();

		// Each failed read overwrites the previous value with null, so a refresh can un-configure
		// a service that was configured before.
		ntp = retrieve(Location.of(Directory.CONFIG, "NTP.json"), ValueObject.class);
		environment = retrieve(Location.of(Directory.CONFIG, "Environment.json"), Environment.class);

		taxGroups = retrieve(Location.of(Directory.CONFIG, "TaxGroups.json"), new TypeReference<List<TaxGroup>>() {
		});
		verificationuUrl = retrieve(Location.of(Directory.CONFIG, "VerificationURL.json"), ValueObject.class);

		generateSerialNumber();
		
		// isInitialized also needs the card, so Unconfigured is published without a card even when
		// every file loaded.
		if (isInitialized()) {
			eventPublisher.publishEvent(new ConfigurationEvent(this, ConfigurationEvent.EventType.Configured));
		} else {
			eventPublisher.publishEvent(new ConfigurationEvent(this, ConfigurationEvent.EventType.Unconfigured));
		}		
	}

	public Environment getEnvironmentConfig() throws ConfigurationServiceException {
		return validateConfig(environment);
	}

	public List<TaxGroup> getTaxGroups() throws ConfigurationServiceException {
		return validateConfig(taxGroups);
	}

	public String getVerificationuUrlTemplate() throws ConfigurationServiceException {
		return validateConfig(verificationuUrl).getValue();
	}

	public String getNtpUrl() throws ConfigurationServiceException {
		return validateConfig(ntp).getValue();
	}

	/**
	 * Returns false for any missing object or a missing card.
	 */
	public boolean isInitialized() {
		try {
			checkConfig();
			return true;
		} catch (ConfigurationServiceException e) {
			return false;
		}
	}

	/**
	 * The first failing getter decides the error thrown: the card on the first call, then
	 * environment, tax groups, NTP, and verification URL.
	 */
	public void checkConfig() throws ConfigurationServiceException {
		getEnvironmentConfig();
		getTaxGroups();
		getNtpUrl();
		getVerificationuUrlTemplate();
	}

	/**
	 * The serial is kept; only the four refreshed objects are dropped.
	 */
	public void clear() {
		environment = null;
		taxGroups = null;
		verificationuUrl = null;
		ntp = null;
		eventPublisher.publishEvent(new ConfigurationEvent(this, ConfigurationEvent.EventType.Unconfigured));
		LOGGER.debug("Clear");
	}
	
	/**
	 * The card check comes before the null check, so without a card its error code is reported
	 * even when the configuration is also missing.
	 */
	private <T> T validateConfig(T config) throws ConfigurationServiceException {
		try {
			cardService.checkCardPresence();
		} catch (CardServiceException e) {
			throw new ConfigurationServiceException(e.getMessage(), e.getCode(), e);
		}
		
		if (config == null) {
			// Code 2400 marks any missing configuration object.
			throw new ConfigurationServiceException("Configuration missing", "2400", null);
		}

		return config;
	}

	/**
	 * Normally 12 upper-case alphanumerics such as "A1B2C3D4E5F6"; if generation throws, it falls
	 * back to the current epoch milliseconds as text.
	 */
	private String getSN() {
		String sn;
		try {
			sn = RandomStringUtils.randomAlphanumeric(12).toUpperCase();
		} catch (Throwable e) {
			sn = String.valueOf(Instant.now().toEpochMilli());
		}
		return sn;
	}
	
	/**
	 * Runs on a new thread named Exit, so the caller returns and continues at once. The context is
	 * closed with exit code 1 and the JVM then ends with status 1.
	 */
	private void stopApplication() {
		new Thread(() -> {
		SpringApplication.exit(applicationContext, new ExitCodeGenerator() {
			
			@Override
			public int getExitCode() {
				return 1;
			}
		});
		System.exit(1);
		}, "Exit").start();
	}
	
	
	/**
	 * A failed check logs and requests exit but does not return, so the later checks still run and
	 * each problem is logged.
	 */
	private void validateParameters() {
		if (!new File(getPkcs11LibPath()).exists()) {
			LOGGER.error("PKCS#11 provider library doesn't exist: {}. E-SDC will exit now.", pkcs11LibPath);
			stopApplication();
		}
		
		if (!new File(templatePath).exists()) {
			LOGGER.error("Template does not exists: {}. E-SDC will exit now.", templatePath);
			stopApplication();
		}

		// The formatters are built only to validate the patterns; a malformed pattern throws
		// IllegalArgumentException, which is caught here.
		try {
			new DecimalFormat(priceFormat);
			new DecimalFormat(amountFormat);
			if (qtyFormat != null) {
				new DecimalFormat(qtyFormat);
			}
			DateTimeFormatter.ofPattern(dateTimeFormat);
		} catch (Exception e) {
			LOGGER.error("Unparsable format. E-SDC will exit now.", e);
			stopApplication();
		}
		
	}
	
	/* Getters */
	public String getPkcs11LibPath() {
		// Resolved once and cached in the field. On Windows, an OS_ARCH such as "amd64" contains
		// "64" and gives "lib" + separator + "opensc-pkcs11-win64.dll". Linux uses
		// lib/opensc-pkcs11.so only if the file exists; otherwise the path stays null and exit is
		// requested.
		if (pkcs11LibPath == null) {
			String fileName;
			if (SystemUtils.IS_OS_WINDOWS) {
				if (SystemUtils.OS_ARCH.contains("64")) {
					fileName = "opensc-pkcs11-win64.dll";
				} else {
					fileName = "opensc-pkcs11-win32.dll";
				}
				pkcs11LibPath = "lib" + File.separator + fileName;
			} else if (SystemUtils.IS_OS_LINUX) {
				fileName = "lib" + File.separator + "opensc-pkcs11.so";
				if (new File(fileName).exists()) {
					pkcs11LibPath = fileName;
				} else {
					LOGGER.error("PKCS#11 library not found [{}] . E-SDC will exit now.", fileName);
					stopApplication();
				}
			} else {
				LOGGER.error("Operating system currently not supported: " + SystemUtils.OS_NAME + " . E-SDC will exit now.");
				stopApplication();
			}
		}		
		return pkcs11LibPath;
	}

	public DecimalFormat getAmountFormat() {
		// Each call builds a new formatter in the locale that LanguageInterceptor reports at that
		// moment.
		return getDecimalFormat(amountFormat);
	}

	public DateTimeFormatter getDateTimeFormat() {
		return DateTimeFormatter.ofPattern(dateTimeFormat);
	}

	public DecimalFormat getPriceFormat() {
		return getDecimalFormat(priceFormat);
	}

	public DecimalFormat getQtyFormat() {
		return getDecimalFormat(qtyFormat);
	}

	public int getRowLength() {
		return rowLength;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public String getExchangeDirectory() {
		return exchangeDirectory;
	}
	
	public boolean isExchangeEnabled() {
		return exchangeEnabled;
	}
	
	public boolean isExchangeExportQRCode() {
		return exchangeExportQRCode;
	}
	
	public boolean isExchangeExportOnlyJournal() {
		return exchangeExportOnlyJournal;
	}

	private DecimalFormat getDecimalFormat(String pattern) {
		// The pattern is applied over the locale's symbols, so "###,##0.00" formats 1234.5 as
		// "1,234.50" in an English locale and with that locale's own separators elsewhere.
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(LanguageInterceptor.getLocale());
		if (pattern != null) {
			df.applyPattern(pattern);
		}		
		return df;
	}
	
	public Integer getVerificationQRCodeSize() {
		return verificationQRCodeSize;
	}

	public Integer getVerificationQRCodeModuleScale() {
		return verificationQRCodeModuleScale;
	}

	public String getVersion() {
		// Test parameters, when set, override the configured version; the name and vendor getters
		// below follow the same rule.
		return testParams.getTestVersion()!= null ? testParams.getTestVersion() : applicationVersion;
	}
	
	public String getApplicationName() {
		return testParams.getTestName()!= null ? testParams.getTestName() : applicationName;
	}

	public String getMake() {
		return testParams.getTestVendor()!= null ? testParams.getTestVendor() : make;
	}
	
	public String getBuild() {
		// Returns an empty string instead of null; getEnv does the same.
		return build != null ? build : "";
	}

	public String getEnv() {
		return env != null ? env : "";
	}
	
	public String getMakeUrl() {
		return makeUrl;
	}

	public String getMakeContact() {
		return makeContact;
	}

	private String getRegistrationCode() {
		// Without a test override this is makeCode + "-" + softwareVersionCode.
		return testParams.getTestRegistrationCode() != null ? testParams.getTestRegistrationCode() : makeCode + "-" + softwareVersionCode;
	}

	public String getMrc() {
		// If no serial is loaded, each call makes a new random one, so the returned MRC differs
		// from call to call.
		String sn = (serial != null && serial.getValue() != null) ? serial.getValue() : getSN();
		return getRegistrationCode() + "-" + sn;
	}

	public boolean isLocalAuditAutomaticTrigger() {
		return localAuditAutomaticTrigger;
	}
	
	/**
	 * Returns configuration from the config directory, creates empty object if not exists.
	 */
	public <T> T getConfiguration(Class<T> type) {
		
		// The file is named by the type's simple class name exactly as given.
		Location location = Location.of(Directory.CONFIG, type.getSimpleName());
		T configuration = null;
		try {
			if (persistence.exists(location)) {
				configuration = persistence.retrieve(location, type);	
			}
		} catch (PersistenceException e) {
			LOGGER.error("Failed to read configuration", e);
		}
		
		// An absent or unreadable file both fall back to a fresh instance, which is not persisted.
		// The type needs an accessible no-argument constructor, or IllegalArgumentException is
		// thrown.
		if (configuration == null) {
			try {
				configuration = type.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("Failed to create configuration object instance", e);
			}	
		}
		
		return configuration;
	}
	
}
