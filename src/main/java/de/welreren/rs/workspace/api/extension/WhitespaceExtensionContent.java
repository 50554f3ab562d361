/*
 * Extension content for a whitespace: a condition, the resource names to place, a page location, a
 * location and a list of part names. The two lists are created lazily by their getters, so
 * getResources and getPartNames never return null, while the condition and both locations stay
 * null until set. The fluent setters return this, so a value can be built in one chained
 * expression.
 */
package de.welreren.rs.workspace.api.extension;

import de.welreren.rs.workspace.api.RSWhiteSpaceLocation;
import de.welreren.rs.workspace.api.RSWhiteSpacePageLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Resources an extension places in a whitespace, at a location of the page.
 */
public class WhitespaceExtensionContent extends RSExtensionContent {
    public static final long serialVersionUID = 1L;

    private String condition;
    private List<String> resources;
    private RSWhiteSpacePageLocation pageLocation;
    private RSWhiteSpaceLocation location;
    private List<String> partNames;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String aCondition) {
        condition = aCondition;
    }

    public WhitespaceExtensionContent condition(String aCondition) {
        setCondition(aCondition);
        return this;
    }

    /**
     * Creates the list on first use, also after setResources(null).
     */
    public List<String> getResources() {
        if (resources == null) {
            resources = new ArrayList<String>();
        }
        return resources;
    }

    /**
     * Keeps the caller's list, so addResource writes into it.
     */
    public void setResources(List<String> aResources) {
        resources = aResources;
    }

    public RSWhiteSpacePageLocation getPageLocation() {
        return pageLocation;
    }

    public void setPageLocation(RSWhiteSpacePageLocation aPageLocation) {
        pageLocation = aPageLocation;
    }

    public WhitespaceExtensionContent pageLocation(RSWhiteSpacePageLocation aPageLocation) {
        setPageLocation(aPageLocation);
        return this;
    }

    public RSWhiteSpaceLocation getLocation() {
        return location;
    }

    public void setLocation(RSWhiteSpaceLocation aLocation) {
        location = aLocation;
    }

    public WhitespaceExtensionContent location(RSWhiteSpaceLocation aLocation) {
        setLocation(aLocation);
        return this;
    }

    public List<String> getPartNames() {
        if (partNames == null) {
            partNames = new ArrayList<String>();
        }
        return partNames;
    }

    public void setPartNames(List<String> aPartNames) {
        partNames = aPartNames;
    }

    /**
     * Replaces the whole list, unlike addResource, which appends; the list passed in is the one
     * later getters return.
     */
    public WhitespaceExtensionContent partNames(List<String> aPartNames) {
        setPartNames(aPartNames);
        return this;
    }

    public WhitespaceExtensionContent addResource(String aResource) {
        getResources().add(aResource);
        return this;
    }
}
