/*
 * Hooks into Spring's context-refreshed event to start the card service's listener once the
 * application context is ready. The bean receives its services through constructor injection and
 * keeps only the card service.
 */
package rs.rensania.opensdc.listener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.service.CardService;
import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.service.CommandExecutorService;
import rs.rensania.opensdc.service.PersistenceService;

/**
 * Handler for openSDC context refreshed event
 * 
 *
 */
@Component
public class AppListener implements ApplicationListener<ContextRefreshedEvent> {
	
	private CardService cardService;

	@Autowired
	public AppListener(CardService cardService, CommandExecutorService commandExecutor, ClockService clockService, PersistenceService persistence) {
		this.cardService = cardService;
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		
		//Start the card service listener
		cardService.startListener();
	}
	
	
	

}
