/*
 * Carries a txform and its revision with txform content as input for validation, while the
 * inherited context collects messages through addMessage. The txform validators cast to this type
 * and read only the revision, and they do nothing when the revision or its content is null.
 */
package de.welreren.rs.workspace.service.txform.context;

import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.validation.RSValidationContext;

/**
 * Validation context for a txform and its revision.
 */
public class TXFormContext extends RSValidationContext
{
   private static final long serialVersionUID = 1L;
   
   // input
   private RSTXForm txform;
   private RSRevision<RSTXFormContent> txformRevision;

   public RSTXForm getTxform()
   {
      return txform;
   }

   public void setTxform(RSTXForm aTxform)
   {
      txform = aTxform;
   }

   public RSRevision<RSTXFormContent> getTxformRevision()
   {
      return txformRevision;
   }

   public void setTxformRevision(RSRevision<RSTXFormContent> aTxformRevision)
   {
      txformRevision = aTxformRevision;
   }

   
}
