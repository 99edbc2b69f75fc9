/*
 * Spring condition that treats tray support as running on Windows, judged from the operating
 * system name Commons Lang reads, without asking AWT.
 */
package rs.rensania.opensdc.tray;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class OnSystemTraySupported implements Condition {

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		return SystemUtils.IS_OS_WINDOWS;
	}

}
