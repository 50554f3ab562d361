/*
 * Holds the outcome of a build: a result string and the production bundle context. Both fields are
 * final and both are checked for null in the constructor, so neither can ever be null.
 */
package de.welreren.rs.workspace.service.production.builder;

import de.welreren.rs.workspace.service.production.context.ProductionBundleContext;

public class ProductionBundleBuild {
	final public String result;
	final public ProductionBundleContext context;
	
	public ProductionBundleBuild(String aResult, ProductionBundleContext aContext) {
		if (aResult == null) {
			throw new RuntimeException("result can't be null");
		}
		if (aContext == null) {
			throw new RuntimeException("context can't be null");
		}
		this.result = aResult;
		this.context = aContext;
	}
}
