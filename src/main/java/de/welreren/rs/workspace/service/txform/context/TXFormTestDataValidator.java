/*
 * Validates the test data names of a txform revision by passing the test data of the revision
 * content to the test data contributor, which records its findings as messages on the same
 * context. Contexts that are not txform contexts, or that lack a revision or content, are skipped
 * silently. The contributor must be set before validate is called.
 */
package de.welreren.rs.workspace.service.txform.context;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.validation.RSValidationContext;
import de.welreren.rs.workspace.api.validation.RSValidationException;
import de.welreren.rs.workspace.api.validation.RSValidator;
import de.welreren.rs.workspace.service.validation.TestDataValidationContributor;

/**
 * Validates test data names.
 */
public class TXFormTestDataValidator 
extends RSAbstractService
implements RSValidator
{
   
   private TestDataValidationContributor testDataValidationContributor;
   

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
      
      testDataValidationContributor.validateTestDataNames(ctx, ctx.getTxformRevision().getContent().getTestData());
   }

   public void setTestDataValidationContributor(TestDataValidationContributor aTestDataValidationContributor)
   {
      testDataValidationContributor = aTestDataValidationContributor;
   }


}
