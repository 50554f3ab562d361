/*
 * Carries a library and one of its content revisions into validation as an RSValidationContext
 * subtype; LibraryResourceValidator recognises it by type and reads the revision's resources and
 * required resources from it.
 */
package de.welreren.rs.workspace.service.library.context;

import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.validation.RSValidationContext;

/**
 * Library context (validation related).
 */
public class LibraryContext extends RSValidationContext
{
  // --- member vars ----------------------------------------------------------
  private static final long serialVersionUID = 1L;

  /**
   * Set independently of the revision; nothing here checks that the two belong together.
   */
  private RSLibrary library;

  /**
   * When this is null, or its content is null, LibraryResourceValidator skips all checks and
   * returns without error.
   */
  private RSRevision<RSLibraryContent> libraryRevision;

  // ------------------------------------------------------------------------
  /**
   * Get library
   */
  public RSLibrary getLibrary()
  {
    return library;
  }

  // ------------------------------------------------------------------------
  /**
   * Set library
   */
  public void setLibrary(RSLibrary aLibrary)
  {
    library = aLibrary;
  }

  // ------------------------------------------------------------------------
  /**
   * Get library revision
   */
  public RSRevision<RSLibraryContent> getLibraryRevision()
  {
    return libraryRevision;
  }

  // ------------------------------------------------------------------------
  /**
   * Set library revision
   */
  public void setLibraryRevision(RSRevision<RSLibraryContent> aLibraryRevision)
  {
    libraryRevision = aLibraryRevision;
  }

}
