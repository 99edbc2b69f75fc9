/*
 * Builds an encrypted audit package for each issued invoice and stores it in a pending directory.
 * Later calls submit pending packages to the tax core service in batches and sort them by the
 * returned status. createAuditPackage first saves the plain request/response pair under
 * AUDIT_DATA, then AES-encrypts its pretty-printed JSON; the AES key and IV are RSA-encrypted with
 * a public key exported from the card and cached in a field. submitPendingAuditPackages and
 * startAudit are synchronized on the instance, and startAudit also holds one permit of the
 * injected semaphore while it works with the card. configure must run before submission or
 * startAudit, because both read config.
 */
package rs.rensania.opensdc.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Semaphore;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

import rs.rensania.opensdc.config.Configurable;
import rs.rensania.opensdc.exception.AuditServiceException;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.exception.TaxCoreServiceException;
import rs.rensania.opensdc.model.audit.AuditData;
import rs.rensania.opensdc.model.audit.AuditDataDTO;
import rs.rensania.opensdc.model.audit.AuditPackage;
import rs.rensania.opensdc.model.audit.AuditParams;
import rs.rensania.opensdc.model.audit.AuditStatus;
import rs.rensania.opensdc.model.audit.ProofOfAuditRequest;
import rs.rensania.opensdc.model.audit.RejectedData;
import rs.rensania.opensdc.model.audit.StartAudit;
import rs.rensania.opensdc.model.invoice.InvoiceRequest;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.status.AmountStatus;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.serialization.ObjectMapperFactory;
import rs.rensania.opensdc.util.StringUtil;

@Service
public class AuditService implements Configurable<AuditParams> {

	private static final Logger LOGGER = LoggerFactory.getLogger(AuditService.class);

	/**
	 * Upper bound on packages handled per call of submitPendingAuditPackages; the rest stay
	 * pending for a later call.
	 */
	private static final int MAX_SUBMIT_COUNT = 30;

	// -------------------------- FIELDS --------------------------

	private ObjectMapper objectMapper;

	private CardService cardService;

	private PersistenceService persistence;

	private TaxCoreService taxCoreService;

	private CommandExecutorService executorService;

	private CleanupService cleanupService;

	/**
	 * Injected permit source; startAudit holds one permit while it records unapproved packages and
	 * builds the proof-of-audit request.
	 */
	private Semaphore semaphore;

	private InvoiceProgressMonitor progressMonitor;

	/**
	 * Set only by configure; stays null until then, and submitAuditPackage and startAudit both
	 * dereference it.
	 */
	private AuditParams config;

	/**
	 * Created on the first generateKey call and reused for every later key.
	 */
	private KeyGenerator aesKeyGenerator;

	/**
	 * Card public key, filled lazily by getPublicKey and reset to null by clear.
	 */
	private PublicKey publicKey;

	// --------------------------- CONSTRUCTORS ---------------------------

	@Autowired
	public AuditService(CardService cardService,
	                    PersistenceService persistence,
	                    TaxCoreService taxCoreService,
	                    CommandExecutorService executorService,
	                    Semaphore semaphore,
	                    CleanupService cleanupService,
	                    InvoiceProgressMonitor progressMonitor,
	                    ObjectMapperFactory objectMapperFactory) {
		this.cardService = cardService;
		this.persistence = persistence;
		this.taxCoreService = taxCoreService;
		this.executorService = executorService;
		this.cleanupService = cleanupService;
		this.semaphore = semaphore;
		this.progressMonitor = progressMonitor;
		// The audit-specific mapper serializes both the payload JSON and the fallback log output.
		this.objectMapper = objectMapperFactory.createAuditSpecificObjectMapper();
	}

	// --------------------- INTERFACE METHODS ---------------------

	@Override
	public void configure(AuditParams config) {
		this.config = config;
	}

	/**
	 * Exports the key ahead of the first package; a failure is only logged, so the field stays
	 * null and the next getPublicKey call tries again.
	 */
	public void initialize() {
		try {
			LOGGER.debug("Exporting PublicKey");
			getPublicKey();
		} catch (CardServiceException e) {
			LOGGER.error("Failed to set PublicKey", e);
		}
	}

	/**
	 * If the export throws, publicKey stays null, so each later call retries the card until one
	 * succeeds.
	 */
	private PublicKey getPublicKey() throws CardServiceException {
		if (publicKey == null) {
			publicKey = cardService.exportPublicKey();
		}
		return publicKey;
	}

	/**
	 * The next package built after this call exports the key from the card again.
	 */
	public void clear() {
		this.publicKey = null;
		LOGGER.debug("Clear");
	}

