package de.welreren.rs.workspace.service.production.builder.rw;

import java.io.Serializable;

/**
 * Element: RWLayoutArea (extended for possible resource/extension for simple static content)
 */
public class RWLayoutArea implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Name and geometry are kept as strings and written unchanged by RWLayoutAreaConverter as name,
   * x, y, w and h. The content is optional.
   */
  private String name;
  private String x;
  private String y;
  private String width;
  private String height;
  /**
   * A resource element is written only if this is set and both of its names are non-null.
   */
  private RWLayoutAreaContent content;
  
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
   * @return the x
   */
  public String getX() {
    return this.x;
  }

  /**
   * @param aX a.i.
   */
  public void setX(String aX) {
    this.x = aX;
  }

  /**
   * @return the y
   */
  public String getY() {
    return this.y;
  }

  /**
   * @param aY a.i.
   */
  public void setY(String aY) {
    this.y = aY;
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
   * @return the content
   */
  public RWLayoutAreaContent getContent() {
    return this.content;
  }

  /**
   * @param aContent a.i.
   */
  public void setContent(RWLayoutAreaContent aContent) {
    this.content = aContent;
  }

}
