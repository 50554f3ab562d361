/*
 * Checks test-data names in a schema revision by passing them to an injected
 * TestDataValidationContributor. A duplicate-name failure, recognised by its error code, becomes
 * an error message on the context and validation carries on. Any other RSException from the
 * contributor aborts with an unchecked exception. Contexts that are not SchemaContext, or that
 * lack a schema revision or its content, are skipped.
 */
package de.welreren.rs.workspace.service.schema.context;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSValidationMessage;
import de.welreren.rs.workspace.api.validation.RSValidationContext;
import de.welreren.rs.workspace.api.validation.RSValidationException;
import de.welreren.rs.workspace.api.validation.RSValidator;
import de.welreren.rs.workspace.service.validation.TestDataValidationContributor;

/**
 * Validator used to valisate the schema-testdata names on a schema.
 */
public class SchemaTestDataValidator extends RSAbstractService implements RSValidator {
  /******************************************************************************************************************
   * Attributes
   ******************************************************************************************************************/
  /** the contributor */
  private TestDataValidationContributor testDataValidationContributor;
  
  /******************************************************************************************************************
   * Members
   ******************************************************************************************************************/
  /**
   * @see de.welreren.rs.workspace.api.validation.RSValidator#validate(
   *                                                              de.welreren.rs.workspace.api.validation.RSValidationContext)
   */
  public void validate(RSValidationContext aContext) throws RSValidationException {
    if (!(aContext instanceof SchemaContext)) {
      return;
    }
    SchemaContext ctx = (SchemaContext) aContext;
    if (ctx.getSchemaRevision() == null || ctx.getSchemaRevision().getContent() == null) {
      return ;
    }
    try {
      // The contributor reports problems by throwing. Only one exception is caught per call, so at
      // most one duplicate name is reported per run.
      testDataValidationContributor.validateTestDataNames(ctx, ctx.getSchemaRevision().getContent().getTestData());
    } catch (RSException e) {
      // The duplicate's name is read from the exception property testdata and put into the
      // message's name placeholder, so a clash on t1 gives the text double testdata name[t1].
      if ("rs.schema-revision.testdata.double-name".equals(e.getCode())) {
        aContext.addMessage(RSValidationMessage.errorMessage("rs.validation.testdata.double-name",
        "double testdata name[{{name}}]")
             .add("name", e.getProperties().getProperty("testdata")));
      } else {
        // Any other code ends validation with a RuntimeException naming the schema-revision ID,
        // outside the declared RSValidationException.
        throw new RuntimeException("cannot get testdata from schema-revision["
                                   + ctx.getSchemaRevision().getID() + "]");
      }
    }
  }
  
  /******************************************************************************************************************
   * Setter / Getter
   ******************************************************************************************************************/
  /**
   * @param aTestDataValidationContributor the testDataValidationContributor to set
   */
  public void setTestDataValidationContributor(TestDataValidationContributor aTestDataValidationContributor) {
    // Required before validate runs on a schema context with content.
    this.testDataValidationContributor = aTestDataValidationContributor;
  }

}
