/*
 * Checks workspace resources and records every problem as a coded error or warning on an
 * RSValidationContext through the inherited addErrorMessage and addWarningMessage. Each public
 * method is a separate check over a list of resources or a library revision. None of them returns
 * a result, so every outcome goes into the context. Names are checked for emptiness, duplicates
 * and allowed patterns, and contents for direct self-references. Rich-text XML is checked against
 * the fonts the form allows, and logical-supplement resources for material, layout-area bounds and
 * finishing mapping. The only state is the injected configuration service, which only the
 * logical-supplement check uses.
 */
package de.welreren.rs.workspace.service.validation;

import de.welreren.rs.core.api.config.ConfigurationService;
import de.welreren.rs.workspace.api.RSExtensionPoint;
import de.welreren.rs.workspace.api.RSFont;
import de.welreren.rs.workspace.api.RSLayoutArea;
import de.welreren.rs.workspace.api.RSLogicalMaterial;
import de.welreren.rs.workspace.api.RSRequiredResource;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSTXFormMaterial;
import de.welreren.rs.workspace.api.extensionpoint.LogicalSupplementExtensionPointContent;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.LogicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.RichTextResourceContent;
import de.welreren.rs.workspace.api.resource.RuleResourceContent;
import de.welreren.rs.workspace.api.resource.VariableResourceContent;
import de.welreren.rs.workspace.api.resource.WhitespaceResourceContent;
import de.welreren.rs.workspace.api.resource.rule.RuleConditionColumn;
import de.welreren.rs.workspace.api.resource.rule.RuleLine;
import de.welreren.rs.workspace.api.resource.supplement.LogicalSupplementPage;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormDSVariable;
import de.welreren.rs.workspace.api.validation.RSValidationContext;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.SAXReader;

public class ResourceValidationContributor extends AbstractValidationContributor {

	// service dependencies
	private ConfigurationService configurationService;

	
	/**
	 * Names may contain only letters, digits, underscore and hyphen in either case, with at least
	 * one character, because matches() tests the whole name. "Invoice_Head-2" passes, while "my
	 * name" and "a.b" fail.
	 */
	public static final Pattern RESOURCE_NAME_PATTERN = Pattern.compile("[A-Z0-9_\\-]+", Pattern.CASE_INSENSITIVE);
	
	
  private static final String TEXTFLOW_PATH = "//TextFlow";
  private static final String NAMESPACE = "pre";
  private static final String NAMESPACE_URL = "http://ns.adobe.com/textLayout/2008";
  /**
   * Selects span elements that are direct children of p elements anywhere below the context node,
   * with both names in the namespace bound to the "pre" prefix.
   */
  private static final String SPAN_PATH = "//" + NAMESPACE + ":p/" + NAMESPACE + ":span";

  private static final String FONT_ATTR = "fontFamily";
  private static final String BOLD_ATTR = "fontWeight";
  private static final String ITALIC_ATTR = "fontStyle";

  /**
   * These prefixes start the message codes of the rich-text and logical-supplement checks, giving
   * codes such as "richtext.invalid-xml".
   */
  private static final String RICH_TEXT_PREFIX = "richtext.";
  private static final String LOGICAL_SUPPLEMENT_PREFIX = "logical-supplement.";


  /**
   * A null or empty name gives "empty-name". A null name then skips the remaining checks, while an
   * empty one still runs them and also fails the name pattern. Duplicates are reported once for
   * every occurrence after the first, so names A, A, A give two "double-name" errors. One name can
   * collect several errors.
   */
  public void validateResourceNames(RSValidationContext aContext, List<RSResource<?>> aResources) {
		Set<String> names = new HashSet<>();
		for (RSResource<?> next : aResources) {
			if (next.getName() == null || next.getName().length() == 0) {
				addErrorMessage(aContext, "empty-name", "empty resource name");
				if (next.getName() == null) {
					continue;
				}
			}
			if (names.contains(next.getName())) {
				addErrorMessage(aContext, "double-name", "double resource name[{{name}}]").add("name", next.getName());
			}
			else {
				names.add(next.getName());
			}
			if (!RESOURCE_NAME_PATTERN.matcher(next.getName()).matches()){
				addErrorMessage(aContext, "illegal-name", "illegal resource name[{{name}}] -> use pattern "+RESOURCE_NAME_PATTERN).add("name", next.getName());
			}
			// A name that fits the resource pattern is still rejected when it also matches the
			// ds-variable name pattern.
			if (TXFormDSVariable.DS_NAME_PATTERN.matcher(next.getName()).matches()){
				addErrorMessage(aContext, "illegal-name.ds", "illegal resource name[{{name}}] -> namespace conflicts with ds-variables").add("name", next.getName());
			}

		}
	}
	
