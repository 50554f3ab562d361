package de.welreren.rs.workspace.service.library.context;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.validation.RSValidationContext;
import de.welreren.rs.workspace.api.validation.RSValidationException;
import de.welreren.rs.workspace.api.validation.RSValidator;
import de.welreren.rs.workspace.service.validation.ResourceValidationContributor;

import java.util.List;

/**
 * Content validation of a library.
 */
public class LibraryResourceValidator extends RSAbstractService implements RSValidator
{
  // --- member vars ----------------------------------------------------------
  protected ResourceValidationContributor resourceValidationContributor;

  // ------------------------------------------------------------------------
  /**
   * Validate library revision
   * 
   * @param aContext validation context
   * 
   * @throws RSValidationException if the validation was not successful
   */
  public void validate(RSValidationContext aContext) throws RSValidationException
  {
    // are we the one?
    if (!(aContext instanceof LibraryContext))
    {
      // Any other context type is ignored without error, so this validator can be handed contexts
      // meant for others.
      return;
    }
    LibraryContext ctx = (LibraryContext) aContext;

    // only a revision with content is checked
    if (ctx.getLibraryRevision() == null ||
        ctx.getLibraryRevision().getContent() == null)
    {
      // A missing revision or a revision without content passes; none of the three checks below
      // run.
      return;
    }

    // check library resource names
    resourceValidationContributor.validateResourceNames(ctx,
        (List) ((RSLibraryContent) ctx.getLibraryRevision().getContent()).getResources());

    // check required library resource names
    resourceValidationContributor.validateRequiredResourceNames(ctx, ctx.getLibraryRevision().getContent()
        .getRequiredResources());

    // check against required resources
    resourceValidationContributor.validateResourcesAgainstRequiredResources(ctx, ctx.getLibraryRevision());
  }

  // ------------------------------------------------------------------------
  /**
   * For spring
   */
  public void setResourceValidationContributor(ResourceValidationContributor aResourceValidationContributor)
  {
    // Must be set before validate is called; the contributor does all three resource checks.
    resourceValidationContributor = aResourceValidationContributor;
  }

}
