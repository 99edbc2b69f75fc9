/*
 * Deletes License.json and builds a new SDCActivationService by hand from the context's beans. It
 * then asks for the status, activates with a key and runs check, in that order.
 */
package rs.rensania.opensdc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.MessageSource;

import rs.rensania.opensdc.StandInTest;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.SDCActivationService.ActivationException;
import rs.rensania.opensdc.service.SDCActivationService.ActivationStatus;

/**
 * The program's own SDCActivationService against the vendor's licence server stand-in (stubs/vendor, reached by name through
 * stubs/run/hosts), which always refuses: the card is unregistered, a key is rejected, and no licence appears.
 */
class ActivationTest extends StandInTest {

	/**
	 * The test deletes this file first and checks that activation has not written it.
	 */
	private static final Location LICENSE = Location.of(Directory.LICENSE, "License.json");

	@Autowired
	private ClockService clockService;
	@Autowired
	private PersistenceService persistence;
	@Autowired
	private TrayService trayService;
	@Autowired
	private ConfigService configService;
	@Autowired
	private ApplicationEventPublisher publisher;
	@Autowired
	private MessageSource messages;

	@Test
	void activationIsRefusedAndTheLicenceCheckStays() throws Exception {
		activeCard();
		persistence.remove(LICENSE);
		// A new instance rather than the context's bean, so the result does not depend on the
		// state that bean holds.
		SDCActivationService service = new SDCActivationService(cardService, clockService, persistence, trayService, configService, publisher, messages);

		assertEquals(ActivationStatus.Unregistered, service.getActivationStatus());
		assertEquals(ActivationStatus.Rejected, service.activate("test-key", "3"));
		assertFalse(persistence.exists(LICENSE));
		// With no licence, check throws ActivationException with code 2130.
		assertEquals("2130", assertThrows(ActivationException.class, service::check).getCode());
	}
}
