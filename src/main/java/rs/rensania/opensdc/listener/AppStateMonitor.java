/*
 * Tracks application health as a set of warning strings, driven by Spring events about card state,
 * configuration, secure token, internet, clock and certificate expiry. From these warnings it
 * derives a state code and an operational flag. Event handlers change the shared list only through
 * addWarning and removeWarning, which notify every registered consumer with a fresh State when the
 * list actually changes. Consumers registered with listen get the current state at once and then
 * every later change.
 */
package rs.rensania.opensdc.listener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.event.CertificateExpiringEvent;
import rs.rensania.opensdc.event.ClockEvent;
import rs.rensania.opensdc.event.ConfigurationEvent;
import rs.rensania.opensdc.event.InternetStatusEvent;
import rs.rensania.opensdc.event.SecureTokenEvent;
import rs.rensania.opensdc.event.StateChangeEvent;
import rs.rensania.opensdc.service.CardService;

@Component
public class AppStateMonitor 
{
	private static final Logger LOGGER = LoggerFactory.getLogger(AppStateMonitor.class);
	
	private static final String WARNING_CARD_MISSING = "card-missing";
	private static final String WARNING_PIN_NOT_ENTERED = "pin-required";
	private static final String WARNING_TOKEN_MISSING = "token-missing";
	private static final String WARNING_CONFIGURATION_MISSING = "configuration-missing";
	private static final String WARNING_INTERNET_UNAVAILABLE = "internet-unavailable";
	private static final String WARNING_CLOCK_OUT_OF_SYNC = "clock-out-of-sync";
	private static final String WARNING_CERTIFICATE_EXPIRING = "certificate-expiring";
	private static final String WARNING_CERTIFICATE_EXPIRED = "certificate-expired";
	
	
	/**
	 * Kept free of duplicates by addWarning and removeWarning; State is built on this same list.
	 */
	private List<String> warnings = new ArrayList<>();
	private List<Consumer<State>> consumers = new ArrayList<Consumer<State>>();
	
	/**
	 * Starts with card-missing, so the state reads inactive and non-operational until a card
	 * StateChangeEvent arrives.
	 */
	@PostConstruct
	private void initialState() {
		warnings.addAll(Arrays.asList(WARNING_CARD_MISSING));
	}
	
	private boolean containsAnyWarning(String... warning) 
	{
		boolean found = false;
		
		for(int i=0; i<warning.length && !found; i++) {
			if(warnings.contains(warning[i])) {
				found = true;
			}
		}
		return found;
	}
	
	private String getStateCode() {
		// Later checks override earlier ones, so time-inaccurate shows only when no card, lock or
		// connectivity warning applies. For example, clock-out-of-sync with internet-unavailable
		// yields offline, and card-missing yields inactive whatever else is set.
		String code = "ok";
		
		if(containsAnyWarning(WARNING_CLOCK_OUT_OF_SYNC)) {
			code = "time-inaccurate";
		}
		
		if(containsAnyWarning(WARNING_CARD_MISSING)) {
			code = "inactive";
		}else if(containsAnyWarning(WARNING_PIN_NOT_ENTERED, WARNING_CERTIFICATE_EXPIRED)) {
			code = "locked";
		}else if(containsAnyWarning(WARNING_INTERNET_UNAVAILABLE, WARNING_TOKEN_MISSING)) {
			
			// Inside the connectivity branch a missing configuration takes precedence, so
			// token-missing plus configuration-missing yields not-configured.
			if(containsAnyWarning(WARNING_CONFIGURATION_MISSING)) {
				code = "not-configured";
			}else {
				code = "offline";
			}
		}
		
		return code;
	}
	
	private boolean isOperational() {
		// Internet, token, clock and certificate-expiring warnings leave the app operational; only
		// these four block it.
		return !containsAnyWarning(WARNING_CARD_MISSING, WARNING_PIN_NOT_ENTERED, WARNING_CONFIGURATION_MISSING, WARNING_CERTIFICATE_EXPIRED);
	}
	
	public State getState() 
	{
		return new State(getStateCode(), isOperational(), warnings);
	}
	
	public void listen(Consumer<State> warnings) {
		// The consumer receives the current state before it is registered, so it never waits for
		// the first change.
		warnings.accept(this.getState());
		consumers.add(warnings);
	}
	
	private void notifyConsumers() {
		State state = getState();
		LOGGER.info("App state changed: {}", state);
		consumers.forEach(c -> c.accept(state));
	}
	
