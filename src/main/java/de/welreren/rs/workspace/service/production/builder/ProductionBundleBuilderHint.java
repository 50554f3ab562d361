/*
 * Tells ProductionBundleBuilder which test data it may skip. productionHint requires every test
 * data entry, and previewHint lets a build skip all test data except the single named one.
 */
package de.welreren.rs.workspace.service.production.builder;

import java.util.HashSet;
import java.util.Set;

public class ProductionBundleBuilderHint {
	public boolean allowErrorsInTestData = false;

	public Set<String> requiredTestDatas =
			new HashSet<>();

	/**
	 * The private constructor means hints can only be created through the two factory methods.
	 */
	private ProductionBundleBuilderHint() {
		// only noop
	}

	public static ProductionBundleBuilderHint productionHint() {
		return new ProductionBundleBuilderHint();
	}

	public static ProductionBundleBuilderHint previewHint(String aTestData) {
		ProductionBundleBuilderHint result = new ProductionBundleBuilderHint();
		result.allowErrorsInTestData = true;
		result.requiredTestDatas.add(aTestData);
		return result;
	}

}
