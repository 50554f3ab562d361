/*
 * A workspace object for a material. It adds a dimension, a weight and a preview locator to the
 * name, phase and properties inherited from RSWorkspaceObject, and it implements RSMaterial.
 */
package de.welreren.rs.workspace.api;

import java.io.Serializable;

/**
 * A supplement material of a workspace, with its dimension, weight and preview.
 */
public class RSWorkspaceMaterial extends RSWorkspaceObject implements RSMaterial, Serializable {
    public static final long serialVersionUID = 1L;

    /**
     * Dimension and weight are separate value objects and may be null. Unlike the inherited
     * properties, no getter creates them on demand.
     */
    private RSMaterialDimension dimension;
    private RSMaterialWeight weight;
    private String previewLocator;

    public RSMaterialDimension getDimension() {
        return dimension;
    }

    public void setDimension(RSMaterialDimension aDimension) {
        dimension = aDimension;
    }

    public RSMaterialWeight getWeight() {
        return weight;
    }

    public void setWeight(RSMaterialWeight aWeight) {
        weight = aWeight;
    }

    public String getPreviewLocator() {
        return previewLocator;
    }

    public void setPreviewLocator(String aPreviewLocator) {
        previewLocator = aPreviewLocator;
    }
}
