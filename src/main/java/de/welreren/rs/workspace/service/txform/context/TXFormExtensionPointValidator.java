/*
 * Validates the extension points of a txform revision. It gathers the points declared on the
 * revision content and on each of its pages into one list and hands that list to the extension
 * point contributor, which adds its findings as messages to the same context. Contexts of another
 * type, and contexts without a revision or content, are skipped without any message. The
 * contributor must be injected through the setter before validate runs.
 */
package de.welreren.rs.workspace.service.txform.context;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSExtensionPoint;
import de.welreren.rs.workspace.api.RSTXFormPage;
import de.welreren.rs.workspace.api.validation.RSValidationContext;
import de.welreren.rs.workspace.api.validation.RSValidationException;
import de.welreren.rs.workspace.api.validation.RSValidator;
import de.welreren.rs.workspace.service.validation.ExtensionPointValidationContributor;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates the extension points of a txform and its pages.
 */
public class TXFormExtensionPointValidator
extends RSAbstractService
implements RSValidator
{

   private ExtensionPointValidationContributor extensionPointValidationContributor;
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void validate(RSValidationContext aContext)
   throws RSValidationException
   {
      if (!(aContext instanceof TXFormContext)) return;
      TXFormContext ctx = (TXFormContext)aContext;

      if ((ctx.getTxformRevision() == null) || (ctx.getTxformRevision().getContent() == null)) return;
      
      // Because all points go into one list, names must be unique across the form and all its
      // pages together: a form-level point and a page-level point both named header yield a
      // double-name error.
      List<RSExtensionPoint<?>> points = new ArrayList<>();
      points.addAll(ctx.getTxformRevision().getContent().getExtensionPoints());
      for (RSTXFormPage next : ctx.getTxformRevision().getContent().getTxformPages())
      {
         points.addAll(next.getExtensionPoints());
      }
      extensionPointValidationContributor.validateExtensionPointNames(ctx, points);
   }

   public void setExtensionPointValidationContributor(ExtensionPointValidationContributor aExtensionPointValidationContributor)
   {
      extensionPointValidationContributor = aExtensionPointValidationContributor;
   }
   

}
