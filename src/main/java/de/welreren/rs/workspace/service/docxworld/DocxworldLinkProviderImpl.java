package de.welreren.rs.workspace.service.docxworld;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSDocxworldLink;
import de.welreren.rs.workspace.api.docxworld.DocxworldLinkProvider;
import de.welreren.rs.workspace.api.docxworld.DocxworldLinkService;

/**
 * the docxworld link provider<br/>
 * This implementation delegates the functionality to the docxworld link service.
 * <br/>
 *
 */
public class DocxworldLinkProviderImpl implements DocxworldLinkProvider {

  // the target service
  private DocxworldLinkService target;

  /**
   * {@inheritDoc}<br/>
   * delegates the request to the target service.
   * <br/>
   * 
   * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkProvider#getByContract(java.lang.String)
   */
  @Override
  public RSDocxworldLink getByContract(String aContract) throws RSException {
    // The request is delegated unchanged, and exceptions from the target pass straight through.
    // setTarget must be called first; otherwise target is null and this throws
    // NullPointerException.
    return target.getByContract(aContract);
  }
  
  
  /**
   * setter for the target service<br/>
   * <br/>
   * @param aTarget the target to be set
   */
  public void setTarget(DocxworldLinkService aTarget) {
    target = aTarget;
  }

}
