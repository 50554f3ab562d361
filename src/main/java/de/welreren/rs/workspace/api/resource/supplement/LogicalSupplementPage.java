package de.welreren.rs.workspace.api.resource.supplement;

import de.welreren.rs.core.api.RSCallable;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLayoutArea;
import de.welreren.rs.workspace.api.RSPageOrientation;
import de.welreren.rs.workspace.api.RSShapeZIndexComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serializable page description holding name, orientation, layout areas, background resource and a
 * finishing string. The finishing converter is transient, so it is not part of the serialized
 * state.
 */
public class LogicalSupplementPage implements Serializable {
  /**
   * serial version uid
   */
  private static final long serialVersionUID = 1L;

  private String name;
  private RSPageOrientation orientation;
  private List<RSLayoutArea> layoutAreas;
  private String backGroundResource;
  private String finishing;

  /**
   * The default converter maps every finishing, null included, to -1. Because the field is
   * transient, deserialization leaves it null, so set a converter again before calling
   * getConvertedFinishing on a deserialized page.
   */
  private transient RSCallable<String, Integer> finishingConverter = new RSCallable<String, Integer>() {
    @Override
    public Integer call(String aA) throws RSException {
      return -1;
    }
  };

  /**
   * get the background resource
   * 
   * @return background resource
   */
  public String getBackGroundResource() {
    return backGroundResource;
  }

  /**
   * set the background resource
   * 
   * @param aBackGroundResource resource background
   */
  public void setBackGroundResource(String aBackGroundResource) {
    backGroundResource = aBackGroundResource;
  }

  /**
   * get the name
   * 
   * @return the name 
   */
  public String getName() {
    return name;
  }

  /**
   * set the name
   * 
   * @param aName to be set
   */
  public void setName(String aName) {
    name = aName;
  }

  /**
   * set the name
   * 
   * @param aName to be set
   * 
   * @return this
   */
  public LogicalSupplementPage name(String aName) {
    setName(aName);
    return this;
  }

  /**
   * get the orientation
   * 
   * @return the orientation
   */
  public RSPageOrientation getOrientation() {
    return orientation;
  }

  /**
   * set the orientation
   * 
   * @param aOrientation to be set
   */
  public void setOrientation(RSPageOrientation aOrientation) {
    orientation = aOrientation;
  }

  /**
   * set the orientation
   * 
   * @param aOrientation to be set
   * 
   * @return this
   */
  public LogicalSupplementPage orientation(RSPageOrientation aOrientation) {
    setOrientation(aOrientation);
    return this;
  }

  /**
   * get the sorted layout areas
   * 
   * @return the sorted layout areas
   */
  public List<RSLayoutArea> getLayoutAreasSortedByZIndex() {
    // Sorts a copy, so the stored list keeps its insertion order. Collections.sort is stable, so
    // areas with equal z-index keep their relative order.
    List<RSLayoutArea> areas = new ArrayList<RSLayoutArea>(getLayoutAreas());
    Collections.sort(areas, new RSShapeZIndexComparator());

    return areas;
  }

  /**
   * get the layout areas
   * 
   * @return the layout areas
   */
  public List<RSLayoutArea> getLayoutAreas() {
    // Lazily created, so this never returns null. A null passed to setLayoutAreas becomes an empty
    // list on the next read.
    if (layoutAreas == null) {
      layoutAreas = new ArrayList<RSLayoutArea>();
    }
    return layoutAreas;
  }

  /**
   * set the layout areas
   * 
   * @param aLayoutAreas to be set
   */
  public void setLayoutAreas(List<RSLayoutArea> aLayoutAreas) {
    // Stored by reference; later changes the caller makes to the list show up here.
    layoutAreas = aLayoutAreas;
  }

  /**
   * add a layout area
   * 
   * @param aLayoutArea to be added
   * 
   * @return this
   */
  public LogicalSupplementPage addLayoutArea(RSLayoutArea aLayoutArea) {
    // Appends without checking for null or duplicate areas.
    getLayoutAreas().add(aLayoutArea);
    return this;
  }

  /**
   * set the finishing string
   * 
   * @param aFinishing to be set
   */
  public void setFinishing(String aFinishing) {
    finishing = aFinishing;
  }

  /**
   * get the finishing string
   * 
   * @return the finishing string
   */
  public String getFinishing() {
    return finishing;
  }

  /**
   * set the finishing converter
   * 
   * @param aFinishingConverter with the converter
   */
  public void setFinishingConverter(RSCallable<String, Integer> aFinishingConverter) {
    finishingConverter = aFinishingConverter;
  }

  /**
   * get converted finishing
   * 
   * @return the converted finishing
   * 
   * @throws RSException if conversion fails
   */
  public int getConvertedFinishing() throws RSException {
    // The Integer result is unboxed, so a converter that returns null makes this throw
    // NullPointerException.
    return finishingConverter.call(finishing);
  }
}
