/*
 * Checks the extension names declared in a schema revision by handing them, together with the
 * context, to an injected ExtensionValidationContributor. Contexts of another type, and a
 * SchemaContext without a schema revision or its content, are skipped with no message. Passing any
 * other context is therefore a no-op rather than an error.
 */
package de.welreren.rs.workspace.service.schema.context;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.validation.RSValidationContext;
import de.welreren.rs.workspace.api.validation.RSValidationException;
import de.welreren.rs.workspace.api.validation.RSValidator;
import de.welreren.rs.workspace.service.validation.ExtensionValidationContributor;

import java.util.List;

/**
 * Validator used to valisate the schema-extension names on a schema.
 */
public class SchemaExtensionValidator extends RSAbstractService implements RSValidator {
  /******************************************************************************************************************
   * Attributes
   ******************************************************************************************************************/
  /** the contributor */
  private ExtensionValidationContributor extensionValidationContributor;
  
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
    // The cast to raw List drops the element type, so the extension list is accepted for the
    // contributor's parameter with only an unchecked warning.
    extensionValidationContributor.validateExtensionNames(ctx,
                                                          (List) ctx.getSchemaRevision().getContent().getExtensions());
  }

  /******************************************************************************************************************
   * Setter / Getter
   ******************************************************************************************************************/
  /**
   * @param aExtensionValidationContributor the extensionValidationContributor to set
   */
  public void setExtensionValidationContributor(ExtensionValidationContributor aExtensionValidationContributor) {
    // Must be set before validate sees a schema context with content, as it is used there without
    // a null check.
    this.extensionValidationContributor = aExtensionValidationContributor;
  }

}
