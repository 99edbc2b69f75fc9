/*
 * Unchecked exception describing a rejected invoice request in one of two forms: a set of bean
 * validation violations with the request, or a single path and error message.
 * ResponseExceptionHandler chooses the form by whether the violation set is empty.
 */
package rs.rensania.opensdc.exception;

import java.util.HashSet;
import java.util.Set;

import javax.validation.ConstraintViolation;

import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;

public class InvoiceValidationException extends RuntimeException {

	private static final long serialVersionUID = 6283434658099385373L;

	Set<ConstraintViolation<InvoiceRequestDTO>> constraints;

	private InvoiceRequestDTO request;

	private String error;
	private String path;

	public InvoiceValidationException(InvoiceRequestDTO request, Set<ConstraintViolation<InvoiceRequestDTO>> constraints) {
		this.request=request;
		// A null set becomes an empty one, so getConstraints() never returns null.
		if(constraints==null) {
			this.constraints=new HashSet<>();
		}else {
			this.constraints=constraints;
		}
		
	}

	/**
	 * Leaves the request null. The empty violation set marks this form for the handler.
	 */
	public InvoiceValidationException(String path,String error) {
		constraints=new HashSet<>();
		this.path=path;
		this.error=error;
	}

	public Set<ConstraintViolation<InvoiceRequestDTO>> getConstraints() {
		return constraints;
	}

	public InvoiceRequestDTO getRequest() {
		return request;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getError() {
		return error;
	}
}
