/*
 * Combines the resources of a list of library revisions and a schema revision into one set keyed
 * by name, and checks the libraries' requirements against it. The constructor merges at once:
 * first the libraries in list order, then the schema. Each later resource replaces an earlier one
 * of the same name, and the replaced path is recorded as an override. Required names matching
 * TXFormDSVariable.DS_NAME_PATTERN are checked against the txform revision's variables, all other
 * required names against the merged resources. getMergedResources runs both checks and throws
 * before returning anything, while getMergedResource and the two public getters report without
 * checking.
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSRequiredResource;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormDSVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceMerger extends RSAbstractService {
	
	private final RSRevision<RSSchemaContent> schemaRevision;
	private final RSRevision<RSTXFormContent> txformRevision;
	private final List<RSRevision<RSLibraryContent>> libraryRevisions;
	
	private Map<String, RSRequiredResource> requiredResourcesMap;
	private Map<String, RSResource<? extends RSResourceContent>> resourcesMap;
	/**
	 * Requirements keyed by name; when a later library requires the same name, its requirement
	 * replaces the earlier one, so only the last requiring revision is kept as parent.
	 */
	private Map<String, RSRequiredResource> requiredDSVariablesMap;
	/**
	 * Path of each replaced resource mapped to the path of the resource that replaced it.
	 */
	private Map<String, String> overridesMap;
	
	public ResourceMerger(RSRevision<RSSchemaContent> aSchemaRevision, RSRevision<RSTXFormContent> aTxformRevision, List<RSRevision<RSLibraryContent>> aLibraryRevisions) {
		schemaRevision = aSchemaRevision;
		txformRevision = aTxformRevision;
		libraryRevisions = aLibraryRevisions;
		
		// Merging in the constructor means every getter sees the finished maps; a null schema
		// revision or library list makes construction itself throw.
		doMergeResources();
	}
	
	private void doMergeResources() {
		if (schemaRevision == null || libraryRevisions == null) {
			throw new RuntimeException("illegal null-schema-revision or null-library-revisions");
		}
		
		requiredResourcesMap = new HashMap<String, RSRequiredResource>();
		resourcesMap = new HashMap<String, RSResource<? extends RSResourceContent>>();
		overridesMap = new HashMap<String, String>();
		requiredDSVariablesMap = new HashMap<String, RSRequiredResource>();
		
		RSResource<? extends RSResourceContent> overriddenResource;
		
		// Example: libraries L1 and L2 both define "a", and so does the schema. resourcesMap ends
		// with the schema's "a", while overridesMap holds L1's path to L2's path and L2's path to
		// the schema's path.
		for (RSRevision<RSLibraryContent> next : libraryRevisions) {
			// Library revisions without content are skipped without error and contribute nothing.
			if (next.getContent() != null) {
				List<RSRequiredResource> requiredResources = next.getContent().getRequiredResources();
				List<RSResource<? extends RSResourceContent>> resources = next.getContent().getResources();
				
				for (RSRequiredResource required : requiredResources) {
					// setParent changes the object taken from the revision content, so each
					// requirement and resource is updated in place to point at the revision it was
					// merged from.
					required.setParent(next);
					if (TXFormDSVariable.DS_NAME_PATTERN.matcher(required.getName()).matches())
						requiredDSVariablesMap.put(required.getName(), required);
					else
						requiredResourcesMap.put(required.getName(), required);
				}
				
				for (RSResource<? extends RSResourceContent> resource : resources) {
					resource.setParent(next);
					
					overriddenResource = resourcesMap.put(resource.getName(), resource);
					if (overriddenResource != null) {
						overridesMap.put(overriddenResource.getPath(), resource.getPath());
					}
				}
			}
		}
		
		// schema resources are merged last, so they replace library resources of the same name
		if (schemaRevision.getContent() != null) {
			for (RSResource<? extends RSResourceContent> resource : schemaRevision.getContent().getResources()) {
				resource.setParent(schemaRevision);
				
				overriddenResource = resourcesMap.put(resource.getName(), resource);
				if (overriddenResource != null) {
					overridesMap.put(overriddenResource.getPath(), resource.getPath());
				}
			}
		}
	}

	private void checkUnmatchedRequiredResources() throws Exception {
		List<RSRequiredResource> unmatchedRequiredResources = getUnmatchedRequiredResources();
		if (unmatchedRequiredResources != null && unmatchedRequiredResources.size() > 0) {
			StringBuffer message = new StringBuffer("unmatched required resources found : ");
			for (RSRequiredResource next : unmatchedRequiredResources) {
				message.append(next.getPath()+", ");
			}
			// Strips the trailing ", " left by the loop; the list is non-empty here, so at least
			// two characters are there to remove.
			message.delete(message.length()-2, message.length());
			throw new Exception(message.toString());
		}
	}
	
	private void checkUnallowedOverrides() throws Exception {
		Map<String, String> overriddenResources = getOverriddenResources();
		// Overrides count as an error only when the schema has content that forbids them; a schema
		// without content lets every override pass.
		if (schemaRevision.getContent() != null && !schemaRevision.getContent().isResourceOverrideAllowed() &&
				overriddenResources != null && overriddenResources.size() > 0) {
			StringBuffer message = new StringBuffer("unallowed overridden resources found : ");
			for (String next : overriddenResources.keySet()) {
				message.append(next + " overridden by " + overriddenResources.get(next) + ", ");
			}
			message.delete(message.length()-2, message.length());
			throw new Exception(message.toString());
		}
	}
	
	public List<RSResource<? extends RSResourceContent>> getMergedResources() throws Exception {
		checkUnmatchedRequiredResources();
		checkUnallowedOverrides();
		// Returns a new list, so callers cannot change the merged map; the order follows the
		// HashMap and is unspecified.
		return new ArrayList<RSResource<? extends RSResourceContent>>(resourcesMap.values()); 
	}
	
	public RSResource<? extends RSResourceContent> getMergedResource(String aName) throws Exception {
		return resourcesMap.get(aName);
	}
	
	public List<RSRequiredResource> getUnmatchedRequiredResources() {
		List<RSRequiredResource> result = new ArrayList<RSRequiredResource>();
		for (String next : requiredResourcesMap.keySet()) {
			if (resourcesMap.get(next) == null)
				result.add(requiredResourcesMap.get(next));
		}
		
		for (String next : requiredDSVariablesMap.keySet()) {
			// With no txform revision or no txform content, every DS-variable requirement is
			// reported as unmatched.
			if (txformRevision == null || txformRevision.getContent() == null ||
					txformRevision.getContent().getVariable(next) == null)
				result.add(requiredDSVariablesMap.get(next));
		}
		
		return result;
	}

	public Map<String, String> getOverriddenResources() {
		// Returned as a copy so callers cannot alter the recorded overrides.
		return new HashMap<String, String>(overridesMap);
	}
}
