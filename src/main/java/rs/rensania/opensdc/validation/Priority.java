package rs.rensania.opensdc.validation;

/**
 * Marker interface used to define group ordering.
 * 
 */
public interface Priority {}
