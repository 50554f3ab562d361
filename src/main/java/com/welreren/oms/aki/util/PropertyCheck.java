/*
 * Validates a property map against a map of required keys and a map of optional keys, where each
 * maps a key to a regular expression for its value. The caller's map is changed in place: keys are
 * lower-cased, then checked for missing, unknown and badly formatted entries, and the same map is
 * returned.
 */
package com.welreren.oms.aki.util;

import com.welreren.oms.aki.AKIServiceException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class PropertyCheck {

	public Map<String, String> checkProperties(Map<String, String> aProperties, Map<String, String> aRequiredMap, Map<String, String> aOptionMap) throws Exception {

		// A null map passes only when nothing is required, and a new empty map is returned
		// instead.
		if (aProperties == null) {
			if (aRequiredMap.size() == 0) {
				aProperties = new HashMap<String, String>();
				return aProperties;
			} else
				throw new AKIServiceException("Properties are null and there are required parameters : " + aRequiredMap.keySet());
		}

		if (aProperties.containsKey(null))
			throw new AKIServiceException("Properties contain a key, which is null");



		// property keys are compared in lower case
		HashSet<String> allPropertyKeys = new HashSet<String>();
		allPropertyKeys.addAll(aProperties.keySet());
		// Iterating over a copy lets keys be removed and re-added in the same map; keys differing
		// only in case collapse into one and one value is lost.
		for (String iPropertyKey : allPropertyKeys) {
			String propertyValue = aProperties.get(iPropertyKey);
			aProperties.remove(iPropertyKey);
			aProperties.put(iPropertyKey.toLowerCase(), propertyValue); 
		}

		// Keys of the two maps are not lower-cased, so only lower-case keys there can ever match a
		// property.
		HashSet<String> commonKeys = new HashSet<String>();
		for (String iKey : aRequiredMap.keySet())
			if (aOptionMap.containsKey(iKey))
				commonKeys.add(iKey);

		if (!commonKeys.isEmpty())
			throw new AKIServiceException("RequiredMap and OptionMap have common keys : " + commonKeys);

		// Required keys need not have a value here; a null value is rejected by the loop below.
		if (!aProperties.keySet().containsAll(aRequiredMap.keySet()))
			throw new AKIServiceException("there are not all required Parameters : " + aProperties.keySet() + " , there should be " + aRequiredMap.keySet());


		HashSet<String> allowedParams = new HashSet<String>();
		allowedParams.addAll(aRequiredMap.keySet());
		allowedParams.addAll(aOptionMap.keySet());

		// Example: required {"-t"}, optional {"-v"}, properties {"-t", "-x"} fails with not
		// allowed keys [-x].
		if (!allowedParams.containsAll(aProperties.keySet())) {
			HashSet<String> notAllowedKeys = new HashSet<String>();
			notAllowedKeys.addAll(aProperties.keySet());
			notAllowedKeys.removeAll(allowedParams);
			throw new AKIServiceException("there are not allowed property-Keys : " + notAllowedKeys);
		}

		HashSet<String> allOptionKeysWithoutValue = new HashSet<String>();
		for (String iKey : aProperties.keySet()) {

			String value = aProperties.get(iKey);
			if (value == null) {
				// A null value is accepted only for a flag, meaning an optional key whose pattern
				// is the empty string, e.g. "-V"=null with option "-v"="" passes.
				if (aOptionMap.get(iKey) != null && aOptionMap.get(iKey).equals("")) {
					allOptionKeysWithoutValue.add(iKey);
					continue;
				} else
					throw new AKIServiceException("Property '" + iKey + "' is not a flag and has value null");
			}

			String correct_regexp = aRequiredMap.get(iKey);
			if (correct_regexp == null) {
				correct_regexp = aOptionMap.get(iKey);
			}

			// String.matches tests the whole value, so "12a" fails "\d+"; a key mapped to null in
			// both maps skips the format check.
			if (correct_regexp != null) {
				if (!value.matches(correct_regexp))
					throw new AKIServiceException("Value of Property '" + iKey + "' is not in a correct format : " + value + " should be like "
							+ correct_regexp);
			}
		}
		// Flags that arrived as null are returned with the empty string as their value.
		for (String iOption : allOptionKeysWithoutValue)
			aProperties.put(iOption, "");

		return aProperties;
	}
}
