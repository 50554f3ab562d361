/*
 * Checks extensions against each other and against the extension points they target, adding
 * messages whose codes start with the rs.validation.extension. prefix. validateExtensionNames
 * reports empty and repeated names. validateExtensionBindings first walks the extension points
 * that have content and records, in a map from extension name to point names, which extensions
 * target each point; along the way it checks layout area uniqueness and content type. A second
 * pass over the extensions reads that map to report extensions with no binding and targets that
 * matched no point.
 */
package de.welreren.rs.workspace.service.validation;

import de.welreren.rs.workspace.api.RSExtension;
import de.welreren.rs.workspace.api.RSExtensionPoint;
import de.welreren.rs.workspace.api.extension.LayoutAreaExtensionContent;
import de.welreren.rs.workspace.api.extension.LogicalSupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.PhysicalSupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.RSExtensionContent;
import de.welreren.rs.workspace.api.extension.WhitespaceExtensionContent;
import de.welreren.rs.workspace.api.extensionpoint.LayoutAreaExtensionPointContent;
import de.welreren.rs.workspace.api.extensionpoint.LogicalSupplementExtensionPointContent;
import de.welreren.rs.workspace.api.extensionpoint.PhysicalSupplementExtensionPointContent;
import de.welreren.rs.workspace.api.extensionpoint.RSExtensionPointContent;
import de.welreren.rs.workspace.api.extensionpoint.WhitespaceExtensionPointContent;
import de.welreren.rs.workspace.api.validation.RSValidationContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper service for extension validation.
 */
