/*
 * Checks a list of test-data names and reports each problem as a message on the validation
 * context. The reported codes start with "rs.validation.testdata.". The two-argument call runs the
 * strict check, where every problem is an error.
 */
package de.welreren.rs.workspace.service.validation;

import de.welreren.rs.workspace.api.RSTestData;
import de.welreren.rs.workspace.api.validation.RSValidationContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class TestDataValidationContributor extends AbstractValidationContributor {

	/**
	 * Same rule as resource names: letters, digits, underscores, hyphens, case ignored.
	 */
	public static final Pattern NAME_PATTERN = Pattern.compile("[A-Z0-9_\\-]+", Pattern.CASE_INSENSITIVE);

	public void validateTestDataNames(RSValidationContext aContext, List<? extends RSTestData> aTestDatas) {
		// The name pattern is strict by default.
		validateTestDataNames(aContext, aTestDatas, true);
	}
	
	public void validateTestDataNames(RSValidationContext aContext, List<? extends RSTestData> aTestDatas, boolean aStrictName) {
		Set<String> names = new HashSet<>();
		for (RSTestData next : aTestDatas) {
			// A null or empty name is reported but not skipped. Null then goes into the set, so a
			// second null also counts as a duplicate.
			if (next.getName() == null || next.getName().length() == 0) {
				addErrorMessage(aContext, "empty-name", "empty testdata name");
			}
			if (names.contains(next.getName())) {
				addErrorMessage(aContext, "double-name", "double testdata name[{{name}}]").add("name", next.getName());
			}
			else {
				names.add(next.getName());
			}
			// The null guard is needed because matching null would throw. An empty name fails the
			// pattern, so it is reported twice.
			if (next.getName() != null && !NAME_PATTERN.matcher(next.getName()).matches()){
				// Non-strict mode only turns a pattern violation into a warning. Empty and
				// duplicate names stay errors.
				if (aStrictName){
					addErrorMessage(aContext, "illegal-name", "illegal testdata name[{{name}}] -> use pattern "+NAME_PATTERN).add("name", next.getName());
				}
				else{
					addWarningMessage(aContext, "illegal-name", "illegal testdata name[{{name}}] -> use pattern "+NAME_PATTERN).add("name", next.getName());
				}
			}
		}
	}
	
	@Override
	protected String getMessageCodePrefix() {
		return "rs.validation.testdata.";
	}
}
