package rs.rensania.opensdc.listener;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.ui.SplashScreen;

/**
 * A listener which notifies the Splash Screen about Spring Bean initialization progress.
 *
 */
@Component
public class ProgressListener implements BeanPostProcessor {

	/**
	 * This BeanPostProcessor intercepts bean initialization and notifies the {@link SplashScreen}
	 */
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		// Spring calls this once per bean after its init callbacks, so the splash advances by bean
		// name. The bean is returned unchanged, never wrapped.
		SplashScreen.updateProgress(beanName);
		return bean;
	}
	
}