	public void createAuditPackage(InvoiceRequest request, InvoiceResponse response) throws AuditServiceException {
		LOGGER.debug("Creating Audit Package [{}] ", response.getInvoiceNumber());

		AuditData auditData = AuditData.builder()
			.withRequest(request)
			.withResult(response)
			.build();

		try {
			// Saved by invoice number so submitAuditPackage can read it back for rejected
			// analytics; a failure here does not stop packaging, the data is only logged as JSON.
			persistence.persist(Location.of(Directory.AUDIT_DATA, response.getInvoiceNumber() + ".json"), auditData);
		} catch (PersistenceException persistException) {
			try (StringWriter writer = new StringWriter()) {
				objectMapper.writeValue(writer, auditData);
				LOGGER.error("Couldn't persist Audit Data: " + writer.toString(), persistException);
			} catch (IOException ioException) {
				LOGGER.error("ObjectMapper error", ioException);
			}
		}

		// Any serialization, crypto or card failure below is wrapped into one
		// AuditServiceException for the caller.
		try {
			StringWriter writer = new StringWriter();
			objectMapper.writerWithDefaultPrettyPrinter().writeValue(writer, auditData);

			String auditDataJson = writer.toString();
			createAuditPackage(auditDataJson, response.getInvoiceNumber());
			writer.close();
		} catch (IOException
			| NoSuchAlgorithmException
			| NoSuchPaddingException
			| InvalidKeyException
			| InvalidAlgorithmParameterException
			| IllegalBlockSizeException
			| BadPaddingException
			| CardServiceException e) {
			throw new AuditServiceException("Couldn't create Audit Package", e);
		}
	}

	// Payload is AES-encrypted; the AES key and IV are RSA-encrypted with the card's public key
	public void createAuditPackage(String auditDataJson, String invoiceNumber) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, CardServiceException {
		// A fresh key and IV per package, so no two packages share them.
		SecretKey secretKey = generateKey();
		IvParameterSpec ivSpec = generateIv();

		Cipher cipherAES = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipherAES.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

		// PKCS5 padding rounds up to the 16-byte block, e.g. 100 bytes of JSON become 112 bytes of
		// ciphertext and 152 Base64 characters.
		byte[] auditDataEncrypted = cipherAES.doFinal(auditDataJson.getBytes(StandardCharsets.UTF_8));
		String auditDataEncryptedAndEncoded = Base64.getEncoder().encodeToString(auditDataEncrypted);

		PublicKey publicKey = getPublicKey();

		// Plain "RSA" leaves mode and padding to the provider default. doFinal resets the cipher
		// to its initialized state, so the same instance can encrypt the 32-byte key and then the
		// IV separately.
		Cipher cipherRSA = Cipher.getInstance("RSA");
		cipherRSA.init(Cipher.ENCRYPT_MODE, publicKey);
		byte[] secretKeyEncrypted = cipherRSA.doFinal(secretKey.getEncoded());
		String secretKeyEncryptedAndEncoded = Base64.getEncoder().encodeToString(secretKeyEncrypted);

		byte[] ivEncrypted = cipherRSA.doFinal(ivSpec.getIV());
		String ivEncryptedAndEncoded = Base64.getEncoder().encodeToString(ivEncrypted);

		AuditPackage auditPackage = AuditPackage.builder()
			.withKey(secretKeyEncryptedAndEncoded)
			.withIv(ivEncryptedAndEncoded)
			.withPayload(auditDataEncryptedAndEncoded)
			.build();

		LOGGER.debug("Audit Package created [{}]", invoiceNumber);
		// Stored as invoice number plus ".json"; submitPendingAuditPackages strips that suffix to
		// recover the id. On failure the plaintext JSON is logged as a JSON string, no package is
		// stored and nothing is thrown.
		try {
			persistence.persist(Location.of(Directory.AUDIT_PENDING, invoiceNumber + ".json"), auditPackage);
		} catch (PersistenceException | RestClientException persistException) {
			try (StringWriter writer = new StringWriter()) {
				objectMapper.writeValue(writer, auditDataJson);
				LOGGER.error("Couldn't persist Audit Package: " + writer.toString());
			} catch (IOException ioException) {
				LOGGER.error("ObjectMapper error", ioException);
			}
		}
	}

