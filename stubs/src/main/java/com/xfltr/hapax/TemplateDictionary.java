/*
 * Stand-in for the hapax template library, which no registry serves: the dictionary of values that
 * a template's {{NAME}} markers are replaced with.
 */
package com.xfltr.hapax;

import java.util.HashMap;
import java.util.Map;

public class TemplateDictionary {
    private final Map<String, String> values = new HashMap<String, String>();

    public static TemplateDictionary create() {
        return new TemplateDictionary();
    }

    public void put(String aName, String aValue) {
        values.put(aName, aValue);
    }

    public String get(String aName) {
        return values.get(aName);
    }
}
