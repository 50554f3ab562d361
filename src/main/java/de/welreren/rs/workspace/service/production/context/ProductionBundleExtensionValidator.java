/*
 * Validates a production bundle's schema extensions in two steps: first the extension names, then
 * the bindings from every form extension point to those extensions. The checks themselves are done
 * by an injected ExtensionValidationContributor, which must be set through the setter before
 * validate runs. Contexts of another type are skipped silently, as are bundles whose schema or
 * txform revision or content is null.
 */
package de.welreren.rs.workspace.service.production.context;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSExtensionPoint;
import de.welreren.rs.workspace.api.RSTXFormPage;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.validation.RSValidationContext;
import de.welreren.rs.workspace.api.validation.RSValidationException;
import de.welreren.rs.workspace.api.validation.RSValidator;
import de.welreren.rs.workspace.service.validation.ExtensionValidationContributor;

import java.util.ArrayList;
import java.util.List;

public class ProductionBundleExtensionValidator extends RSAbstractService implements RSValidator {
	
	private ExtensionValidationContributor extensionValidationContributor;

	@Override
	public void validate(RSValidationContext aContext) throws RSValidationException {
		// Other context types are ignored rather than rejected, so this validator can run in a
		// chain that also sees other kinds of contexts.
		if (!(aContext instanceof ProductionBundleContext)) return;
		ProductionBundleContext ctx = (ProductionBundleContext)aContext;
		// Both revisions and their contents must be present, because the helper methods below cast
		// and dereference them without checking again.
		if (ctx.getSchemaRevision() == null || ctx.getSchemaRevision().getContent() == null) return;
		if (ctx.getTxformRevision() == null || ctx.getTxformRevision().getContent() == null) return;
		validateExtensionNames(ctx);
		validateExtensionBindings(ctx);
	}

	/** Validate the names of the schema extensions.
	 * @param aContext the bundle validation context
	 */
	private void validateExtensionNames(ProductionBundleContext aContext) {
		// The raw List cast passes the schema extensions as the element type the contributor
		// expects; validateExtensionBindings passes the same list.
		extensionValidationContributor.validateExtensionNames(aContext, (List)((RSSchemaContent)aContext.getSchemaRevision().getContent()).getExtensions());
	}

	/** Validates bindings from the extension points of the form (global ones and those of every page)
	 * to the schema extensions.
	 * @param aContext the bundle validation context
	 */
	private void validateExtensionBindings(ProductionBundleContext aContext) {
		// Global extension points come first, then the points of each page in page order, so the
		// contributor checks all bindings in one call.
		List<RSExtensionPoint<?>> points = new ArrayList<RSExtensionPoint<?>>();
		points.addAll(((RSTXFormContent)aContext.getTxformRevision().getContent()).getExtensionPoints());
		for (RSTXFormPage next : ((RSTXFormContent)aContext.getTxformRevision().getContent()).getTxformPages()) {
			points.addAll(next.getExtensionPoints());
		}
		extensionValidationContributor.validateExtensionBindings(aContext, points, (List)((RSSchemaContent)aContext.getSchemaRevision().getContent()).getExtensions());
	}

	public void setExtensionValidationContributor(
			ExtensionValidationContributor aExtensionValidationContributor) {
		extensionValidationContributor = aExtensionValidationContributor;
	}

}
