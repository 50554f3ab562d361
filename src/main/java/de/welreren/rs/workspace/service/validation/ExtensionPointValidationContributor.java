/*
 * Checks a list of extension points for empty names, repeated names and missing content. Each
 * finding adds an error whose code starts with the rs.validation.extensionpoint. prefix.
 */
package de.welreren.rs.workspace.service.validation;

import de.welreren.rs.workspace.api.RSExtensionPoint;
import de.welreren.rs.workspace.api.validation.RSValidationContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates extension point names.
 */
public class ExtensionPointValidationContributor 
extends AbstractValidationContributor
{

   /**
    * Validates names and content of all extension points of given list.
    *
    * @param aContext
    * @param aExtensionPoints
    */
   public void validateExtensionPointNames(RSValidationContext aContext, List<RSExtensionPoint<?>> aExtensionPoints)
   {
      // Holds the names seen so far. A HashSet also stores null, so a second null or empty name is
      // reported both as empty and as double.
      Set<String> names = new HashSet<>();
      for (RSExtensionPoint<?> next : aExtensionPoints)
      {
         if ((next.getName() == null) || (next.getName().length() == 0))
         {
            addErrorMessage(aContext, "empty-name", "empty extension point name");
         }
         
         // Only later occurrences are flagged: for names a, b, a, one double-name error is raised,
         // on the third point.
         if (names.contains(next.getName()))
         {
            addErrorMessage(aContext, "double-name", "double extension point name[{{name}}]").add("name", next.getName());
         }
         else
         {
            names.add(next.getName());
         }
         
         if (next.getContent() == null)
         {
            addErrorMessage(aContext, "empty-content", "extension point without type[{{name}}]").add("name", next.getName());
         }
      }
   }

   
   @Override
   protected String getMessageCodePrefix()
   {
      return "rs.validation.extensionpoint.";
   }
   
   
}
