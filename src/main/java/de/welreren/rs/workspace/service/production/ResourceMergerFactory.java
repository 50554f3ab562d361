/*
 * Creates a new ResourceMerger on every call, so the whole merge runs inside this method. A null
 * schema revision or library list therefore surfaces here as a RuntimeException.
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;

import java.util.List;

public class ResourceMergerFactory extends RSAbstractService {
	public ResourceMerger getResourceMerger(RSRevision<RSSchemaContent> aSchemaRevision, RSRevision<RSTXFormContent> aTxformRevision, List<RSRevision<RSLibraryContent>> aLibraryRevisions) {
		return new ResourceMerger(aSchemaRevision, aTxformRevision, aLibraryRevisions);
	}
}
