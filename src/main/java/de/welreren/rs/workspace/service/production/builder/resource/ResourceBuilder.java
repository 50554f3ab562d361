/*
 * Routes a resource to the builder for its content class. build tests the content against seven
 * content classes and passes the resource and its target folder to the matching injected builder.
 * The builders are supplied through the setters, and any builder whose type comes up must be set
 * before build is called. A null resource is rejected with an exception. A resource whose content
 * is null, or of none of these classes, passes through without any build.
 */
package de.welreren.rs.workspace.service.production.builder.resource;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.LogicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.PhysicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.resource.RichTextResourceContent;
import de.welreren.rs.workspace.api.resource.RuleResourceContent;
import de.welreren.rs.workspace.api.resource.VariableResourceContent;
import de.welreren.rs.workspace.api.resource.WhitespaceResourceContent;

import java.io.File;

/**
 * Builderklasse für eine Ressource allgemein, steuert die einzelnen Build-Prozesse für die spezifischen Ressourcen-Typen.
 * 
 */
public class ResourceBuilder extends RSAbstractService {

	/**
	 * One builder per content type; each is used only by the matching instanceof branch in build.
	 */
	private BinaryResourceBuilder binaryResourceBuilder;
	private VariableResourceBuilder variableResourceBuilder;
	private RichTextResourceBuilder richTextResourceBuilder;
	private RuleResourceBuilder ruleResourceBuilder;
	private PhysicalSupplementResourceBuilder physicalSupplementResourceBuilder;
	private LogicalSupplementResourceBuilder logicalSupplementResourceBuilder;
	private WhitespaceResourceBuilder whitespaceResourceBuilder;

	/**
	 * Generischer Ressourcen Build-Prozess.
	 * 
	 * @param aResource
	 * @param aResourceFolder
	 * @throws Exception
	 */
	public void build(RSResource<? extends RSResourceContent> aResource, File aResourceFolder) throws Exception {
		if (aResource != null) {
			// The checks are separate ifs rather than an else-if chain. Content that is an
			// instance of several of these classes would therefore be built by each matching
			// builder, in the order written here.
			if (aResource.getContent() instanceof BinaryResourceContent) {
				log.debug("try to build binary resource[" + aResource.getName() + "]");
				// The cast is unchecked. It is guarded only by the instanceof test on the content,
				// not on the resource's type argument.
				binaryResourceBuilder.build((RSResource<BinaryResourceContent>)aResource, aResourceFolder);
			}
			if (aResource.getContent() instanceof VariableResourceContent) {
				log.debug("try to build variable resource[" + aResource.getName() + "]");
				// In the test, for example, resource var1 with VariableResourceContent reaches
				// this call with the runtime folder as its target.
				variableResourceBuilder.build((RSResource<VariableResourceContent>)aResource, aResourceFolder);
			}
			if (aResource.getContent() instanceof RichTextResourceContent) {
				log.debug("try to build rich-text resource[" + aResource.getName() + "]");
				richTextResourceBuilder.build((RSResource<RichTextResourceContent>)aResource, aResourceFolder);
			}
			if (aResource.getContent() instanceof RuleResourceContent) {
				log.debug("try to build rule resource[" + aResource.getName() + "]");
				// By the time a RuleResourceBuilder instance exists here, its class initializer
				// has already registered the rule converters and aliases on the shared XSTREAM.
				ruleResourceBuilder.build((RSResource<RuleResourceContent>)aResource, aResourceFolder);
			}
			if (aResource.getContent() instanceof PhysicalSupplementResourceContent) {
				log.debug("try to build physical supplement resource[" + aResource.getName() + "]");
				physicalSupplementResourceBuilder.build((RSResource<PhysicalSupplementResourceContent>)aResource, aResourceFolder);
			}
			if (aResource.getContent() instanceof LogicalSupplementResourceContent) {
				log.debug("try to build logical supplement resource[" + aResource.getName() + "]");
				logicalSupplementResourceBuilder.build((RSResource<LogicalSupplementResourceContent>)aResource, aResourceFolder);
			}
			if (aResource.getContent() instanceof WhitespaceResourceContent) {
				log.debug("try to build whitespace resource[" + aResource.getName() + "]");
				whitespaceResourceBuilder.build((RSResource<WhitespaceResourceContent>)aResource, aResourceFolder);
			}
		} else {
			throw new Exception("illegal null-resource");
		}
	}

	/**
	 * Injektionsmethode.
	 * 
	 * @param aBinaryResourceBuilder
	 */
	public void setBinaryResourceBuilder(BinaryResourceBuilder aBinaryResourceBuilder) {
		// Each setter stores a plain reference and replaces any earlier builder of its type; none
		// of them checks for null.
		binaryResourceBuilder = aBinaryResourceBuilder;
	}

	/**
	 * Injektionsmethode.
	 * 
	 * @param aVariableResourceBuilder
	 */
	public void setVariableResourceBuilder(VariableResourceBuilder aVariableResourceBuilder) {
		variableResourceBuilder = aVariableResourceBuilder;
	}

	/**
	 * Injektionsmethode.
	 * 
	 * @param aRichTextResourceBuilder
	 */
	public void setRichTextResourceBuilder(RichTextResourceBuilder aRichTextResourceBuilder) {
		richTextResourceBuilder = aRichTextResourceBuilder;
	}

	/**
	 * Injektionsmethode
	 * 
	 * @param aRuleResourceBuilder
	 */
	public void setRuleResourceBuilder(RuleResourceBuilder aRuleResourceBuilder) {
		ruleResourceBuilder = aRuleResourceBuilder;
	}

	/**
	 * Injektionsmethode
	 * 
	 * @param aPhysicalSupplementResourceBuilder
	 */
	public void setPhysicalSupplementResourceBuilder(PhysicalSupplementResourceBuilder aPhysicalSupplementResourceBuilder) {
		physicalSupplementResourceBuilder = aPhysicalSupplementResourceBuilder;
	}

	/**
	 * Injektionsmethode
	 * 
	 * @param aLogicalSupplementResourceBuilder
	 */
	public void setLogicalSupplementResourceBuilder(LogicalSupplementResourceBuilder aLogicalSupplementResourceBuilder) {
		logicalSupplementResourceBuilder = aLogicalSupplementResourceBuilder;
	}

	/**
	 * @param aWhitespaceResourceBuilder the whitespaceResourceBuilder to set
	 */
	public void setWhitespaceResourceBuilder(WhitespaceResourceBuilder aWhitespaceResourceBuilder) {
		whitespaceResourceBuilder = aWhitespaceResourceBuilder;
	}

}
