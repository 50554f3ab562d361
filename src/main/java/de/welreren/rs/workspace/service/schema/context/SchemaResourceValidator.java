/*
 * Validates a schema revision's resource names and, when a tx-form revision is present too, the
 * rich-text resource references against that form's content. Both checks go through an injected
 * ResourceValidationContributor. Non-schema contexts, or a missing schema revision or content, end
 * validation silently. The name check runs first, so a missing tx-form skips only the rich-text
 * part.
 */
package de.welreren.rs.workspace.service.schema.context;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.validation.RSValidationContext;
import de.welreren.rs.workspace.api.validation.RSValidationException;
import de.welreren.rs.workspace.api.validation.RSValidator;
import de.welreren.rs.workspace.service.validation.ResourceValidationContributor;

import java.util.List;

/**
 * Validator used to valisate the schema-resource names on a schema. And also the resource-ids
 * which are used in rich-text controls in the tx-form.
 */
public class SchemaResourceValidator extends RSAbstractService implements RSValidator {

  /******************************************************************************************************************
   * Attributes
   ******************************************************************************************************************/
  /** the contributor */
  protected ResourceValidationContributor resourceValidationContributor;
  
  /******************************************************************************************************************
   * Members
   ******************************************************************************************************************/
  /**
   * @see de.welreren.rs.workspace.api.validation.RSValidator#validate(
   *                                                             de.welreren.rs.workspace.api.validation.RSValidationContext)
   */
  public void validate(RSValidationContext aContext) throws RSValidationException {
    if (!(aContext instanceof SchemaContext)) {
      return;
    }
    SchemaContext ctx = (SchemaContext) aContext;
    if (ctx.getSchemaRevision() == null || ctx.getSchemaRevision().getContent() == null) {
      return ;
    }
    // The raw List cast lets the resource list pass to the contributor through an unchecked
    // conversion.
    resourceValidationContributor.validateResourceNames(ctx, 
                                                        (List) ctx.getSchemaRevision().getContent().getResources());
    // now validate the resource-id's on the rich-text controls
    if (ctx.getTxformRevision() == null || ctx.getTxformRevision().getContent() == null) {
      return;
    }
    // The rich-text resources come from the schema content while the controls come from the
    // tx-form content, so this step needs both revisions in the context.
    resourceValidationContributor.validateRichTextResources(ctx,
                                                            ctx.getSchemaRevision().getContent().getRichTextResources(),
                                                            ctx.getTxformRevision().getContent());
    
  }

  /******************************************************************************************************************
   * Setter / Getter
   ******************************************************************************************************************/
  /**
   * @param aResourceValidationContributor the resourceValidationContributor to set
   */
  public void setResourceValidationContributor(ResourceValidationContributor aResourceValidationContributor) {
    // Used without null checks once a schema revision with content is validated.
    this.resourceValidationContributor = aResourceValidationContributor;
  }

}
