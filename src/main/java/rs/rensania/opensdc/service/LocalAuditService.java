/*
 * Runs an audit exchange through a directory the user picks. The card certificate's serial number
 * names a subfolder, any commands file there is executed and answered, then pending audit packages
 * are copied and a proof-of-audit request is written. The steps run in that order within
 * executeLocalAudit, and the first failure stops the rest and publishes an error notification. A
 * headless environment or a cancelled dialog ends the call silently.
 */
package rs.rensania.opensdc.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.JFileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.exception.AuditServiceException;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.command.taxcore.Commands;

/**
 * Local audit through removable media: in the folder {@code <UID>} of the chosen directory the commands file
 * {@code <UID>.commands} is executed (results in {@code <UID>.results}), then the pending audit packages and the
 * proof-of-audit request {@code <UID>.arp} are exported.
 */
@Service
public class LocalAuditService {

	private static final Logger LOGGER = LoggerFactory.getLogger(LocalAuditService.class);

	private AuditService auditService;
	private CommandExecutorService commandExecutorService;
	private CardService cardService;
	private ObjectMapper objectMapper;
	private ApplicationEventPublisher eventPublisher;

	@Autowired
	public LocalAuditService(AuditService auditService, CommandExecutorService commandExecutorService,
			CardService cardService, ObjectMapper objectMapper, ApplicationEventPublisher eventPublisher) {
		this.auditService = auditService;
		this.commandExecutorService = commandExecutorService;
		this.cardService = cardService;
		this.objectMapper = objectMapper;
		this.eventPublisher = eventPublisher;
	}

	public void executeLocalAudit() {
		File directory = chooseDirectory();
		if (directory == null) {
			return;
		}
		try {
			String uid = cardService.getCertificateInfo().getSubject().getSerialNumber();
			File auditDirectory = new File(directory, uid);
			// An existing folder is reused; if it cannot be created, the later file writes raise
			// IOException and end in the failure notification.
			auditDirectory.mkdirs();
			// Commands run before the export, so a failure while handling them means no packages
			// are copied.
			importCommands(auditDirectory, uid);
			int count = exportAuditPackages(auditDirectory, uid);
			LOGGER.info("Local audit exported to {} [packages = {}]", auditDirectory.getPath(), count);
			// The success notification carries the number of packages copied.
			eventPublisher.publishEvent(Notification.info("local-audit", "local-audit.completed", this).withArgs(count));
		} catch (CardServiceException | AuditServiceException | PersistenceException | IOException e) {
			LOGGER.error("Local audit failed", e);
			eventPublisher.publishEvent(Notification.error("local-audit", "local-audit.failed", this));
		}
	}

	private File chooseDirectory() {
		if (GraphicsEnvironment.isHeadless()) {
			LOGGER.warn("Local audit needs a GUI to choose the directory");
			return null;
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		// Cancelling or closing the dialog returns null, which executeLocalAudit treats as nothing
		// to do.
		return chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	private void importCommands(File auditDirectory, String uid) throws IOException {
		File commandsFile = new File(auditDirectory, uid + ".commands");
		// With no commands file the command step is skipped and no results file is written.
		if (!commandsFile.exists()) {
			return;
		}
		Commands commands = objectMapper.readValue(commandsFile, Commands.class);
		// The commands file is deleted only after the results are written, so a failure in writing
		// leaves it in place to be run again.
		List<?> results = commandExecutorService.executeCommands(commands.getCommands(), true, true);
		objectMapper.writerWithDefaultPrettyPrinter().writeValue(new File(auditDirectory, uid + ".results"), results);
		Files.delete(commandsFile.toPath());
	}

	private int exportAuditPackages(File auditDirectory, String uid)
			throws PersistenceException, AuditServiceException, IOException {
		File[] packages = auditService.getPendingPackages();
		// Each copy keeps the package's file name and overwrites a same-named file from an earlier
		// export.
		for (File auditPackage : packages) {
			Files.copy(auditPackage.toPath(), new File(auditDirectory, auditPackage.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		// Written after the copies, even when no package was pending, in which case 0 is returned.
		objectMapper.writeValue(new File(auditDirectory, uid + ".arp"), auditService.createProofOfAuditRequest());
		return packages.length;
	}

}