	/**
	 * 256-bit AES keys.
	 */
	private SecretKey generateKey() throws NoSuchAlgorithmException {
		if (aesKeyGenerator == null) {
			aesKeyGenerator = KeyGenerator.getInstance("AES");
			aesKeyGenerator.init(256);
		}
		SecretKey key = aesKeyGenerator.generateKey();

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Generated AES key");
		}
		return key;
	}

	/**
	 * 16 bytes, the AES block size that CBC needs for its IV.
	 */
	private IvParameterSpec generateIv() {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Generated IV: " + StringUtil.byteArrToString(iv, " "));
		}
		return new IvParameterSpec(iv);
	}

	/**
	 * Handles the oldest packages first, at most MAX_SUBMIT_COUNT per call. It stops as soon as
	 * the progress monitor reports an invoice in progress, leaving the remaining files for a later
	 * call.
	 */
	public synchronized void submitPendingAuditPackages() {
		try {
			File[] packages = getPendingPackages();
			if (packages.length > 0) {
				// Ascending lastModified, e.g. with 45 pending files only the 30 oldest are tried
				// in this call.
				Arrays.sort(packages, (first, second) -> Long.valueOf(first.lastModified()).compareTo(second.lastModified()));
				int submitCount = Integer.min(packages.length, MAX_SUBMIT_COUNT);

				for (int i = 0; i < submitCount; i++) {
					if (progressMonitor.isInvoiceInProgress()) {
						LOGGER.debug("Submitting canceled: invoice in progress");
						return;
					}

					// Still null if retrieve fails, so that error is logged with a null id.
					String packageId = null;
					try {
						AuditPackage auditPackage = persistence.retrieve(packages[i], AuditPackage.class);
						// For example "ABC-1.json" becomes "ABC-1", the invoice number used for
						// the moves and lookups.
						packageId = packages[i].getName().replace(".json", "");

						try {
							submitAuditPackage(auditPackage, packageId);
						} catch (AuditServiceException e) {
							LOGGER.error(String.format("Error while submitting Audit Package [%s]", packageId), e);
						}
					} catch (Exception e) {
						// Every per-file failure is caught here, so one unreadable package does
						// not end the batch.
						LOGGER.error(String.format("Couldn't retrieve pending Audit Package [%s]", packageId), e);
					}
				}
			}
		} catch (PersistenceException e) {
			LOGGER.error("Couldn't retrieve pending Audit Packages", e);
		}
	}

	/**
	 * Raw listing of the pending directory; the count methods below use its length.
	 */
	public File[] getPendingPackages() throws PersistenceException {
		File dir = persistence.getDirectory(Directory.AUDIT_PENDING);
		return dir.listFiles();
	}

	public int getPendingPackagesCount() throws AuditServiceException {
		try {
			return getPendingPackages().length;
		} catch (PersistenceException e) {
			throw new AuditServiceException("Couldn't read pending packages", e);
		}
	}

	public File[] getUnapprovedPackages() throws PersistenceException {
		File dir = persistence.getDirectory(Directory.AUDIT_UNAPPROVED);
		return dir.listFiles();
	}

	public int getUnapprovedPackagesCount() throws AuditServiceException {
		try {
			return getUnapprovedPackages().length;
		} catch (PersistenceException e) {
			throw new AuditServiceException("Couldn't read unapproved packages", e);
		}
	}

	public File[] getRejecteddPackages() throws PersistenceException {
		File dir = persistence.getDirectory(Directory.AUDIT_REJECTED);
		return dir.listFiles();
	}

	public int getRejectedPackagesCount() throws AuditServiceException {
		try {
			return getRejecteddPackages().length;
		} catch (PersistenceException e) {
			throw new AuditServiceException("Couldn't read unapproved packages", e);
		}
	}

	/**
	 * Status 4 is the only value treated as accepted. Status 1 throws without moving the file, so
	 * it stays pending and is retried. Any other status moves the file to AUDIT_REJECTED, saves a
	 * RejectedData copy under TEMP_REJECTED, and then throws.
	 */
	private void submitAuditPackage(AuditPackage auditPackage, String invoiceNumber)
		throws AuditServiceException {
		LOGGER.debug("Submitting Audit Package [{}] ", invoiceNumber);
		try {
			AuditStatus status = taxCoreService.submitAuditPackage(auditPackage);
			// Integer.equals returns false for a null status, so a missing status follows the
			// rejected path.
			if (new Integer(4).equals(status.getStatus()) == false) {
				if (new Integer(1).equals(status.getStatus()) == false) {
					try {
						LOGGER.debug("Moving Audit Package to rejected folder [{}]", invoiceNumber);
						persistence.move(Location.of(Directory.AUDIT_PENDING, invoiceNumber),
							Location.of(Directory.AUDIT_REJECTED, invoiceNumber));
					} catch (PersistenceException e) {
						LOGGER.warn(String.format("Failed to move rejected Audit Package [%s]", invoiceNumber), e);
					}

					// The stored request/response pair is combined with the status and terminal
					// info; a failure is only logged, and the exception below is still thrown.
					try {
						AuditDataDTO dto = persistence.retrieve(Location.of(Directory.AUDIT_DATA, invoiceNumber), AuditDataDTO.class);
						persistence.persist(Location.of(Directory.TEMP_REJECTED, invoiceNumber),
							new RejectedData(status.getStatus(), cardService.getTerminalInfo(), dto));
					} catch (PersistenceException e) {
						LOGGER.warn(String.format("Failed to save rejected Audit Package for analytics [%s]", invoiceNumber), e);
					}
				}
				throw new AuditServiceException(String.format("Audit Package sent, but wrong status recieved %s", status.toString()));
			}

			LOGGER.debug("Audit Package submitted successfully {}", status);

			// With keepUnapproved, accepted packages wait in AUDIT_UNAPPROVED for
			// recordUnapprovedPackages. Otherwise the pending file is removed and the invoice data
			// is cleaned up.
			if (config.isKeepUnapproved()) {
				try {
					LOGGER.debug("Moving Audit Package to unapproved folder [{}]", invoiceNumber);
					persistence.move(Location.of(Directory.AUDIT_PENDING, invoiceNumber),
						Location.of(Directory.AUDIT_UNAPPROVED, invoiceNumber));
				} catch (PersistenceException e) {
					throw new AuditServiceException(String.format("Failed to move Audit Package [%s]", invoiceNumber), e);
				}
			} else {
				try {
					LOGGER.debug("Cleaning up invoice data [{}]", invoiceNumber);
					persistence.remove(Location.of(Directory.AUDIT_PENDING, invoiceNumber));
					cleanupService.cleanupInvoiceData(invoiceNumber);
				} catch (PersistenceException e) {
					throw new AuditServiceException(String.format("Failed to move Audit Package [%s]", invoiceNumber), e);
				}
			}

			// Commands returned with the status run only after the package has been moved or
			// removed.
			if (status.getCommands() != null && status.getCommands().size() > 0) {
				LOGGER.debug("Commands received");
				executorService.executeCommands(status.getCommands(), true);
			}
		} catch (TaxCoreServiceException e) {
			// Connection problems are swallowed, so the package stays pending and the batch goes
			// on without an error being logged.
			if (e.isInternetConnectionProblem() == false) {
				throw new AuditServiceException("Couldn't submit Audit Package", e);
			}
		}
	}

	/**
	 * acquired guards the release, so an interrupt during acquire never frees a permit that was
	 * not taken. With keepUnapproved and nothing unapproved, the method returns without a request.
	 * A PersistenceException only logs and leaves request null, so no proof is requested either
	 * way.
	 */
	public synchronized void startAudit() throws AuditServiceException {
		ProofOfAuditRequest request = null;

		boolean acquired = false;
		try {
			semaphore.acquire();
			acquired = true;
			if (config.isKeepUnapproved()) {
				if (!recordUnapprovedPackages()) {
					LOGGER.debug("No unapproved Audit Packages found");
					return;
				}
			}
			request = createProofOfAuditRequest();
		} catch (PersistenceException e) {
			LOGGER.warn("Couldn't record Audit Packages waiting for approval", e);
		} catch (InterruptedException e) {
			throw new AuditServiceException("StartAudit interrupted", e);
		} finally {
			if (acquired) {
				semaphore.release();
			}
		}

		// The network call runs after the permit has been released.
		if (request != null) {
			requestProofOfAudit(request);
		}
	}

	/**
	 * The amount status is read before the card's start-audit command; the sum and limit go into
	 * the request next to the Base64 card payload.
	 */
	public ProofOfAuditRequest createProofOfAuditRequest() throws AuditServiceException {
		try {
			AmountStatus status = cardService.getAmountStatus();
			LOGGER.debug("AmountStatus {}", status);

			byte[] data = cardService.startAudit();
			String payload = Base64.getEncoder().encodeToString(data);
			return ProofOfAuditRequest.builder()
				.withAuditRequestPayload(payload)
				.withSum(status.getSum())
				.withLimit(status.getLimit()).build();
		} catch (CardServiceException e) {
			throw new AuditServiceException("Error while executing Start Audit command", e);
		}
	}

	private void requestProofOfAudit(ProofOfAuditRequest request) {
		try {
			LOGGER.debug("Requesting Proof of Audit");
			taxCoreService.requestProofOfAudit(request);
			LOGGER.debug("Proof of Audit request successful");
		} catch (TaxCoreServiceException e) {
			// As in submission, connection problems are ignored and only other failures are
			// logged.
			if (e.isInternetConnectionProblem() == false) {
				LOGGER.error("Error while requesting Proof of Audit", e);
			}
		}
	}

	/**
	 * Returns false when StartAudit.create yields null or the directory stream fails, and true
	 * once start-audit.json is persisted. A PersistenceException from persist propagates to
	 * startAudit, which logs it.
	 */
	public boolean recordUnapprovedPackages() throws PersistenceException {
		try {
			StartAudit startAudit = StartAudit.create(
				persistence.getDirectory(Directory.AUDIT_UNAPPROVED),
				progressMonitor);
			if (startAudit == null) {
				return false;
			}
			persistence.persist(Location.of(Directory.AUDIT, "start-audit.json"), startAudit);
		} catch (IOException e) {
			LOGGER.error("Failed to create directory stream", e);
			return false;
		}
		return true;
	}
}
