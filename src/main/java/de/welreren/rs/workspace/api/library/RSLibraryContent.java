/*
 * Holds the content of a library revision: a list of resources of any RSResourceContent subtype
 * and a list of required resources. Both lists are created empty on first read, so the getters,
 * add methods and name lookups never work on a null list. Typed views such as binary, supplement
 * or rich-text resources are derived from the resources list through ResourceUtil rather than
 * stored. migrateLists swaps ArrayList instances for fresh copies.
 */
package de.welreren.rs.workspace.api.library;

import de.welreren.rs.workspace.api.RSRequiredResource;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevisionContent;
import de.welreren.rs.workspace.api.ResourceContainer;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.LogicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.PhysicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.resource.RichTextResourceContent;
import de.welreren.rs.workspace.api.resource.SupplementResourceContent;
import de.welreren.rs.workspace.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class RSLibraryContent extends RSRevisionContent implements ResourceContainer {
    public static final long                                    serialVersionUID = 1L;

    private List<RSResource<? extends RSResourceContent>>       resources;
    private List<RSRequiredResource>                            requiredResources;

    /**
     * Each typed view is recomputed from the full resources list on every call; nothing here
     * caches it.
     */
    public List<RSResource<BinaryResourceContent>> getBinaryResources() {
        return ResourceUtil.filterBinaryResources(getResources());
    }

    public List<RSResource<SupplementResourceContent>> getSupplementResources() {
        return ResourceUtil.filterSupplementResources(getResources());
    }

    public List<RSResource<PhysicalSupplementResourceContent>> getPhysicalSupplementResources() {
        return ResourceUtil.filterPhysicalSupplementResources(getResources());
    }

    public List<RSResource<LogicalSupplementResourceContent>> getLogicalSupplementResources() {
        return ResourceUtil.filterLogicalSupplementResources(getResources());
    }

    public List<RSResource<RichTextResourceContent>> getRichTextResources() {
        return ResourceUtil.filterRichTextResources(getResources());
    }

    /* Constructors */

    public RSLibraryContent() {
    }

    /**
     * Appends without checking names, so duplicates are allowed; getResource then returns the
     * earliest of them.
     */
    public RSLibraryContent addResource(RSResource<? extends RSResourceContent> aResource) {
        getResources().add(aResource);
        return this;
    }

    @Override
    public RSResource<? extends RSResourceContent> getResource(String aName) {
        // Linear scan in list order that returns the first name match, or null when none matches
        // or the list is empty.
        for (RSResource<? extends RSResourceContent> resource : getResources()) {
            if (resource.getName().equals(aName)) {
                return resource;
            }
        }

        return null;
    }

    @Override
    public List<RSResource<? extends RSResourceContent>> getResources() {
        if (resources == null) {
            resources = new ArrayList<>();
        }
        return resources;
    }

    @Override
    public void setResources(List<RSResource<? extends RSResourceContent>> aResources) {
        resources = aResources;
    }

    public RSLibraryContent addRequiredResource(RSRequiredResource aRequiredResource) {
        getRequiredResources().add(aRequiredResource);
        return this;
    }

    /**
     * Same first-match rule as getResource: returns null when no required resource has that name.
     */
    public RSRequiredResource getRequiredResource(String aName) {
        for (RSRequiredResource reqRes : getRequiredResources()) {
            if (reqRes.getName().equals(aName)) {
                return reqRes;
            }
        }

        return null;
    }

    public List<RSRequiredResource> getRequiredResources() {
        if (requiredResources == null) {
            requiredResources = new ArrayList<>();
        }
        return requiredResources;
    }

    public void setRequiredResources(List<RSRequiredResource> aRequiredResources) {
        requiredResources = aRequiredResources;
    }

    public static RSLibraryContent migrateLists(RSLibraryContent aContent) {
        // getResources creates an empty list when none is set, so this test also passes for an
        // unset field and leaves a fresh empty ArrayList behind.
        if (aContent.getResources() instanceof ArrayList<?>) {
            // Replaces the list with a new ArrayList holding the same elements in the same order,
            // so later changes to the old list object no longer reach this content; a List of any
            // other class is kept as it is.
            aContent.setResources(new ArrayList<>(aContent.getResources()));
        }
        if (aContent.getRequiredResources() instanceof ArrayList<?>) {
            aContent.setRequiredResources(new ArrayList<>(aContent.getRequiredResources()));
        }
        // Returns the same instance it was given, now changed in place; a null argument throws
        // NullPointerException at the first getter call.
        return aContent;
    }
}
