package de.welreren.rs.workspace.service.production.builder.rw;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Element: RWForm - Form extended for data representation (avoid using the content/content format)
 */
public class RWForm implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Serializable form holder written by RWFormConverter. Only pages is never null through its
   * getter; the other references may be null.
   */
  private String id;
  private RWTXForm txform;
  private RWSchema schema;
  private List<RWPage> pages;
  private RWSupplements supplements;
  private RWWhitespaces whitespaces;
  
  /**
   * @return the id
   */
  public String getID() {
    return this.id;
  }

  /**
   * @param aID a.i.
   */
  public void setID(String aID) {
    this.id = aID;
  }

  /**
   * @return the txform
   */
  public RWTXForm getTxform() {
    return this.txform;
  }

  /**
   * @param aTxform a.i.
   */
  public void setTxform(RWTXForm aTxform) {
    this.txform = aTxform;
  }

  /**
   * @return the schema
   */
  public RWSchema getSchema() {
    return this.schema;
  }

  /**
   * @param aSchema a.i.
   */
  public void setSchema(RWSchema aSchema) {
    this.schema = aSchema;
  }

  /**
   * @return the pages
   */
  public List<RWPage> getPages() {
    // Created on first access, so callers can add pages directly. After setPages(null) the next
    // call returns a new empty list.
    if (this.pages == null) {
      this.pages = new ArrayList<RWPage>();
    }
    return this.pages;
  }

  /**
   * @param aPages a.i.
   */
  public void setPages(List<RWPage> aPages) {
    this.pages = aPages;
  }

  /**
   * @return the supplements
   */
  public RWSupplements getSupplements() {
    return this.supplements;
  }

  /**
   * @param aSupplements a.i.
   */
  public void setSupplements(RWSupplements aSupplements) {
    this.supplements = aSupplements;
  }

  /**
   * @return the whitespaces
   */
  public RWWhitespaces getWhitespaces() {
    return this.whitespaces;
  }

  /**
   * @param aWhitespaces a.i.
   */
  public void setWhitespaces(RWWhitespaces aWhitespaces) {
    this.whitespaces = aWhitespaces;
  }
}
