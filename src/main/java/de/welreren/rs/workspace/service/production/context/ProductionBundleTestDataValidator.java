/*
 * Validates test data names of a production bundle: first the txform's, with the flag set to
 * false, then the schema's. For the schema, a duplicate name signalled as an RSException becomes a
 * validation error message instead of ending validation. Contexts of another type and missing
 * revisions or contents are skipped. The contributor must be injected through the setter before
 * validate is called.
 */
package de.welreren.rs.workspace.service.production.context;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSValidationMessage;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.validation.RSValidationContext;
import de.welreren.rs.workspace.api.validation.RSValidationException;
import de.welreren.rs.workspace.api.validation.RSValidator;
import de.welreren.rs.workspace.service.validation.TestDataValidationContributor;

public class ProductionBundleTestDataValidator extends RSAbstractService implements RSValidator {
	
	private TestDataValidationContributor testDataValidationContributor;
	
	@Override
	public void validate(RSValidationContext aContext) throws RSValidationException {
		if (!(aContext instanceof ProductionBundleContext)) return;
		ProductionBundleContext ctx = (ProductionBundleContext)aContext;
		if (ctx.getSchemaRevision() == null || ctx.getSchemaRevision().getContent() == null) return;
		if (ctx.getTxformRevision() == null || ctx.getTxformRevision().getContent() == null) return;
		testDataValidationContributor.validateTestDataNames(ctx, ((RSTXFormContent)ctx.getTxformRevision().getContent()).getTestData(), false);

		try {
			testDataValidationContributor.validateTestDataNames(ctx, ((RSSchemaContent)ctx.getSchemaRevision().getContent()).getTestData()); // schemas can contain double-names
		} catch (RSException e) {
			// Only the double-name code is turned into a message; the offending name is read from
			// the exception's "testdata" property, so a duplicate "a" yields "double testdata
			// name[a]".
			if ("rs.schema-revision.testdata.double-name".equals(e.getCode())) {
				aContext.addMessage(RSValidationMessage.errorMessage("rs.validation.testdata.double-name", "double testdata name[{{name}}]").add("name", e.getProperties().getProperty("testdata")));
			} else {
				// Any other RSException ends validation with a RuntimeException that names the
				// schema revision ID.
				throw new RuntimeException("cannot get testdata from schema-revision["+ctx.getSchemaRevision().getID()+"]");
			}
		}
	}

	public void setTestDataValidationContributor(
			TestDataValidationContributor aTestDataValidationContributor) {
		testDataValidationContributor = aTestDataValidationContributor;
	}

}
