/*
 * Deletes files in the POS invoice response folder once their last change is more than a day old.
 * It runs about every two and a quarter hours, starting 53 seconds after start-up, and only when
 * persistence is ready and the folder is not empty.
 */
package rs.rensania.opensdc.task.impl;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.service.PersistenceService;
import rs.rensania.opensdc.task.ScheduledTask;

// POS invoice responses are being stored to file.
// The task removes them after one day.
@Component
public class ResponseCleanupTask implements ScheduledTask {

	private static final Logger LOGGER = LoggerFactory.getLogger(ResponseCleanupTask.class);
	private PersistenceService persistence;
	
	@Autowired
	public ResponseCleanupTask(PersistenceService persistence) {
		this.persistence = persistence;
	}
	
	@Override
	public String getTaskName() {
		return "ResponseCleanup";
	}

	@Override
	public int getDelaySeconds() {
		return 53;
	}

	@Override
	public int getPeriodSeconds() {
		// 8000 seconds is about 2 hours 13 minutes.
		return 8000;
	}

	@Override
	public boolean isReady() throws Exception {
		return persistence.isInitialized() &&
				persistence.getDirectory(Directory.INVOICE_POS_RESPONSE).list().length > 0;
	}

	@Override
	public void execute() throws Exception {
		File responseDir = persistence.getDirectory(Directory.INVOICE_POS_RESPONSE);
		// The folder is listed again here, because files may have changed since isReady ran.
		File[] purgeCandidates = responseDir.listFiles();
		Stream.of(purgeCandidates).filter(file -> {
			Instant instant = Instant.ofEpochMilli(file.lastModified());
			LocalDateTime time = LocalDateTime.ofInstant(instant, ClockService.ZONE_ID);
			// The file time in the clock service zone is compared with the system's local now,
			// minus one day: a file changed at 10:00 yesterday is removed when this runs at 10:01
			// today.
			return time.isBefore(LocalDateTime.now().minusDays(1));
		}).forEach(file -> {
			try {
				// A failed removal is logged, and the loop moves on to the remaining files.
				persistence.remove(Location.of(Directory.INVOICE_POS_RESPONSE, file.getName()));
			} catch (PersistenceException e) {
				LOGGER.warn("Failed to purge response file " + file.getAbsolutePath(), e);
			}
		});
	}

}
