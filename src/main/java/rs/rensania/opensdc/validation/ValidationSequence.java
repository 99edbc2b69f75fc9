package rs.rensania.opensdc.validation;

import javax.validation.GroupSequence;
import javax.validation.groups.Default;

/**
 * Validation group sequence used to indicate that for an object to be valid, all constraints from
 * {@link Priority} group should be successfully validated before proceeding to {@link Default}
 * group. If any constraints from {@link Priority} group fail validation, no further constraint
 * validation will be performed.
 * 
 */
@GroupSequence({Priority.class, Default.class})
public interface ValidationSequence {}
