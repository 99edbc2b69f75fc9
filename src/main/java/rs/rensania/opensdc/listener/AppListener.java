/*
 * Reacts to the Spring context refresh in three steps: it logs the application name and version,
 * starts the smart card reader listener when enabled, and then closes the splash screen. The card
 * and config services arrive through the constructor. The enable-sdc property defaults to true
 * when it is not set.
 */
package rs.rensania.opensdc.listener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import rs.rensania.opensdc.service.CardService;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.ui.SplashScreen;

/**
 * A listener which catches {@link ContextRefreshedEvent} events
 *
 */
@Component
public class AppListener implements ApplicationListener<ContextRefreshedEvent> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AppListener.class);

	private CardService cardService;
	private ConfigService configService;
	private boolean enableSdc;
	
	@Autowired
	public AppListener(CardService cardService, ConfigService configService, @Value("${enable-sdc:true}") boolean enableSdc) {
		this.cardService = cardService;
		this.configService = configService;
		this.enableSdc = enableSdc;
	}
	
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// StringUtils.isEmpty treats both null and "" as empty, and then no suffix is added. For
		// example, version "1.2" with build "7" logs "1.2-b7".
		String build = StringUtils.isEmpty(configService.getBuild()) ? "" : "-b" + configService.getBuild();
		String version = configService.getVersion() + build;
		LOGGER.info("Application running [{} v{}]", configService.getApplicationName(), version);
		
		// start smart card reader listeners when the main app context is refreshed
		if (enableSdc)
			cardService.startListener();
		// The splash screen is closed whether or not the card listener was started.
		SplashScreen.disposeSplashScreen();
	}
}
