/*
 * Picks from a mixed list the resources whose content is an instance of a given content class, and
 * returns them typed to that class. Each public method passes one fixed class to
 * filterResourceByContent, which builds a new list in input order.
 */
package de.welreren.rs.workspace.util;

import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.LogicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.PhysicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.resource.RichTextResourceContent;
import de.welreren.rs.workspace.api.resource.SupplementResourceContent;

import java.util.ArrayList;
import java.util.List;

public class ResourceUtil
{
    public static List<RSResource<BinaryResourceContent>> filterBinaryResources(
         final List<RSResource<? extends RSResourceContent>> aResources )
    {
        return filterResourceByContent( aResources, BinaryResourceContent.class );
    }

    public static List<RSResource<SupplementResourceContent>> filterSupplementResources(
         final List<RSResource<? extends RSResourceContent>> aResources )
    {
        // isInstance also matches content of any subclass of SupplementResourceContent.
        return filterResourceByContent( aResources, SupplementResourceContent.class );
    }

    public static List<RSResource<PhysicalSupplementResourceContent>> filterPhysicalSupplementResources(
         final List<RSResource<? extends RSResourceContent>> aResources )
    {
        return filterResourceByContent( aResources, PhysicalSupplementResourceContent.class );
    }

    public static List<RSResource<LogicalSupplementResourceContent>> filterLogicalSupplementResources(
         final List<RSResource<? extends RSResourceContent>> aResources )
    {
        return filterResourceByContent( aResources, LogicalSupplementResourceContent.class );
    }

    public static List<RSResource<RichTextResourceContent>> filterRichTextResources(
         final List<RSResource<? extends RSResourceContent>> aResources )
    {
        return filterResourceByContent( aResources, RichTextResourceContent.class );
    }

    /**
     * Returns a new, possibly empty list and leaves the input unchanged; a null list throws
     * NullPointerException when the loop starts.
     */
    private static <T extends RSResourceContent> List<RSResource<T>>
        filterResourceByContent( final List<RSResource<? extends RSResourceContent>> aResources, final Class<T> aContentClass )
    {
        List<RSResource<T>> result = new ArrayList<RSResource<T>>();

        for ( RSResource<? extends RSResourceContent> nextResource : aResources )
        {
            // The test is on the content, not on the resource; null content is never an instance,
            // so such resources are skipped.
            if ( aContentClass.isInstance( nextResource.getContent() ) )
            {
                // The unchecked cast is sound only because the content was tested just before; the
                // list holds the same resource objects as the input.
                result.add( (RSResource<T>) nextResource );
            }
        }

        return result;
    }
}
