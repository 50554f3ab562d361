package de.welreren.rs.workspace.service.production.context;

import de.welreren.rs.workspace.api.validation.RSValidator;
import de.welreren.rs.workspace.service.txform.context.TXFormExtensionPointValidator;

/**
 * Extension point validator for production bundles, reusing the txform extension point validation.
 */
public class ProductionBundleExtensionPointValidator extends TXFormExtensionPointValidator implements RSValidator {
}
