/*
 * Runs the application's scheduled tasks and checks their effects through persisted files,
 * stubs/run/taxcore.log and recorded application events. The first test runs every task once after
 * seeding a command result and two response files of different ages. The second runs only the
 * audit check on an aged unapproved package and restores what it touched.
 */
package rs.rensania.opensdc.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

import rs.rensania.opensdc.StandInTest;
import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.model.audit.EndAuditRecord;
import rs.rensania.opensdc.model.command.internal.CommandExecutionResult;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.PersistenceService;
import rs.rensania.opensdc.task.impl.CheckAuditIssuesTask;
import rs.rensania.opensdc.task.impl.UpdateIdleTask;

/** Every task TaskExecutorService schedules runs on the stand-ins; those calling the vendor's server find it unreachable and carry on. */
@RecordApplicationEvents
class ScheduledTasksTest extends StandInTest {

	@Autowired
	private List<ScheduledTask> tasks;
	@Autowired
	private PersistenceService persistence;
	@Autowired
	private CheckAuditIssuesTask checkAuditIssues;
	@Autowired
	private ApplicationEvents events;

	@Test
	void eachTaskRunsAndDoesItsWork() throws Exception {
		activeCard();
		// Compared as sorted sets of names, so order does not matter, but adding, removing or
		// renaming a task fails the test; the set holds 19 names.
		assertEquals(new TreeSet<>(Set.of("SyncTime", "NotifyOnline", "SubmitPending", "POARequest", "CheckCertificateExpiring", "UpdateIdle",
				"CheckAmount", "CheckAuditIssues", "CheckFreeSpace", "CheckL", "CheckMissing", "CleanupUnapproved", "NotifyCommands", "SubmitStatus",
				"ResponseCleanup", "ResubmitPackages", "SubmitErrors", "SubmitForBI", "SubmitRejected")),
				tasks.stream().map(Task::getTaskName).collect(Collectors.toCollection(TreeSet::new)));

		// A random id keeps the later log check from matching a line left by an earlier run.
		String result = "test-" + UUID.randomUUID();
		persistence.persist(Location.of(Directory.COMMANDS, result), new CommandExecutionResult(result, true, ZonedDateTime.now()));
		File old = persistence.getFile(Location.of(Directory.INVOICE_POS_RESPONSE, "test-old"));
		File recent = persistence.getFile(Location.of(Directory.INVOICE_POS_RESPONSE, "test-recent"));
		Files.writeString(old.toPath(), "{}");
		Files.writeString(recent.toPath(), "{}");
		// 2 × 24 × 3600 × 1000 = 172,800,000 ms, so old is two days old while recent is fresh;
		// asserting the result checks that the age was really set.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
		try {
			for (ScheduledTask task : tasks) {
				// UpdateIdleTask runs only while its config file is absent; every other task runs
				// each time.
				if (!(task instanceof UpdateIdleTask) || !((UpdateIdleTask) task).getConfigFile().exists()) {
					task.execute();
				}
			}
			assertFalse(old.exists());
			assertTrue(recent.exists());
			// The command result must be gone from persistence and reported, with taxcore.log
			// recording it as command <id> result true.
			assertFalse(persistence.exists(Location.of(Directory.COMMANDS, result)));
			assertTrue(Files.readString(Paths.get("stubs/run/taxcore.log")).contains("command " + result + " result true"));
		} finally {
			recent.delete();
		}
	}

	@Test
	void auditCheckWarnsOfAnUnapprovedPackageOlderThanTwoDays() throws Exception {
		activeCard();
		File endAudit = persistence.getFile(Location.of(Directory.AUDIT, "end-audit.json"));
		// Any existing end-audit record is kept in memory and written back in the finally block.
		byte[] kept = endAudit.exists() ? Files.readAllBytes(endAudit.toPath()) : null;
		persistence.persist(Location.of(Directory.AUDIT, "end-audit.json"), EndAuditRecord.builder().withTimestamp(LocalDateTime.now()).withSum(BigDecimal.ZERO).build());
		File unapproved = persistence.getFile(Location.of(Directory.AUDIT_UNAPPROVED, "test-unapproved"));
		Files.writeString(unapproved.toPath(), "{}");
		// 3 × 24 × 3600 × 1000 = 259,200,000 ms, a day past the two-day age in the test's name.
		assertTrue(unapproved.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
		try {
			checkAuditIssues.execute();
			assertTrue(events.stream(Notification.class).anyMatch(n -> "warning.unapproved-package-too-old".equals(n.getText())));
		} finally {
			unapproved.delete();
			if (kept != null) {
				Files.write(endAudit.toPath(), kept);
			} else {
				endAudit.delete();
			}
		}
	}
}
