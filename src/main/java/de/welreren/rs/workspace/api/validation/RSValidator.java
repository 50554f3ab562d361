package de.welreren.rs.workspace.api.validation;

/**
 * The validator interface is implemented by all entities that can be validated.
 * @category Validation
 */
public interface RSValidator {
	/**
	 * validate the object for a validation context
	 * @param aContext
	 * @throws RSValidationException
	 */
	void validate(RSValidationContext aContext) throws RSValidationException;

}
