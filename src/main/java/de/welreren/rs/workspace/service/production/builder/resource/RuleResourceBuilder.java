/*
 * Builds rule resources through the inherited XML build. Once, at class initialization, it sets up
 * the shared XSTREAM for rule content: converters for condition columns, result columns and lines,
 * and aliases that map both column classes and RuleCell's columnName field to column.
 */
package de.welreren.rs.workspace.service.production.builder.resource;

import de.welreren.rs.workspace.api.resource.RuleResourceContent;
import de.welreren.rs.workspace.api.resource.rule.RuleCell;
import de.welreren.rs.workspace.api.resource.rule.RuleConditionColumn;
import de.welreren.rs.workspace.api.resource.rule.RuleResultColumn;

/**
 * Builder-Prozess für eine Business-Rule-Ressource.
 * 
 */
public class RuleResourceBuilder extends XMLResourceBuilder<RuleResourceContent> {

	static {
		XSTREAM.registerConverter(new RuleConditionColumnConverter());
		XSTREAM.registerConverter(new RuleResultColumnConverter());
		XSTREAM.registerConverter(new RuleLineConverter());
		XSTREAM.aliasField("column", RuleCell.class, "columnName");
		XSTREAM.alias("column", RuleConditionColumn.class);
		XSTREAM.alias("column", RuleResultColumn.class);
	}

}