public class ExtensionValidationContributor 
extends AbstractValidationContributor
{

   // expected extension content type per extension point content type
   private static Map<Class<? extends RSExtensionPointContent>, Class<? extends RSExtensionContent>> CONTENT_MAP = new HashMap<>();
   /**
    * Pairs each extension point content class with the one extension content class allowed to bind
    * to it. Lookups use the exact runtime class, so a subclass of a listed class finds no entry.
    */
   static
   {
      CONTENT_MAP.put(LayoutAreaExtensionPointContent.class, LayoutAreaExtensionContent.class);
      CONTENT_MAP.put(PhysicalSupplementExtensionPointContent.class, PhysicalSupplementExtensionContent.class);
      CONTENT_MAP.put(LogicalSupplementExtensionPointContent.class, LogicalSupplementExtensionContent.class);
      CONTENT_MAP.put(WhitespaceExtensionPointContent.class, WhitespaceExtensionContent.class);
   }
   
   
   /**
    * Validates names of all extensions of given list.
    *
    * @param aCtx
    * @param aExtensions
    */
   public void validateExtensionNames(RSValidationContext aCtx, List<RSExtension<?>> aExtensions)
   {
      // As with extension points, null and empty names enter the set, so repeats of them also
      // count as double names.
      Set<String> names = new HashSet<>();
      for (RSExtension<?> next : aExtensions)
      {
         if ((next.getName() == null) || (next.getName().length() == 0))
         {
            addErrorMessage(aCtx, "empty-name", "empty extension name");
         }
         
         if (names.contains(next.getName()))
         {
            addErrorMessage(aCtx, "double-name", "double extension name[{{name}}]").add("name", next.getName());
         }
         else
         {
            names.add(next.getName());
         }
      }
   }

   /**
    * Validates bindings between extension points and extensions of given list.
    *
    * @param aCtx
    * @param aExtensionPoints
    * @param aExtensions
    */
   public void validateExtensionBindings(RSValidationContext aCtx, List<RSExtensionPoint<?>> aExtensionPoints, List<RSExtension<?>> aExtensions)
   {
      // Keyed by extension name, so extensions that share a name also share one set of bound
      // points.
      Map<String, Set<String>> bindings = new HashMap<>();
      for (RSExtensionPoint<?> point : aExtensionPoints)
      {
         // Reset for each point, so the layout area limit applies to each point separately, not
         // across points.
         RSExtension<LayoutAreaExtensionContent> foundExt = null;
         if (point.getContent() == null)
         {
            addErrorMessage(aCtx, "empty-extensionpoint-content", "extension point without type[{{name}}]").add("name", point.getName());
            // Skipping here records no binding for this point, so extensions targeting it are
            // later warned of an unknown extension point.
            continue;
         }
         for (RSExtension<?> ext : aExtensions)
         {
            if (ext.getTargets().contains(point.getName()))
            {
               addBinding(bindings, ext.getName(), point.getName());

               // only one layout area extension may be bound to an extension point
               if (ext.getContent() instanceof LayoutAreaExtensionContent)
               {
                  @SuppressWarnings("unchecked")
                  RSExtension<LayoutAreaExtensionContent> layoutAreaExtension = (RSExtension<LayoutAreaExtensionContent>)ext;
                  // The first layout area extension is kept, and each later one for the same point
                  // raises a double-binding error naming the kept one and the newcomer.
                  if (foundExt != null)
                  {
                     addErrorMessage(aCtx, "double-binding", "double extension[{{extname1}}],[{{extname2}}] for extension point[{{pointname}}]").
                        add("extname1", foundExt.getName()).
                        add("extname2", layoutAreaExtension.getName()).
                        add("pointname", point.getName());
                  }
                  else
                  {
                     foundExt = layoutAreaExtension;
                  }
               }
               
               // The instanceof check above is false for null content, so an extension without
               // content is reported only here.
               if (ext.getContent() == null)
               {
                  addErrorMessage(aCtx, "empty-content", "extension without type[{{pointname}}]").add("pointname", point.getName());
               }
               else if (!ext.getContent().getClass().equals(CONTENT_MAP.get(point.getContent().getClass())))
               {
                  // The expected class is looked up from the point's content class. If that class
                  // has no entry, the lookup yields null and the equality fails, so any bound
                  // extension with content is reported as the wrong type.
                  addErrorMessage(aCtx, "wrong-type", "extension[{{extname}}] has wrong type[{{extclass}}]").
                     add("extname", ext.getName()).
                     add("extclass", ext.getContent().getClass().toString());
               }
            }
         }
      }

      for (RSExtension<?> ext : aExtensions)
      {
         // getBindings also creates an empty set for extensions that matched no point.
         Set<String> extBindings = getBindings(bindings, ext.getName());
         if (extBindings.size() == 0)
         {
            addWarningMessage(aCtx, "no-binding", "extension[{{extname}}] has no binding to an extension-point").add("extname", ext.getName());
         }
         
         // Example: an extension targeting p1 and p2, where only p1 exists with content, gets an
         // info message for p1 and an unknown-extensionpoint warning for p2.
         for (String point : ext.getTargets())
         {
            if (extBindings.contains(point))
            {
               addInfoMessage(aCtx, "binding", "extension[{{extname}}] has binding to extension-point[{{point}}]").add("extname", ext.getName()).add("point", point);
               continue;
            }
            addWarningMessage(aCtx, "unknown-extensionpoint", "extension[{{extname}}] cannot be bound to unknown extension-point[{{point}}]").add("extname", ext.getName()).add("point", point);
         }
      }
   }
   
   private void addBinding(Map<String, Set<String>> aBindings, String aExtension, String aExtensionPoint)
   {
      getBindings(aBindings, aExtension).add(aExtensionPoint);
   }

   /**
    * Lazily creates and stores an empty set for an extension name, so callers can add to or read
    * the result without a null check.
    */
   private Set<String> getBindings(Map<String, Set<String>> aBindings, String aExtension)
   {
      if (aBindings.get(aExtension) == null)
      {
         aBindings.put(aExtension, new HashSet<String>());
      }
      return aBindings.get(aExtension);
   }


   @Override
   protected String getMessageCodePrefix()
   {
      return "rs.validation.extension.";
   }


}
