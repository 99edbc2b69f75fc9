/*
 * Stores and loads agent invoice requests as JSON under a name derived from the invoice number,
 * through PersistenceService. When that service reports itself initialized, its TEMP_AGENT
 * directory is used; otherwise files go under "<data-directory>/agent/request", with
 * data-directory defaulting to "data". Saving and loading derive the key the same way, so a
 * request can be found again only while the initialized state is the same as when it was saved.
 */
package rs.rensania.sdcagent.service;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.PersistenceService;
import rs.rensania.opensdc.util.StringUtil;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;

@Service
@ConditionalOnBean(AgentConfig.class)
public class AgentPersistence {

	private PersistenceService persistence;

	/**
	 * A relative value such as the default "data" is resolved against the process working
	 * directory.
	 */
	private String dataDirectory;

	@Autowired
	public AgentPersistence(PersistenceService persistence, @Value("${data-directory:data}") String dataDirectory) {
		this.persistence = persistence;
		this.dataDirectory = dataDirectory;
	}

	/**
	 * A null id maps to the literal "null", so all null ids share one entry. If hashing is
	 * unavailable, the id is URL-encoded; US-ASCII is supported on every Java platform, so the
	 * final character replacement is only reached if that encoding fails.
	 */
	private String hashRequestId(String value) {
		if (value == null) {
			return "null";
		}
		try {
			return StringUtil.hashToHexString(value);
		} catch (NoSuchAlgorithmException e) {
			try {
				return URLEncoder.encode(value, StandardCharsets.US_ASCII.toString());
			} catch (UnsupportedEncodingException e1) {
				return value.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
			}
		}
	}

	private File getParent(String directory) {
		return new File(dataDirectory + File.separator + "agent" + File.separator + directory);
	}

	/**
	 * Returns an empty array when the directory does not exist; File.listFiles itself may still
	 * return null on an I/O error.
	 */
	private File[] listFiles(String directory) {
		File parent = getParent(directory);
		if (!parent.exists()) {
			return new File[0];
		}
		return parent.listFiles();
	}

	/**
	 * Creates the directory as a side effect even when used only for reading. Example: a key
	 * "ab12" becomes "data/agent/request/ab12.json".
	 */
	private File getFile(String directory, String fileName) {
		File parent = getParent(directory);
		if (!parent.exists()) {
			parent.mkdirs();
		}

		return new File(parent.getPath() + File.separator + fileName + ".json");
	}

	public void saveRequest(InvoiceRequestAgent request, String invoiceNumber) throws PersistenceException {
		if (persistence.isInitialized()) {
			persistence.persist(Location.of(Directory.TEMP_AGENT, hashRequestId(invoiceNumber)), request);
		} else {
			persistence.persist(getFile("request", hashRequestId(invoiceNumber)), request);
		}
	}

	public InvoiceRequestAgent getRequestById(String invoiceNumber) throws PersistenceException {
		if (persistence.isInitialized()) {
			return persistence.retrieve(Location.of(Directory.TEMP_AGENT, hashRequestId(invoiceNumber)),
					InvoiceRequestAgent.class);
		} else {
			return persistence.retrieve(getFile("request", hashRequestId(invoiceNumber)), InvoiceRequestAgent.class);
		}
	}

	/**
	 * Lists every file in the chosen directory without filtering by extension.
	 */
	public File[] getRequestFiles() throws PersistenceException {
		if (persistence.isInitialized()) {
			return persistence.getDirectory(Directory.TEMP_AGENT).listFiles();
		} else {
			return listFiles("request");
		}
	}

}