	private void addWarning(String... warning) {
		// Consumers are notified once per call, and only if at least one warning was new;
		// re-adding existing warnings is silent.
		boolean notify = false;
		
		for(int i=0; i<warning.length; i++) {
			if(!warnings.contains(warning[i])) {
				warnings.add(warning[i]);
				notify = true;
			}
		}
		
		if(notify) {
			notifyConsumers();
		}
	}
	
	private void removeWarning(String... warning) {
		// Mirrors addWarning: one notification per call, sent only when at least one listed
		// warning was present.
		boolean notify = false;
		
		for(int i=0; i<warning.length; i++) {
			if(warnings.contains(warning[i])) {
				warnings.remove(warning[i]);
				notify = true;
			}
		}
		
		if(notify) {
			notifyConsumers();
		}
	}
	
	// before InitializerService, whose Configured/Granted events clear the warnings added here
	@EventListener
	@Order(Ordered.HIGHEST_PRECEDENCE)
	private void monitorStateEvent(StateChangeEvent event) {
		// Each branch removes before it adds, so one event can notify consumers twice. Going from
		// Active to Locked, for example, first drops token-missing and then adds pin-required and
		// configuration-missing.
		if(event.getState() == CardService.State.Inactive) {
			// This is the only place the certificate warnings are cleared, so they stay until the
			// card goes inactive.
			removeWarning(WARNING_CONFIGURATION_MISSING, WARNING_TOKEN_MISSING, WARNING_PIN_NOT_ENTERED, WARNING_CERTIFICATE_EXPIRING, WARNING_CERTIFICATE_EXPIRED);
			addWarning(WARNING_CARD_MISSING);
		}else if(event.getState() == CardService.State.Locked) {
			removeWarning(WARNING_CARD_MISSING,  WARNING_TOKEN_MISSING);
			addWarning(WARNING_PIN_NOT_ENTERED, WARNING_CONFIGURATION_MISSING);
		}else if(event.getState() == CardService.State.Active) {
			removeWarning(WARNING_CARD_MISSING, WARNING_PIN_NOT_ENTERED);
			addWarning(WARNING_TOKEN_MISSING);
		}
	}
	
	@EventListener
	private void monitorConfigurationEvent(ConfigurationEvent event) {
		if(event.getType().equals(ConfigurationEvent.EventType.Configured)) {
			removeWarning(WARNING_CONFIGURATION_MISSING);
		}
		
	}
	
	@EventListener
	private void monitorTokenEvent(SecureTokenEvent event) {
		if(event.getState() == SecureTokenEvent.State.Granted) {
			removeWarning(WARNING_TOKEN_MISSING);
		}else if(event.getState() == SecureTokenEvent.State.Missing) {
			addWarning(WARNING_TOKEN_MISSING);
		}
	}
	
	@EventListener
	private void monitorInternetStatus(InternetStatusEvent event) {
		if(event.getStatus() == InternetStatusEvent.Status.Unavailable) {
			addWarning(WARNING_INTERNET_UNAVAILABLE);
		}else {
			removeWarning(WARNING_INTERNET_UNAVAILABLE);
		}
	}
	
	@EventListener
	private void monitorClockEvent(ClockEvent event) {
		// Out-of-sync is recorded only while a card is present; any other clock event, or
		// out-of-sync with the card missing, clears the warning.
		if(event.getStatus() == ClockEvent.Status.OutOfSync && !(containsAnyWarning(WARNING_CARD_MISSING))) {
			addWarning(WARNING_CLOCK_OUT_OF_SYNC);
		}else {
			removeWarning(WARNING_CLOCK_OUT_OF_SYNC);
		}
	}
	
	@EventListener
	private void monitorCertificateExpiringEvent(CertificateExpiringEvent event) {
		
		// Zero or negative days count as expired, which locks the state and makes it
		// non-operational; a positive count only adds a non-blocking warning.
		if(event.getDaysLeft() > 0L) {
			addWarning(WARNING_CERTIFICATE_EXPIRING);
		}else {
			addWarning(WARNING_CERTIFICATE_EXPIRED);
		}
	}
	
	
	public static class State {
		private String code;
		private boolean operational;
		private List<String> warnings;
		
		public State(String code, boolean operational, List<String> warnings) {
			this.code = code;
			this.operational = operational;
			this.warnings = warnings;
		}

		public String getCode() {
			return code;
		}

		public boolean isOperational() {
			return operational;
		}

		public List<String> getWarnings() {
			return warnings;
		}
		
		@Override
		public String toString() {
			return String.format("State [code=%s, warnings=%s]", code, warnings.stream().collect(Collectors.joining(", ")));
		}
	}
}
