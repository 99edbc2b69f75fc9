/*
 * Field-level constraint checked by DateTimeValidator and kept at runtime; each use must supply a
 * message, while groups and payload default to empty.
 */
package rs.rensania.opensdc.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Documented
@Constraint(validatedBy = DateTimeValidator.class)
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DateTime {

	String message();

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
