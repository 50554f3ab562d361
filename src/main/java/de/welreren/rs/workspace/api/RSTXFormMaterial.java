/*
 * Serializable bean that holds a logical material's name, description, free-form string
 * properties, dimension, weight and preview locator. Each field has a plain getter and setter,
 * except the properties map. That map is created empty on first read, so callers can put entries
 * without checking for null.
 */
package de.welreren.rs.workspace.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * TXForm Material
 */
public class RSTXFormMaterial implements RSLogicalMaterial, Serializable
{
  public static final long serialVersionUID = 1;

  private String name;

  private String description;

  private Map<String, String> properties;

  private RSMaterialDimension dimension;

  private RSMaterialWeight weight;

  private String previewLocator;

  public String getDescription ()
  {
    return this.description;
  }

  public String getName ()
  {
    return this.name;
  }

  public String getPreviewLocator ()
  {
    return this.previewLocator;
  }

  public Map<String, String> getProperties ()
  {
    // A map cleared to null through setProperties is replaced by a fresh empty map on the next
    // read.
    if (this.properties == null)
    {
      this.properties = new HashMap<String, String> ();
    }
    return this.properties;
  }

  public RSMaterialWeight getWeight ()
  {
    return this.weight;
  }

  public RSMaterialDimension getDimension ()
  {
    return this.dimension;
  }

  public void setDimension (RSMaterialDimension aDimension)
  {
    this.dimension = aDimension;
  }

  public void setName (String aName)
  {
    this.name = aName;
  }

  public void setPreviewLocator (String aPreviewLocator)
  {
    this.previewLocator = aPreviewLocator;
  }

  public void setDescription (String aDescription)
  {
    this.description = aDescription;
  }

  public void setProperties (Map<String, String> aProperties)
  {
    // The given map is stored as is, so later changes made through the caller's reference show up
    // in getProperties.
    this.properties = aProperties;
  }

  public void setWeight (RSMaterialWeight aWeight)
  {
    this.weight = aWeight;
  }
}
