package de.welreren.rs.workspace.service.link;

import de.welreren.rs.workspace.api.RSProductionBundleLink;

import java.util.List;

/**
 * Database access for production-bundle-link.
 */
public interface ProductionBundleLinkDAO
{
  // ------------------------------------------------------------------------
  /**
   * Getting an exclusive pessimistic lock.
   * 
   * @throws Exception
   */
  public void getExclusiveLock() throws Exception;

  // ------------------------------------------------------------------------
  /**
   * Store new instance.
   * 
   * @param aLink instance to be stored.
   * 
   * @throws Exception
   */
  public void insert(RSProductionBundleLink aLink) throws Exception;

  // ------------------------------------------------------------------------
  /**
   * Get RSProductionBundleLink by its id.
   * 
   * @param aID the inputId
   * 
   * @return productionBundleLink found in persistence; null if not exists
   * 
   * @throws Exception
   */
  public RSProductionBundleLink selectByID(String aID) throws Exception;
  
  // ------------------------------------------------------------------------
  /**
   * Get RSProductionBundleLink by its name.
   */
  public RSProductionBundleLink selectByName(String aName) throws Exception;

  // ------------------------------------------------------------------------
  /**
   * Get links of given schema. Returns the list of associated links.
   * 
   * @param aSchema the id of the instance to search for.
   * 
   * @return List&lt;String&gt; the result.
   * 
   * @throws Exception
   */
  public List<String> selectBySchema(String aSchema) throws Exception;

  // ------------------------------------------------------------------------
  /**
   * Get links of given bundle. Returns the list of associated links.
   * 
   * @param aBundle the id of the instance to search for.
   * 
   * @return List&lt;String&gt; the result.
   * 
   * @throws Exception
   */
  public List<String> selectByBundle(String aBundle) throws Exception;

  // ------------------------------------------------------------------------
  /**
   * Get all production-bundle-links.
   * 
   * @return the list of production-bundle-links
   * 
   * @throws Exception
   */
  public List<String> selectAll() throws Exception;

  // ------------------------------------------------------------------------
  /**
   * Update production-bundle-link.
   * 
   * @param aLink the production-bundle-link to update
   * 
   * @throws Exception
   */
  public void update(RSProductionBundleLink aLink) throws Exception;

  // ------------------------------------------------------------------------
  /**
   * Delete production-bundle-link.
   * 
   * @param aID the id of the production-bundle-link to delete
   * 
   * @throws Exception
   */
  public void delete(String aID) throws Exception;

}
