package de.welreren.rs.workspace.service.production.builder.rw;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Element: RWPage - simple element
 */
public class RWPage implements Serializable {
  private static final long serialVersionUID = 1L;

  private String name;
  /**
   * Page size is kept as strings and written unchanged as attributes of the medium element.
   */
  private String width;
  private String height;
  private List<RWLayoutArea> layoutAreas;
  
  /**
   * @return the name
   */
  public String getName() {
    return this.name;
  }

  /**
   * @param aName a.i.
   */
  public void setName(String aName) {
    this.name = aName;
  }

  /**
   * @return the width
   */
  public String getWidth() {
    return this.width;
  }

  /**
   * @param aWidth a.i.
   */
  public void setWidth(String aWidth) {
    this.width = aWidth;
  }

  /**
   * @return the height
   */
  public String getHeight() {
    return this.height;
  }

  /**
   * @param aHeight a.i.
   */
  public void setHeight(String aHeight) {
    this.height = aHeight;
  }

  /**
   * @return the layoutAreas
   */
  public List<RWLayoutArea> getLayoutAreas() {
    // Created on first access, so the converter and callers never get null here. After
    // setLayoutAreas(null) a new empty list is created.
    if (this.layoutAreas == null) {
      this.layoutAreas = new ArrayList<RWLayoutArea>();
    }
    return this.layoutAreas;
  }

  /**
   * @param aLayoutAreas a.i.
   */
  public void setLayoutAreas(List<RWLayoutArea> aLayoutAreas) {
    this.layoutAreas = aLayoutAreas;
  }

}
