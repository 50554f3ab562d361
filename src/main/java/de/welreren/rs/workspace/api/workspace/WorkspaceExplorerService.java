package de.welreren.rs.workspace.api.workspace;

import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSEntityNavigationStructure;
import de.welreren.rs.core.api.RSEntityUsageGraph;
import de.welreren.rs.core.api.RSException;

/**
 * API for the workspace explorer
 * @category Workspace
 */
public interface WorkspaceExplorerService {
   /**
    * get the entity references for a specific id
    * @param aID
    * @return the graph of childrens
    * @throws RSException if something went wrong or no entity found for the given id
    */
   RSEntityUsageGraph<? extends RSEntity> getUsageGraphByID(String aID) throws RSException;
   
   /**
    * get the entity navigation structure for a specific root object id
    * @param aID
    * @return the hierarchy of entities
    * @throws RSException if something went wrong or no entity found for the given id
    */
   RSEntityNavigationStructure<? extends RSEntity> getNavigationStructure(String aID) throws RSException;
   
}
