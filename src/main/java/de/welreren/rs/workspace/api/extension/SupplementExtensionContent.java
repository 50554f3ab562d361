/*
 * Bean holding a condition string, a list of resource names and an optional flag, with fluent
 * setters that return this for chaining. The Logical and Physical supplement classes reuse it
 * unchanged.
 */
package de.welreren.rs.workspace.api.extension;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplements an extension adds, under a condition.
 */
public class SupplementExtensionContent extends RSExtensionContent {
    public static final long serialVersionUID = 1L;

    private String condition;
    private List<String> resources;
    private boolean optional;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String aCondition) {
        condition = aCondition;
    }

    public SupplementExtensionContent condition(String aCondition) {
        setCondition(aCondition);
        return this;
    }

    /**
     * Creates the list on first access, so this never returns null; even after setResources(null)
     * a fresh empty list is made here.
     */
    public List<String> getResources() {
        if (resources == null) {
            resources = new ArrayList<String>();
        }
        return resources;
    }

    /**
     * Stores the given list itself, so a later addResource writes into the caller's list.
     */
    public void setResources(List<String> aResources) {
        resources = aResources;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean aOptional) {
        optional = aOptional;
    }

    public SupplementExtensionContent optional(boolean aOptional) {
        setOptional(aOptional);
        return this;
    }

    /**
     * Goes through getResources, so the first add works on a freshly created list.
     */
    public SupplementExtensionContent addResource(String aResource) {
        getResources().add(aResource);
        return this;
    }
}
