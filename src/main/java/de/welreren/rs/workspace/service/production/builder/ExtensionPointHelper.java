/*
 * Gives every physical supplement, logical supplement and whitespace extension in a schema
 * revision's content a default target named after its kind when it has none. Extensions are
 * changed in place, and a warning is logged for each target added.
 */
package de.welreren.rs.workspace.service.production.builder;

import de.welreren.rs.workspace.api.RSExtension;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.extension.LogicalSupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.PhysicalSupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.WhitespaceExtensionContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExtensionPointHelper {
	private static Log log = LogFactory.getLog(ExtensionPointHelper.class);

	/**
	 * Content that is null leaves the revision untouched. An extension that already has targets is
	 * never changed, so calling this twice adds nothing the second time.
	 */
	public static void bindExtensionToDefaultTargets(RSRevision<RSSchemaContent> aSchemaRevision) {
		if (aSchemaRevision.getContent() != null) {
			// For example, a physical supplement extension with zero targets ends up with exactly
			// one target, PHYSICAL_SUPPLEMENT.
			for (RSExtension<PhysicalSupplementExtensionContent> ext : aSchemaRevision.getContent().getPhysicalSupplementExtensions()) {
				if (ext.getTargets().size() == 0) {
					ext.addTarget("PHYSICAL_SUPPLEMENT");
					log.warn("added target[PHYSICAL_SUPPLEMENT] to extension[" + ext.getName() + "]");
				}
			}
			for (RSExtension<LogicalSupplementExtensionContent> ext : aSchemaRevision.getContent().getLogicalSupplementExtensions()) {
				if (ext.getTargets().size() == 0) {
					ext.addTarget("LOGICAL_SUPPLEMENT");
					log.warn("added target[LOGICAL_SUPPLEMENT] to extension[" + ext.getName() + "]");
				}
			}
			for (RSExtension<WhitespaceExtensionContent> ext : aSchemaRevision.getContent().getWhitespaceExtensions()) {
				if (ext.getTargets().size() == 0) {
					ext.addTarget("WHITESPACE");
					log.warn("added target[WHITESPACE] to extension[" + ext.getName() + "]");
				}
			}
		}
	}
}
