/*
 * Data access for schema revisions, extending the generic revision DAO with a selectAll that
 * returns strings.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.dao.RevisionDAO;

import java.util.List;

public interface SchemaRevisionDAO extends RevisionDAO<RSSchemaContent> {
	
    public List<String> selectAll() throws Exception;

}
