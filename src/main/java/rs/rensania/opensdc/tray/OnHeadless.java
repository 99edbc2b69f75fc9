/*
 * Spring condition that is the exact negation of OnGUI, so for a given JVM exactly one of the two
 * matches and HeadlessTray is enabled instead.
 */
package rs.rensania.opensdc.tray;

import java.awt.GraphicsEnvironment;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class OnHeadless implements Condition {
  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    return GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadlessInstance();
  }
}
