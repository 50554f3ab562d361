package de.welreren.rs.workspace.service.preview;

import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreviewStatus;

import java.util.List;

/**
 * Persistence for schema-revision previews. All select methods return preview IDs, not objects.
 * Callers load each ID through SchemaRevisionPreviewService, so an ID may no longer resolve by
 * then. The expired-preview collector uses selectByStates with READY and ERROR. The job monitor
 * uses selectByStatus with GENERATING.
 */
public interface SchemaRevisionPreviewDAO
{
    /** 
     * Get an exclusive Lock to the SchemaRevisionPreview Database.
     *  
     * @throws Exception
     */
    public void getExclusiveLock() throws Exception;
    
    /**
     * Inserts the given object.
     * 
     * @param aPreview
     * @throws Exception
     */
    public void insert(RSSchemaRevisionPreview aPreview) throws Exception;
    
    /**
     * Select the object with the given ID.
     * 
     * @param aID
     * @return {@link RSSchemaRevisionPreview}
     * @throws Exception
     */
    public RSSchemaRevisionPreview selectByID(String aID) throws Exception;
    
    /**
     * Select the list of schema-revision-preview IDs for the given schema-revision.
     * 
     * @param aSchemaRevision
     * @return List<String>
     * @throws Exception
     */
    public List<String> selectBySchemaRevision(String aSchemaRevision) throws Exception;
    
    /**
     * Select the list of schema-revision-preview IDs with the given status.
     *  
     * @param aStatus
     * @return List<String>
     * @throws Exception
     */
    public List<String> selectByStatus(RSSchemaRevisionPreviewStatus aStatus) throws Exception;
    
    /**
     * Select the list of schema-revision-preview IDs with one of the given
     * status list.
     *  
     * @param aStates
     * @return List<String>
     * @throws Exception
     */
    public List<String> selectByStates(List<RSSchemaRevisionPreviewStatus> aStates) throws Exception;
    
    /**
     * Update the object.
     * 
     * @param aTemplate
     * @throws Exception
     */
    public void update(RSSchemaRevisionPreview aTemplate) throws Exception;
    
    /**
     * Delete the schema-revision-preview with the given ID.
     * 
     * @param aPreviewID
     * @throws Exception
     */
    public void delete(String aPreviewID) throws Exception;
}