	/**
	 * Follows the same flow as validateResourceNames with "required." codes. Here, however, a name
	 * is legal if it matches either the resource pattern or the ds-variable pattern.
	 */
	public void validateRequiredResourceNames(RSValidationContext aContext, List<RSRequiredResource> aRequiredResources) {
		Set<String> names = new HashSet<>();
		for (RSRequiredResource next : aRequiredResources) {
			if (next.getName() == null || next.getName().length() == 0) {
				addErrorMessage(aContext, "required.empty-name", "empty required-resource name");
				if (next.getName() == null) {
					continue;
				}
			}
			if (names.contains(next.getName())) {
				addErrorMessage(aContext, "required.double-name", "double required-resource name[{{name}}]").add("name", next.getName());
			}
			else {
				names.add(next.getName());
			}
			if (!RESOURCE_NAME_PATTERN.matcher(next.getName()).matches() && !TXFormDSVariable.DS_NAME_PATTERN.matcher(next.getName()).matches()){
				addErrorMessage(aContext, "required.illegal-name", "illegal required-resource name[{{name}}] -> use pattern "+RESOURCE_NAME_PATTERN+" or "+TXFormDSVariable.DS_NAME_PATTERN).add("name", next.getName());
			}
		}
	}

	/**
	 * Collects the required-resource names of the revision, then reports each of its own resources
	 * whose name equals one of them. A null revision or null content yields no messages.
	 */
	public void validateResourcesAgainstRequiredResources(RSValidationContext aContext, RSRevision<RSLibraryContent> aLibraryRevision) {
		if (aLibraryRevision == null || aLibraryRevision.getContent() == null){
			return;
		}
		Set<String> names = new HashSet<>();
		for (RSRequiredResource next : aLibraryRevision.getContent().getRequiredResources()) {
			names.add(next.getName());
		}
		for (RSResource<?> next : aLibraryRevision.getContent().getResources()) {
			if (names.contains(next.getName())){
				addErrorMessage(aContext, "required-match", "resource name[{{name}}] matches required resource in library-revision[{{id}}]").add("name", next.getName()).add("id", aLibraryRevision.getID());
			}
		}
	}

