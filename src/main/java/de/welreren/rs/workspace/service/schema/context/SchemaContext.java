package de.welreren.rs.workspace.service.schema.context;

import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.validation.RSValidationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * the schema context can transport all required informations around all schema validators.
 */
public class SchemaContext extends RSValidationContext {
  /******************************************************************************************************************
   * Constants
   ******************************************************************************************************************/
  /**<code>serialVersionUID</code> the serial version UID */
  private static final long serialVersionUID = 1L;
    
  /******************************************************************************************************************
   * Attributes
   ******************************************************************************************************************/
  /** the schema */
  private RSSchema schema;
  /** the singular schema-revision */
  private RSRevision<RSSchemaContent> schemaRevision;
  /** the library-revisions */
  private List<RSRevision<RSLibraryContent>> libraryRevisions;
  /** the singular txform-revision */
  private RSRevision<RSTXFormContent> txformRevision;
  
  /******************************************************************************************************************
   * Getters / Setters
   ******************************************************************************************************************/
  /**
   * @return the schema
   */
  public RSSchema getSchema() {
    return schema;
  }

  /**
   * @param aSchema the schema to set
   */
  public void setSchema(RSSchema aSchema) {
    this.schema = aSchema;
  }

  /**
   * @return the schemaRevision
   */
  public RSRevision<RSSchemaContent> getSchemaRevision() {
    // May be null. All schema validators then skip their checks.
    return schemaRevision;
  }

  /**
   * @param aSchemaRevision the schemaRevision to set
   */
  public void setSchemaRevision(RSRevision<RSSchemaContent> aSchemaRevision) {
    this.schemaRevision = aSchemaRevision;
  }

  /**
   * @return the libraryRevisions
   */
  public List<RSRevision<RSLibraryContent>> getLibraryRevisions() {
    // Created lazily so callers always get a list, never null, even after
    // setLibraryRevisions(null).
    if (libraryRevisions == null) {
      libraryRevisions = new ArrayList<RSRevision<RSLibraryContent>>();
    }
    return libraryRevisions;
  }

  /**
   * add a library-revision.
   * @param aLibraryRevision the library-revision.
   * @return this object for chaining.
   */
  public SchemaContext addLibraryRevision(RSRevision<RSLibraryContent> aLibraryRevision) {
    // Adds to the list currently held. After setLibraryRevisions, the caller's own list is the one
    // changed.
    getLibraryRevisions().add(aLibraryRevision);
    return this;
  }
  
  /**
   * @param aLibraryRevisions the libraryRevisions to set
   */
  public void setLibraryRevisions(List<RSRevision<RSLibraryContent>> aLibraryRevisions) {
    // Stores the reference as given, without a copy. Null is allowed and is replaced by a new
    // empty list on the next get.
    this.libraryRevisions = aLibraryRevisions;
  }

  /**
   * @return the txformRevision
   */
  public RSRevision<RSTXFormContent> getTxformRevision() {
    // May be null. The resource validator then skips the rich-text check.
    return txformRevision;
  }

  /**
   * @param aTxformRevision the txformRevision to set
   */
  public void setTxformRevision(RSRevision<RSTXFormContent> aTxformRevision) {
    this.txformRevision = aTxformRevision;
  }

}
