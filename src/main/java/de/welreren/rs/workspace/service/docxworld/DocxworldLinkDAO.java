package de.welreren.rs.workspace.service.docxworld;

import de.welreren.rs.workspace.api.RSDocxworldLink;

import java.util.List;

/**
 * the DOCXWORLD/WORKSPACE-link manager DAO<br/>
 * <br/>
 * 
 */
public interface DocxworldLinkDAO {

  /**
   * lock the ongoing/actual connection for exclusive table access<br/>
   * <br/>
   */
  public void getExclusiveLock() throws Exception;
  
  /**
   * insert an link into table<br/>
   * <br/>
   * @param aLink the link to be inserted
   */
  public void insert(RSDocxworldLink aLink) throws Exception;
  
  /**
   * return a link by id<br/>
   * <br/>
   * @param aId the link id 
   */
  public RSDocxworldLink selectByID(String aId) throws Exception;

  /**
   * return a link by contract<br/>
   * <br/>
   * @param aContract the contract to be resolved
   */
  public RSDocxworldLink selectByContract(String aContract) throws Exception;

  /**
   * return all links by schema<br/>
   * <br/>
   * @param aSchema the schema to be searched
   * @return the list of matching links
   */
  public List<String> selectBySchema(String aSchema) throws Exception;

  /**
   * return all links by contract-bundle-id<br/>
   * <br/>
   * @param aBundle the contract bundle id to be searched
   * @return the list of matching links
   */
  public List<String> selectByBundle(String aBundle) throws Exception;

  /**
   * return all links<br/>
   * <br/>
   * @return a list of all links
   */
  public List<String> selectAll() throws Exception;

  /**
   * update updatable properties<br/>
   * <br/>
   * @param aLink the link object to be modified
   */
  public void update(RSDocxworldLink aLink) throws Exception;
  
  /**
   * delete an link from table<br/>
   * <br/>
   * @param aId the id of the link
   */
  public void delete(String aId) throws Exception;
  
}