	// true if the name is referenced as ${name} or as an argument of a function reference ${func(...)}
	private boolean containsName(String aString, String aName){
		// Builds two whole-string regexes around the quoted name: one for "${NAME}" anywhere, and
		// one for NAME as a complete comma-separated argument inside "${func(...)}". For NAME,
		// "see ${fmt(a, NAME, b)}" becomes "see${fmt(a,NAME,b)}" and matches the second, while
		// "${NAMES}" matches neither.
		String referencePattern = ".*\\$\\{";
		String formulaReferencePattern = ".*\\$\\{[^\\(]*+\\(([^,]++,)*";
		String referencePattern2 = "}.*";
		// Pattern.quote makes regex characters in the name literal, and String.valueOf turns a
		// null name into "null".
		String regExp = referencePattern+Pattern.quote(String.valueOf(aName))+referencePattern2;
		String formulaRefExp = formulaReferencePattern+Pattern.quote(String.valueOf(aName))+"(,[^\\)]++)*\\)}.*";
		// Removing all whitespace lets references written with spaces, such as "${ NAME }", match.
		// Because \n and \r are removed too, the leading and trailing .* can span text that was on
		// several lines.
		String testString = aString.replaceAll("\\s*", "");
		if (testString.matches(regExp) || testString.matches(formulaRefExp)){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Finds only direct self-references: each resource's own content is searched for its own name,
	 * so a cycle through another resource is not reported here. Rich-text and variable values are
	 * searched as text, and rule resources in each condition column value and each line's result
	 * cell. Whitespace and logical-supplement resources are compared by exact resource name.
	 */
	public void validateResourcesWithoutSimpleLoops(RSValidationContext aContext, List<RSResource<?>> aResources) {
		for (RSResource<?> next: aResources){
			if (next.getContent() instanceof RichTextResourceContent){
				RichTextResourceContent content = (RichTextResourceContent) next.getContent();
				if (containsName(content.getValue(), next.getName())){
					addErrorMessage(aContext, "loop", "resource[{{name}}] references itself").add("name", next.getName());
				}
			}
			else if (next.getContent() instanceof VariableResourceContent){
				VariableResourceContent content = (VariableResourceContent) next.getContent();
				if (containsName(content.getValue(), next.getName())){
					addErrorMessage(aContext, "loop", "resource[{{name}}] references itself").add("name", next.getName());
				}
			}
			else if (next.getContent() instanceof RuleResourceContent){
				RuleResourceContent content = (RuleResourceContent) next.getContent();
				for (RuleConditionColumn col: content.getConditionColumns()){
					if (containsName(col.getValue(), next.getName())){
						addErrorMessage(aContext, "loop", "resource[{{name}}] references itself").add("name", next.getName());
						// Stops after the first hit, so the condition columns add at most one
						// error; the line loop below can add a second error for the same resource.
						break;
					}
				}
				for (RuleLine line: content.getLines()){
					// Only the result column's cell of each line is searched.
					if (containsName(line.getCell(content.getResultColumn().getName()).getValue(), next.getName())){
						addErrorMessage(aContext, "loop", "resource[{{name}}] references itself").add("name", next.getName());
						break;
					}
				}
			}
			else if (next.getContent() instanceof WhitespaceResourceContent){
				WhitespaceResourceContent content =  (WhitespaceResourceContent) next.getContent();
				if (next.getName().equals(content.getResource())){
					addErrorMessage(aContext, "loop", "resource[{{name}}] references itself").add("name", next.getName());
				}
			}
      else if (next.getContent() instanceof LogicalSupplementResourceContent){
      	LogicalSupplementResourceContent content = (LogicalSupplementResourceContent) next.getContent();
      	pages:
      	for (LogicalSupplementPage page: content.getPages()){
      		if (next.getName().equals(page.getBackGroundResource())){
						addErrorMessage(aContext, "loop", "resource[{{name}}] references itself").add("name", next.getName());
						// This break leaves the page loop, as does the labelled break below, so a
						// logical-supplement resource gets at most one loop error.
						break;
					}
      		for (RSLayoutArea la: page.getLayoutAreas()){
    				if (next.getName().equals(la.getResource())){
    					addErrorMessage(aContext, "loop", "resource[{{name}}] references itself").add("name", next.getName());
    					break pages;
    				}
      		}
      	}
      }
		}
	}
	
	
  /**
   * For each rich-text value, parses it as XML, finds the TextFlow element, then checks every
   * p/span against the fonts of aTxformContent. Font problems are warnings. Anything that throws
   * along the way gives one invalid-xml error for the resource and ends its span checks.
   */
  public void validateRichTextResources(RSValidationContext aContext, List<RSResource<RichTextResourceContent>> aResources, RSTXFormContent aTxformContent) {
  	for (RSResource<RichTextResourceContent> next : aResources) {
      String value = next.getContent().getValue();
      SAXReader reader = new SAXReader();
      //Check for well formedness
      try {
	      // External general and parameter entities and external DTD loading are turned off before
	      // parsing, so the string is read without fetching outside content.
	      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	      Document document = reader.read(new StringReader(value));
	      document.normalize();
	      Element textFlow = (Element) document.selectSingleNode(TEXTFLOW_PATH);
	      // Declares the "pre" prefix used in SPAN_PATH on TextFlow with the text-layout namespace
	      // URL before the span query runs. A document without a TextFlow element leaves textFlow
	      // null here, and the resulting exception lands in the catch below.
	      textFlow.add(new Namespace(NAMESPACE, NAMESPACE_URL));
	      List<Element> elements = textFlow.selectNodes(SPAN_PATH) == null ? Collections.EMPTY_LIST : textFlow.selectNodes(SPAN_PATH);
	      for (Element span : elements){
	      	// A span without fontFamily is looked up under the empty name. Weight and style count
	      	// only when they equal "bold" or "italic" ignoring case, so fontWeight="Bold" is bold,
	      	// while "normal" or a missing attribute is not.
	      	String fontName = (span.attributeValue(FONT_ATTR) != null) ? span.attributeValue(FONT_ATTR) : "";
	      	boolean bold = ((span.attributeValue(BOLD_ATTR) != null && span.attributeValue(BOLD_ATTR).toLowerCase().equals("bold")));
	      	boolean italic = ((span.attributeValue(ITALIC_ATTR) != null && span.attributeValue(ITALIC_ATTR).toLowerCase().equals("italic")));
	      	
	      	RSFont font = aTxformContent.getFont(fontName);
	      	
	      	if (font == null){
	      		addWarningMessage(aContext, RICH_TEXT_PREFIX+"invalid-fontname", "in resource[{{name}}], the fontname[{{fontname}}] is not allowed").add("name", next.getName()).add("fontname", fontName);
	      	}
	      	else{
	      		// The two flags pick exactly one of four variants: neither uses hasRegular, bold
	      		// only uses hasBold, italic only uses hasItalic, and both use hasBoldItalic.
	      		if (!bold && !italic){
	      			if (!font.hasRegular()){
	      				addWarningMessage(aContext, RICH_TEXT_PREFIX+"no-regular-font-allowed", "in resource[{{name}}], the fontname[{{fontname}}] cannot be used without bold and without italic").add("name", next.getName()).add("fontname", fontName);
	      			}
	      		}
	      		else if (bold && !italic){
	      			if (!font.hasBold()){
	      				addWarningMessage(aContext, RICH_TEXT_PREFIX+"no-bold-font-allowed", "in resource[{{name}}], the fontname[{{fontname}}] cannot be used with bold and without italic").add("name", next.getName()).add("fontname", fontName);
	      			}
	      		}
	      		else if (!bold && italic){
	      			if (!font.hasItalic()){
	      				addWarningMessage(aContext, RICH_TEXT_PREFIX+"no-italic-font-allowed", "in resource[{{name}}], the fontname[{{fontname}}] cannot be used without bold and with italic").add("name", next.getName()).add("fontname", fontName);
	      			}
	      		}
	      		else if (bold && italic){
	      			if (!font.hasBoldItalic()){
	      				addWarningMessage(aContext, RICH_TEXT_PREFIX+"no-bolditalic-font_allowed", "in resource[{{name}}], the fontname[{{fontname}}] cannot be used with both bold and italic").add("name", next.getName()).add("fontname", fontName);
	      			}
	      		}
	      	}
	      }
      } catch (Exception e) {
     		// The whole value is put into the message. This catch covers parse errors and also any
     		// runtime exception from the font checks above.
     		addErrorMessage(aContext, RICH_TEXT_PREFIX+"invalid-xml","in resource[{{name}}], the value is no valid xml[{{value}}]").add("name", next.getName()).add("value", value);
			}
  	}
  }

  
  /**
   * A material that is not a txform material is rejected only when a logical-supplement extension
   * point, reached through this resource's schema extensions, is marked txform-paper-only. The
   * first such point gives one error and ends the check. A txform material must match one of
   * aTxformContent's materials by name.
   */
  private void validateMaterialTXReference(RSValidationContext aContext, RSSchemaContent aSchemaContent, RSTXFormContent aTxformContent, RSResource<LogicalSupplementResourceContent> aResource, RSLogicalMaterial aMaterial){
  	List<RSTXFormMaterial> txformMaterials = aTxformContent.getMaterials();
  	List<RSExtensionPoint<?>> extensionPoints = aTxformContent.getExtensionPointsByExtensions(aSchemaContent.getExtensionsByResource(aResource.getName()));
  	if (!(aMaterial instanceof RSTXFormMaterial)){
    	for (RSExtensionPoint<?> point: extensionPoints){
    		if (point.getContent() instanceof LogicalSupplementExtensionPointContent){
    			LogicalSupplementExtensionPointContent content = (LogicalSupplementExtensionPointContent) point.getContent();
    			if (content.isTransactionFormPaperOnly()){
    				addErrorMessage(aContext, LOGICAL_SUPPLEMENT_PREFIX+"invalid-material.only-txform-material", "in resource[{{name}}], the material is not valid -> only txform-material allowed").add("name", aResource.getName());
    				return;
    			}
    		}
    	}
  	}
  	else{
  		// The loop does not stop at a match; found only records whether any name was equal.
  		boolean found = false;
    	for (RSTXFormMaterial txform: txformMaterials){
    		if (txform.getName().equals(aMaterial.getName())){
    			found = true;
    		}
    	}
    	if (!found){
  			addErrorMessage(aContext, LOGICAL_SUPPLEMENT_PREFIX+"invalid-material.unknown", "in resource[{{name}}], the material is not valid -> not found in txform-materials").add("name", aResource.getName());
    	}
  	}
  }
  
  /**
   * Requires a dimension with width, height and thickness, a weight with a value, and a name, each
   * non-null and non-empty. Any gap yields a single content error and false. The values are not
   * checked as numbers here.
   */
  private boolean validateMaterialContent(RSValidationContext aContext, RSResource<LogicalSupplementResourceContent> aResource, RSLogicalMaterial aMaterial){
  	if (aMaterial.getDimension() == null
  	    || aMaterial.getDimension().getWidth() == null || aMaterial.getDimension().getWidth().isEmpty()
  	    || aMaterial.getDimension().getHeight() == null || aMaterial.getDimension().getHeight().isEmpty()
  	    || aMaterial.getDimension().getThickness() == null || aMaterial.getDimension().getThickness().isEmpty()
  	    || aMaterial.getWeight() == null || aMaterial.getWeight().getValue() == null || aMaterial.getWeight().getValue().isEmpty()
  	    || aMaterial.getName() == null || aMaterial.getName().isEmpty()
    ){
  		addErrorMessage(aContext, LOGICAL_SUPPLEMENT_PREFIX+"invalid-material.content", "in resource[{{name}}], the material is not valid -> content not complete").add("name", aResource.getName());
  		return false;
  	}
  	return true;
  }
  
  /**
   * Returns true only when the layout-area value is present, both strings parse as doubles, and
   * the value does not exceed the material value. For example, "80" against width "100" is true,
   * "100" against "100" is true, and "120.5" against "100" is false. Only the upper bound is
   * checked. aMaterialField must not be null, because Double.parseDouble(null) throws
   * NullPointerException, which is not caught here.
   */
  private boolean validateLayoutAreaField(String aLAField, String aMaterialField){
  	if (aLAField == null || aLAField.isEmpty()){
  		return false;
  	}
  	
  	try{
    	if (Double.parseDouble(aLAField) > Double.parseDouble(aMaterialField)){
    		return false;
    	}
    	return true;
  	}
  	catch(NumberFormatException e){
  		return false;
  	}
  }
  
  /**
   * Warns once per layout area, across all pages, when its location is missing, its x exceeds the
   * material width, or its y exceeds the material height.
   */
  private void validateLayoutAreaContent(RSValidationContext aContext, RSResource<LogicalSupplementResourceContent> aResource, RSLogicalMaterial aMaterial){
  	for (LogicalSupplementPage page: aResource.getContent().getPages()){
  		for (RSLayoutArea la: page.getLayoutAreas()){
  			if (la.getLocation() == null
  			  || !validateLayoutAreaField(la.getLocation().getX(), aMaterial.getDimension().getWidth())
    			|| !validateLayoutAreaField(la.getLocation().getY(), aMaterial.getDimension().getHeight())
    		){
        addWarningMessage(aContext, LOGICAL_SUPPLEMENT_PREFIX+"invalid-layoutarea.content", "in resource[{{name}}], layoutarea[{{la}}] content is not valid -> out of bounds").add("name", aResource.getName()).add("la", la.getName());
  			}
  		}
  	}
  }
  
  /**
   * Without a material a resource gets one error. With one, it gets the txform reference check,
   * then the content check, and only if the content is complete, the layout-area bounds. That
   * order keeps a null width or height away from validateLayoutAreaField. Each page's finishing is
   * then checked whatever the material result, which requires setConfigurationService to have been
   * called.
   */
  public void validateLogicalSupplementResources(final RSValidationContext aContext, final List<RSResource<LogicalSupplementResourceContent>> aResources, RSSchemaContent aSchemaContent, RSTXFormContent aTxformContent) {
  	for (RSResource<LogicalSupplementResourceContent> next : aResources) {
  		RSLogicalMaterial material = next.getContent().getMaterial();
  		if (material == null){
  			addErrorMessage(aContext, LOGICAL_SUPPLEMENT_PREFIX+"empty-material", "no material bound to resource[{{name}}]").add("name", next.getName());
  		}
  		else{
    		validateMaterialTXReference(aContext, aSchemaContent, aTxformContent, next, material);
    		if (validateMaterialContent(aContext, next, material)){
      		validateLayoutAreaContent(aContext, next, material);
    		}
  		}
      for (LogicalSupplementPage nextPage: next.getContent().getPages()){
      	String finishing = nextPage.getFinishing();
      	// The mapped value is cast to Integer. A missing key yields null and an error naming the
      	// option, resource and page.
      	Integer converted = (Integer) configurationService.getFinishingMapping().get(finishing);
      	if (converted == null){
      		addErrorMessage(aContext, LOGICAL_SUPPLEMENT_PREFIX+"page.invalid-finishing-option", "no finishing conversion found for[{{option}}] in logical-supplement-ressource[{{ressource}}] on page[{{page}}]").add("option", finishing).add("ressource", next.getName()).add("page", nextPage.getName());
      	}
      } 
  	}
  }


  
	@Override
	protected String getMessageCodePrefix() {
		return "rs.validation.resource.";
	}

	/**
	 * Must be set before validateLogicalSupplementResources runs; no other method here uses this
	 * service.
	 */
	public void setConfigurationService(ConfigurationService aConfigurationService) {
		this.configurationService = aConfigurationService;
	}


}
