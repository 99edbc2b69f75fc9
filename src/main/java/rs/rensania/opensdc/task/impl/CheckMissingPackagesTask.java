/*
 * Keeps a record of gaps among the unapproved audit packages. It runs when persistence is
 * initialized, auditing is enabled and unapproved packages are kept. It runs the integrity checker
 * over the unapproved directory and stores the list of missing numbers as missing-packages.json in
 * the audit directory, or removes that file when nothing is missing. configure must supply
 * AuditParams before isReady is called.
 */
package rs.rensania.opensdc.task.impl;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.config.Configurable;
import rs.rensania.opensdc.model.audit.AuditParams;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.PersistenceService;
import rs.rensania.opensdc.task.ScheduledTask;
import rs.rensania.opensdc.util.PackageIntegrityChecker;

@Component
public class CheckMissingPackagesTask implements ScheduledTask, Configurable<AuditParams> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CheckMissingPackagesTask.class);
	
	private PersistenceService persistence;
	
	private AuditParams config;
	
	@Autowired
	public CheckMissingPackagesTask(PersistenceService persistence) {
		this.persistence = persistence;
	}


	@Override
	public String getTaskName() {
		return "CheckMissing";
	}
	
	@Override
	public int getDelaySeconds() {
		return 60;
	}
	
	@Override
	public int getPeriodSeconds() {
		return 60 * 60 * 2;
	}

	@Override
	public boolean isReady() throws Exception {
		// Persistence is checked first, so config is not read while storage is uninitialized.
		return persistence.isInitialized() && !config.isAuditDisabled() && config.isKeepUnapproved();
	}
	
	@Override
	public void execute() throws Exception {
		File unapprovedDir = persistence.getDirectory(Directory.AUDIT_UNAPPROVED);
		List<Integer> missingPackages = PackageIntegrityChecker.checkMissingPackages(unapprovedDir);
		Location location = Location.of(Directory.AUDIT, "missing-packages.json");
		if (missingPackages.size() > 0) {
			LOGGER.debug("Missing packages count: " + missingPackages.size());
			persistence.persist(location, missingPackages);
		} else {
			LOGGER.debug("No missing packages found");
			// An empty result removes any record left by an earlier run; the exists check avoids
			// removing a file that isn't there.
			if (persistence.exists(location)) {
				persistence.remove(location);
			}
		}
	}

	@Override
	public void configure(AuditParams config) {
		this.config = config;
	}
	
}
