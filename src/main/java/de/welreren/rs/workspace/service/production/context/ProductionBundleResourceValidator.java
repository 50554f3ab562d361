package de.welreren.rs.workspace.service.production.context;

import de.welreren.rs.workspace.api.RSRequiredResource;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.validation.RSValidationContext;
import de.welreren.rs.workspace.api.validation.RSValidationException;
import de.welreren.rs.workspace.api.validation.RSValidator;
import de.welreren.rs.workspace.service.production.ResourceMerger;
import de.welreren.rs.workspace.service.production.ResourceMergerFactory;
import de.welreren.rs.workspace.service.schema.context.SchemaResourceValidator;
import de.welreren.rs.workspace.util.ResourceUtil;

import java.util.List;
import java.util.Map;

/**
 * Resource validator for production bundles. Validates the resources of every library against their
 * required resources, merges the resources of schema, txform and libraries and then
 * <ol>
 * <li>checks for missing required resources</li>
 * <li>checks for overridden resources if overriding is not allowed by the schema</li>
 * <li>validates the resource names</li>
 * <li>validates the resources for simple loops</li>
 * <li>validates rich text and logical supplement resources</li>
 * </ol>
 * Validation stops after the first two checks if they report errors.
 * @see de.welreren.rs.workspace.api.validation.RSValidationContext
 */
public class ProductionBundleResourceValidator extends SchemaResourceValidator implements RSValidator {
	
	private ResourceMergerFactory resourceMergerFactory;
	
	@Override
	public void validate(RSValidationContext aContext) throws RSValidationException {
		if (!(aContext instanceof ProductionBundleContext)) return;
		ProductionBundleContext ctx = (ProductionBundleContext)aContext;
		
		if (ctx.getLibraryRevisions() != null) {
			for (RSRevision<RSLibraryContent> next : ctx.getLibraryRevisions()) {
				resourceValidationContributor.validateResourcesAgainstRequiredResources(ctx, next);

			}
		}
		
		if (ctx.getSchemaRevision() == null || ctx.getSchemaRevision().getContent() == null) return;
		if (ctx.getTxformRevision() == null || ctx.getTxformRevision().getContent() == null) return;
		ResourceMerger resourceMerger = resourceMergerFactory.getResourceMerger(ctx.getSchemaRevision(), ctx.getTxformRevision(), ctx.getLibraryRevisions());
		List<RSRequiredResource> unmatchedRequiredResources = resourceMerger.getUnmatchedRequiredResources();
		Map<String, String> overriddenResources = resourceMerger.getOverriddenResources();
		if (unmatchedRequiredResources.size() > 0) {
			for (RSRequiredResource next : unmatchedRequiredResources) {
				resourceValidationContributor.addErrorMessage(aContext, "missing-required", "required resource[{{name}}] from[{{parent}}] is missing").add("name", next.getName()).add("parent", next.getParent());
			}
			return; // skip further checks if required resources are missing
		}
		if (!((RSSchemaContent)ctx.getSchemaRevision().getContent()).isResourceOverrideAllowed() && overriddenResources != null && overriddenResources.size() > 0) {
			for (String next : overriddenResources.keySet()) {
				resourceValidationContributor.addErrorMessage(aContext, "unallowed-overriding", "resource[{{overridden}}] is illegally overridden by resource[{{overriding}}]").add("overridden", next).add("overriding", overriddenResources.get(next));
			}
			return; // skip further checks if resource override is not allowed but overridden resources exist
		}
		
		// get merged resources for validation
		List<RSResource<? extends RSResourceContent>> mergedResources;
		try {
			mergedResources = resourceMerger.getMergedResources();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		resourceValidationContributor.validateResourceNames(ctx, (List)mergedResources);
		resourceValidationContributor.validateResourcesWithoutSimpleLoops(ctx, (List)mergedResources);
		
		if (ctx.getTxformRevision() != null && ctx.getTxformRevision().getContent() != null) {
			resourceValidationContributor.validateRichTextResources(ctx, ResourceUtil.filterRichTextResources(mergedResources), (RSTXFormContent)ctx.getTxformRevision().getContent());
			resourceValidationContributor.validateLogicalSupplementResources(ctx, ResourceUtil.filterLogicalSupplementResources(mergedResources), (RSSchemaContent)ctx.getSchemaRevision().getContent(), (RSTXFormContent)ctx.getTxformRevision().getContent());
		}
		for (RSResource<? extends RSResourceContent> next : mergedResources) {
			resourceValidationContributor.addInfoMessage(aContext, "origin", "resource[{{name}}] comes from[{{origin}}]").add("origin", next.getParent()).add("name", next.getName());
		}
	}
	
	public void setResourceMergerFactory(ResourceMergerFactory aResourceMergerFactory) {
		resourceMergerFactory = aResourceMergerFactory;
	}

}
