/*
 * Runs each configured validator in list order against one shared context. It throws
 * RSValidationException only if the context then counts errors, so warnings alone pass. An
 * exception thrown by a validator itself propagates and skips the remaining validators.
 */
package de.welreren.rs.workspace.service.validation;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.validation.RSValidationContext;
import de.welreren.rs.workspace.api.validation.RSValidationException;
import de.welreren.rs.workspace.api.validation.RSValidator;

import java.util.ArrayList;
import java.util.List;

public class ValidationService extends RSAbstractService implements RSValidator {

	private List<RSValidator> validators;

	
	@Override
	public void validate(RSValidationContext aContext) throws RSValidationException {
		for (RSValidator next : getValidators()){
			next.validate(aContext);
		}
		if (aContext.countErrors()>0){
			throw new RSValidationException(aContext);
		}
	}


	public List<RSValidator> getValidators() {
		// With no list set, an empty one is created, so validate runs nothing and throws only for
		// errors already in the context.
		if (this.validators == null){
			this.validators = new ArrayList<>();
		}
		return this.validators;
	}

	public void setValidators(List<RSValidator> validators) {
		this.validators = validators;
	}
	
}
