/*
 * Builds a form bundle in one directory: an .xcontribution file holding one form entry assembled
 * from the txform, schema and their revisions; an .xresource file listing the merged resources;
 * and a resources folder holding copies of the binary resource data. Callers inject the inputs
 * through the setters and then call build(), which writes the contribution file first and then the
 * resource file. Every entry is serialized by one static XStream that the static block configures
 * with converters and aliases. Both files get the same frame from getWriter and closeWriter: XML
 * header, processing instruction, an opening set tag, the XStream output, then the closing tag.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import com.thoughtworks.xstream.XStream;

import de.welreren.rs.core.api.RSCallable;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.core.xstream.EntityXStreamFactory;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSExtension;
import de.welreren.rs.workspace.api.RSExtensionPoint;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSTXFormPage;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.extension.LayoutAreaExtensionContent;
import de.welreren.rs.workspace.api.extension.LogicalSupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.PhysicalSupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.WhitespaceExtensionContent;
import de.welreren.rs.workspace.api.extensionpoint.LayoutAreaExtensionPointContent;
import de.welreren.rs.workspace.api.extensionpoint.LogicalSupplementExtensionPointContent;
import de.welreren.rs.workspace.api.extensionpoint.PhysicalSupplementExtensionPointContent;
import de.welreren.rs.workspace.api.extensionpoint.RSExtensionPointContent;
import de.welreren.rs.workspace.api.extensionpoint.WhitespaceExtensionPointContent;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.LogicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.resource.RichTextResourceContent;
import de.welreren.rs.workspace.api.resource.RuleResourceContent;
import de.welreren.rs.workspace.api.resource.rule.RuleCell;
import de.welreren.rs.workspace.api.resource.rule.RuleColumn;
import de.welreren.rs.workspace.api.resource.rule.RuleConditionColumn;
import de.welreren.rs.workspace.api.resource.rule.RuleLine;
import de.welreren.rs.workspace.api.resource.rule.RuleResultColumn;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.service.production.ResourceMerger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class RWProductionBundleBuilder {

	private Log log = LogFactory.getLog(getClass());

	/**
	 * Static, so the converters and aliases registered below apply to every builder instance and
	 * every call in this class.
	 */
	private static final XStream XSTREAM = EntityXStreamFactory.getXStream();

	public static final String BUNDLE_RESOURCE_FOLDER = "resources";

	public static final String XCONTRIBUTION_ENDING = ".xcontribution";

	public static final String XRESOURCE_ENDING = ".xresource";
	
	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"; //$NON-NLS-1$

	private static final String XML_PI = "<?pre generator=\"WelreRen_Ressource_Engine_0_0_0003\" APIVersion=\"0.0.03\"?>"; //$NON-NLS-1$
	
	private static final String RW_FORM_SET_TAG_OPEN = "<formSet>"; //$NON-NLS-1$
	
	private static final String RW_FORM_SET_TAG_CLOSE = "</formSet>"; //$NON-NLS-1$
	
	private static final String RW_RESOURCE_SET_TAG_OPEN = "<resourceSet>"; //$NON-NLS-1$
	
	private static final String RW_RESOURCE_SET_TAG_CLOSE = "</resourceSet>"; //$NON-NLS-1$
	
	private static final String LENGTH_DIMENSION = "mm"; //$NON-NLS-1$ 
	
	private static final String TEXTFLOW_PATH = "//TextFlow"; //$NON-NLS-1$
	
	private static final String TABSTOPS_ATTR = "tabStops"; //$NON-NLS-1$
	
	/**
	 * Extended below with pdf, png and xdp so that getContentType can map stored file names with
	 * those extensions to a MIME type.
	 */
	private static final MimetypesFileTypeMap MIME_MAP = new MimetypesFileTypeMap();
	
	static {
		MIME_MAP.addMimeTypes("application/pdf pdf"); //$NON-NLS-1$
		MIME_MAP.addMimeTypes("image/png png"); //$NON-NLS-1$
		MIME_MAP.addMimeTypes("application/xdp xdp"); //$NON-NLS-1$

		XSTREAM.registerConverter(new RWFormConverter());
		XSTREAM.registerConverter(new RWTXFormConverter());
		XSTREAM.registerConverter(new RWSchemaConverter());
		XSTREAM.registerConverter(new RWTXFormRevisionConverter());
		XSTREAM.registerConverter(new RWSchemaRevisionConverter());
		XSTREAM.registerConverter(new RWPageConverter());
		XSTREAM.registerConverter(new RWLayoutAreaConverter());
		XSTREAM.registerConverter(new RWSupplementsConverter());
		XSTREAM.registerConverter(new RWSupplementConverter());
		XSTREAM.registerConverter(new RWWhitespacesConverter());
		XSTREAM.registerConverter(new RWWhitespaceConverter());
		XSTREAM.registerConverter(new RWResourceConverter());
		XSTREAM.registerConverter(new RWRichTextResourceContentConverter());
		XSTREAM.registerConverter(new RWMaterialConverter());
		XSTREAM.registerConverter(new RWRuleConditionColumnConverter());
		XSTREAM.registerConverter(new RWRuleResultColumnConverter());
		XSTREAM.registerConverter(new RWRuleLineConverter());

		// These aliases set the element names in the written XML, for example an RWPage is written
		// as a page element.
		XSTREAM.alias("form", RWForm.class); //$NON-NLS-1$
		XSTREAM.alias("txform", RWTXForm.class); //$NON-NLS-1$
		XSTREAM.alias("txformRevision", RWTXFormRevision.class); //$NON-NLS-1$
		XSTREAM.alias("schema", RWSchema.class); //$NON-NLS-1$
		XSTREAM.alias("schemaRevision", RWSchemaRevision.class); //$NON-NLS-1$
		XSTREAM.alias("page", RWPage.class); //$NON-NLS-1$
		XSTREAM.alias("resource", RSResource.class); //$NON-NLS-1$
		// Renames RuleCell's columnName field to column in the output, and both rule column
		// classes are also written under the same column element name.
		XSTREAM.aliasField("column", RuleCell.class, "columnName");  //$NON-NLS-1$//$NON-NLS-2$
		XSTREAM.alias("column", RuleConditionColumn.class);  //$NON-NLS-1$
		XSTREAM.alias("column", RuleResultColumn.class);  //$NON-NLS-1$

	}

	// input

	private File rwDir;

	/**
	 * Used as the form ID in the contribution file and in the debug log of each added resource.
	 */
	private String owner;

	private RSSchema schema;

	private RSRevision<RSSchemaContent> schemaRevision;

	private RSTXForm txform;

	private RSRevision<RSTXFormContent> txformRevision;

	private List<RSLibrary> libraries;
	
	private List<RSRevision<RSLibraryContent>> libraryRevisions;

	/**
	 * Supplies the list of resources that build() writes to the .xresource file.
	 */
	private ResourceMerger resourceMerger;

	/**
	 * Gives the reader used to look up a binary resource's stored file name and its data file.
	 */
	private DataReaderFactory<StorageItem> dataReaderFactory;
	
	/**
	 * Attached to each logical supplement resource content before that resource is written.
	 */
	private RSCallable<String, Integer> finishingConverter;

	/**
	 * Needs rwDir, txform, txformRevision, schema, schemaRevision, owner and resourceMerger to be
	 * set first. For example, an XDPFILENAME of order gives rwDir/order.xcontribution,
	 * rwDir/order.xresource and the folder rwDir/resources. The contribution is written first, so
	 * if it throws, no resource file is written.
	 */
	public void build() throws Exception {
		final String xdpFilename = txformRevision.getProperty("XDPFILENAME"); //$NON-NLS-1$
		// A null or empty name fails before any file is opened.
		if (xdpFilename == null || xdpFilename.length() == 0) {
			throw new Exception("cannot generate filename for xcontribution/xresource - missing xdp-filename"); //$NON-NLS-1$
		} else {
			final File rwXcontributionFile = new File(rwDir, xdpFilename + XCONTRIBUTION_ENDING);
			final File rwXresourceFile = new File(rwDir, xdpFilename + XRESOURCE_ENDING);

			//generate supplements

			buildXcontribution(txform, txformRevision, schema, schemaRevision, rwXcontributionFile, owner);

			//generate resources

			buildResources(resourceMerger.getMergedResources(), rwXresourceFile, new File(rwDir, BUNDLE_RESOURCE_FOLDER));
		}
		
	}

	/**
	 * The unchecked casts in the branches below rely on the instanceof check on each resource's
	 * content. An empty list still gives a valid file holding only the header and an empty
	 * resource set.
	 */
	@SuppressWarnings("unchecked")
	public void buildResources(final List<RSResource<? extends RSResourceContent>> aResources, final File aXresourceFile, final File aResourceDir) throws Exception {
		// An existing folder is reused. mkdir creates only the last path level, so the parent
		// directory must already exist.
		if ( (!aResourceDir.exists()) && (!aResourceDir.mkdir()) ) {
			throw new Exception("cannot create resource-folder[" + aResourceDir.getAbsolutePath() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		PrintWriter resFilesWriter = null;
		try {
			// Opens the file with truncation and writes the header and the opening resourceSet
			// tag.
			resFilesWriter =  getWriter(aXresourceFile, RW_RESOURCE_SET_TAG_OPEN);
		
			for (RSResource<? extends RSResourceContent> resource : aResources) {		
				if (resource.getContent() instanceof BinaryResourceContent) {
					// A reader is fetched for each binary resource, with a null argument.
					DataReader<StorageItem> dataReader = dataReaderFactory.getReader(null);
					BinaryResourceContent content = (BinaryResourceContent) resource.getContent();
					// A binary resource without a data locator stops the whole loop. The finally
					// block still closes the file, leaving only the entries written before it.
					if (content.getDataLocator() == null) {
						throw new Exception("no dataLocator for binary resource[" + resource.getName() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
					}
		
					String dataLocator = content.getDataLocator();
					// The data type is then set on the resource's own content object, so the
					// merged resource itself is changed. The serialized entry and the copied
					// file's ending both use this type; a stored file named logo.png gives
					// image/png through MIME_MAP.
					log.debug("binary resource [" + resource.getName() + "] has datalocator[" + dataLocator + "]"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
		
					//set the dataType from the stored file name
					
					content.setDataType(MIME_MAP.getContentType(dataReader.getItem(dataLocator).getFileName()) == null ? "unknown" : MIME_MAP.getContentType(dataReader.getItem(dataLocator).getFileName())); //$NON-NLS-1$
		
					//add to xresource-plain-file
					XSTREAM.toXML(resource, resFilesWriter);
					// One newline after each entry keeps the entries on separate lines inside the
					// set.
					resFilesWriter.write("\n"); //$NON-NLS-1$
					
					//copy binary file to bundle
					
					File wasFile = dataReader.getFile(dataLocator);
					
					// The copy is named by the resource name plus an ending derived from the data
					// type just set, inside the resources folder.
					Files.copy(wasFile, new File(aResourceDir, resource.getName() + RWBinaryResourceUtil.getFileEndingFromMimeType(content.getDataType()))); 
					
				} else if (resource.getContent() instanceof RuleResourceContent) {
					// A normalized copy is written, in which every line has one cell per column in
					// column order.
					XSTREAM.toXML(convertRuleResource((RSResource<RuleResourceContent>) resource), resFilesWriter);
					resFilesWriter.write("\n"); //$NON-NLS-1$
				} else if (resource.getContent() instanceof RichTextResourceContent) {
					// A copy whose XML value has its declaration removed and its tab stops
					// converted is written instead of the original.
					XSTREAM.toXML(convertRichTextResource((RSResource<RichTextResourceContent >) resource), resFilesWriter);
					resFilesWriter.write("\n"); //$NON-NLS-1$
				} else if (resource.getContent() instanceof LogicalSupplementResourceContent) {
					((LogicalSupplementResourceContent) resource.getContent()).setFinishingConverterForLSPages(this.finishingConverter);
					// The converter was attached to the content object itself, so the merged
					// resource keeps it after this method returns.
					XSTREAM.toXML(resource, resFilesWriter);
					resFilesWriter.write("\n"); //$NON-NLS-1$
				} else {
					// Any other content type is written unchanged by the registered converters.
					XSTREAM.toXML(resource, resFilesWriter);
					resFilesWriter.write("\n"); //$NON-NLS-1$
				}
				
				log.debug("added resource[" + resource.getName() + "] from parent[" + resource.getParent() + "] with filename[" + resource.getName() + "] for [" + owner + "]"); //$NON-NLS-1$ //$NON-NLS-2$
			
			}
		} finally {
			// The closing tag is written even when the loop failed. If closeWriter throws because
			// of a write error, that exception replaces any exception thrown in the try block.
			closeWriter(resFilesWriter, RW_RESOURCE_SET_TAG_CLOSE);
		}
		
	}
	
	/**
	 * Turns items of the form s followed by a length into left-aligned millimetre stops. For
	 * example, "s10 s25.5" splits into s10 and s25.5 and becomes "left 10mm left 25.5mm". Trailing
	 * whitespace is dropped by the split, but leading whitespace or an empty input yields an empty
	 * first item and throws.
	 */
	private String getConvertedTabStops(final String aOriginal) throws Exception {
		final String[] splitted = aOriginal.split("\\s+"); //$NON-NLS-1$
		final StringBuffer result = new StringBuffer();
		
		for (String next : splitted) {
			if (!next.startsWith("s")) { //$NON-NLS-1$
				throw new Exception("invalid tabstops-item[" + next + "]"); //$NON-NLS-1$//$NON-NLS-2$
			}
			result.append("left "); //$NON-NLS-1$
			result.append(next.substring(1));
			result.append("mm "); //$NON-NLS-1$
		}
		
		// trim removes the space left after the final mm.
		return result.toString().trim();
	}

	/**
	 * Expects the document to contain a TextFlow element and uses the first one found anywhere in
	 * the tree. The tabStops attribute is taken off it, converted, and set both on it and on its p
	 * children. A document without that attribute is returned unchanged.
	 */
	private Document convertRichTextDocument(final Document aDocument) throws Exception {
		final Element textFlow = (Element) aDocument.selectSingleNode(TEXTFLOW_PATH);
		String originalTabStops = null;
		
		final Iterator<Attribute> attrIterator = textFlow.attributeIterator();
		while (attrIterator.hasNext()) {
			final Attribute attrNext = attrIterator.next();
			
			if (TABSTOPS_ATTR.equals(attrNext.getName())) {
				originalTabStops = attrNext.getValue();
				// Only the first tabStops attribute is taken, and removing it through the iterator
				// is safe during the iteration.
				attrIterator.remove();
				break;
			}
		}
		
		if (originalTabStops != null) {
			String tabStops = getConvertedTabStops(originalTabStops);
			textFlow.addAttribute(TABSTOPS_ATTR, tabStops);
			// elementIterator visits direct children only, so p elements nested deeper keep their
			// original tab stops.
			Iterator<Element> elementIterator = textFlow.elementIterator();
			
			while (elementIterator.hasNext()) {
				final Element elNext = elementIterator.next();
				
				if ("p".equalsIgnoreCase(elNext.getName())) {
					// dom4j's addAttribute replaces an existing attribute of the same name, so any
					// tabStops already on a p element is overwritten.
					elNext.addAttribute(TABSTOPS_ATTR, tabStops);
				}
			}
			
		} else {
			return aDocument;
		}

		return aDocument;
	}
	
	/**
	 * Builds a new resource rather than editing the merged one. Name, description and a copy of
	 * the properties carry over, and only the converted XML value is set as content.
	 */
	private RSResource<RichTextResourceContent> convertRichTextResource(final RSResource<RichTextResourceContent> aRichTextResource) throws Exception {
		final RSResource<RichTextResourceContent> result = new RSResource<RichTextResourceContent>();
		
		result.setName(aRichTextResource.getName());
		result.setDescription(aRichTextResource.getDescription());
		result.setProperties(new HashMap<>(aRichTextResource.getProperties()));
		final RichTextResourceContent content = new RichTextResourceContent();
		result.setContent(content);
		
		//reading as document and re-write it again so we get rid of xml-stuff above root element
		final String original = aRichTextResource.getContent().getValue();
		final SAXReader saxReader = new SAXReader();
		//do not resolve external entities or DTDs
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		Document doc = saxReader.read(new StringReader(original));
		// normalize merges adjacent text nodes before the tab-stop rewrite and the output step.
		doc.normalize();
		
		doc= convertRichTextDocument(doc);
		
		StringWriter sw = null;
		XMLWriter xmlWriter = null;
		
		String converted = "";
		
		try {
			final OutputFormat format = new OutputFormat();
			// Without the declaration, the value can sit inside the .xresource file, which already
			// starts with its own XML header.
			format.setSuppressDeclaration(true);
			
			sw = new StringWriter();
			xmlWriter = new XMLWriter(sw, format);
			xmlWriter.write(doc);
			// The string is captured before the writers are closed, and errors raised while
			// closing are ignored.
			converted = sw.toString();
			
		} finally {
			if (xmlWriter != null) {try {xmlWriter.close();} catch (Throwable ioe) {}}
			if (sw != null)        {try {sw.close();}        catch (Throwable ioe) {}}
		}
			
		result.getContent().setValue(converted);
		
		return result;
	}
	
	/**
	 * Returns a new resource with name, description and copied properties, the original column
	 * list, and rebuilt lines. Cells whose column is not among the columns are dropped.
	 */
	private RSResource<RuleResourceContent> convertRuleResource(final RSResource<RuleResourceContent> aRuleResource) throws Exception {
		final RSResource<RuleResourceContent> result = new RSResource<RuleResourceContent>();
		
		result.setName(aRuleResource.getName());
		result.setDescription(aRuleResource.getDescription());
		result.setProperties(new HashMap<>(aRuleResource.getProperties()));
		
		final RuleResourceContent rsContent = aRuleResource.getContent();
		final RuleResourceContent content = new RuleResourceContent();
		
		content.setColumns(rsContent.getColumns());
		
		final List<RuleLine> lines = new ArrayList<RuleLine>();
		
		//every line gets a cell for each column, missing cells are filled with empty ones
		for (RuleLine rsLine : rsContent.getLines()) {
			RuleLine line = new RuleLine();
			
			for (RuleColumn rsCol : rsContent.getColumns()) {
				// Example: with columns A, B and C and a line holding cells for A and C, the new
				// line has A's cell, a new empty cell named B, and C's cell, in that order.
				line.addCell(rsLine.getCell(rsCol.getName()) == null ? new RuleCell().columnName(rsCol.getName()): rsLine.getCell(rsCol.getName()));
			}
			
			lines.add(line);
		}
		
		content.setLines(lines);
		
		result.setContent(content);
		
		return result;
	}

	/**
	 * Sets the owner as the form ID and copies ID, version, status and properties of both
	 * revisions into the RW types. Page, layout area and supplement data come from the txform
	 * revision, and the schema revision's extensions targeting those points are attached to them.
	 * The raw types are needed for the iterator cast near the end.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private RWForm buildRWForm(final RSTXForm aTxform, final RSRevision<RSTXFormContent> aTxformRevision, final RSSchema aSchema, final RSRevision<RSSchemaContent> aSchemaRevision, final String aOwner) {
		final RWForm result = new RWForm();
		result.setID(aOwner);

		//set txformrevision

		RWTXFormRevision rwTxformRevision = new RWTXFormRevision();
		rwTxformRevision.setID(aTxformRevision.getID());
		rwTxformRevision.setVersion(aTxformRevision.getVersion());
		rwTxformRevision.setStatus(aTxformRevision.getStatus().toString());
		rwTxformRevision.addProperties(aTxformRevision.getProperties());

		final RWTXForm txform = new RWTXForm();
		txform.setID(aTxform.getID());
		txform.addProperties(aTxform.getProperties());
		txform.setTxformRevision(rwTxformRevision);

		result.setTxform(txform);
		
		//set schemarevision

		RWSchemaRevision rwSchemaRevision = new RWSchemaRevision();
		rwSchemaRevision.setID(aSchemaRevision.getID());
		rwSchemaRevision.setVersion(aSchemaRevision.getVersion());
		rwSchemaRevision.setStatus(aSchemaRevision.getStatus().toString());
		rwSchemaRevision.addProperties(aSchemaRevision.getProperties());

		final RWSchema schema = new RWSchema();
		schema.setID(aSchema.getID());
		schema.addProperties(aSchema.getProperties());
		schema.setSchemaRevision(rwSchemaRevision);

		result.setSchema(schema);

		//set pages

		List<RWPage> pages = new ArrayList<RWPage>();
		result.setPages(pages);

		// Without txform content the form gets an empty page list, which is still written.
		if (aTxformRevision.getContent() != null) {
			for (RSTXFormPage page : aTxformRevision.getContent().getTxformPages()) {
				final RWPage rwPage = new RWPage();
				rwPage.setName(page.getName());
				// Sizes are written as text with mm appended, so a page width of 210 becomes
				// 210mm.
				rwPage.setWidth(page.getWidth() + LENGTH_DIMENSION);
				rwPage.setHeight(page.getHeight() + LENGTH_DIMENSION);

				final List<RWLayoutArea> layoutAreas = new ArrayList<RWLayoutArea>();

				for (RSExtensionPoint<LayoutAreaExtensionPointContent> rsExtensionPoint : page.getExtensionPoints()) {
					final RWLayoutArea layoutArea = new RWLayoutArea();
					layoutArea.setName(rsExtensionPoint.getName());

					// A layout area without content keeps only its name and gets no position, size
					// or resource.
					if (rsExtensionPoint.getContent() != null) {
						layoutArea.setX(rsExtensionPoint.getContent().getX() + LENGTH_DIMENSION);
						layoutArea.setY(rsExtensionPoint.getContent().getY() + LENGTH_DIMENSION);
						layoutArea.setWidth(rsExtensionPoint.getContent().getWidth() + LENGTH_DIMENSION);
						layoutArea.setHeight(rsExtensionPoint.getContent().getHeight() + LENGTH_DIMENSION);

						if (aSchemaRevision.getContent() != null) {
							RSExtension<LayoutAreaExtensionContent> content = null;

							for (RSExtension<LayoutAreaExtensionContent> next : aSchemaRevision.getContent().getLayoutAreaExtensions()) {
								// Only the first layout-area extension that targets the point is
								// used.
								if (next.containsTarget(rsExtensionPoint.getName())) {
									content = next;
									break;
								}
							}

							// The area gets no content entry when no extension targets it or the
							// matching extension has no content.
							if (content != null && content.getContent() != null) {
								RWLayoutAreaContent rwLayoutAreaContent = new RWLayoutAreaContent();
								rwLayoutAreaContent.setExtensionName(content.getName());
								rwLayoutAreaContent.setResourceName(content.getContent().getResourceName());
								layoutArea.setContent(rwLayoutAreaContent);
							}
						}
					}

					layoutAreas.add(layoutArea);
				}

				rwPage.setLayoutAreas(layoutAreas);
				pages.add(rwPage);
			}
		}

		//set supplements

		final RWSupplements supplements = new RWSupplements();
		result.setSupplements(supplements);

		//set whitespaces

		final RWWhitespaces whitespaces = new RWWhitespaces();
		result.setWhitespaces(whitespaces);

		// The postage flag is copied only when the txform revision has a shipment config;
		// otherwise the RWSupplements default stays.
		if (aTxformRevision.getContent() != null && aTxformRevision.getContent().getShipmentConfig() != null) {
			supplements.setOptionalSupplementsCanIncreasePostage(aTxformRevision.getContent().getShipmentConfig().isOptionalSupplementCanIncreasePostage());
		}

		// Supplements and whitespaces are filled only when both revisions have content; otherwise
		// both lists stay empty.
		if (aTxformRevision.getContent() != null && aSchemaRevision.getContent() != null) {
			for (RSExtensionPoint<PhysicalSupplementExtensionPointContent> psExtensionPoint : aTxformRevision.getContent().getPhysicalSupplementExtensionPoints()) {
				for (RSExtension<PhysicalSupplementExtensionContent> next : aSchemaRevision.getContent().getPhysicalSupplementExtensions()) {
					// Every matching pair adds one supplement, so an extension that targets two
					// points yields two entries. Physical supplements come before logical ones in
					// the list.
					if (next.getTargets().contains(psExtensionPoint.getName())) {
						final RWPhysicalSupplement supplement = new RWPhysicalSupplement();
						supplements.getSupplements().add(supplement);
						supplement.setCondition(next.getContent().getCondition());
						supplement.setOptional(next.getContent().isOptional());
						supplement.setExtension(next.getName());

						for (String nextRes : next.getContent().getResources()) {
							supplement.getResources().add(nextRes);
						}
					}
				}
			}

			for (RSExtensionPoint<LogicalSupplementExtensionPointContent> lsExtensionPoint : aTxformRevision.getContent().getLogicalSupplementExtensionPoints()) {
				for (RSExtension<LogicalSupplementExtensionContent> next : aSchemaRevision.getContent().getLogicalSupplementExtensions()) {
					if (next.getTargets().contains(lsExtensionPoint.getName())) {
						final RWLogicalSupplement supplement = new RWLogicalSupplement();
						supplements.getSupplements().add(supplement);
						supplement.setCondition(next.getContent().getCondition());
						supplement.setOptional(next.getContent().isOptional());
						supplement.setExtension(next.getName());

						for (String nextRes : next.getContent().getResources()) {
							supplement.getResources().add(nextRes);
						}

						// The extension points of the txform are scanned here, and
						// transactionFormPaperOnly is taken from the logical-supplement point
						// with the matched point's name. The raw cast lets the typed
						// list be iterated as wildcard extension points.
						for (final Iterator<RSExtensionPoint<?>> iterator = (Iterator<RSExtensionPoint<?>>) (Iterator) aTxformRevision.getContent().getExtensionPoints().iterator(); iterator.hasNext();) {
							final RSExtensionPoint<?> nextPoint = iterator.next();
							RSExtensionPointContent extensionPointContent = nextPoint.getContent();

							// The loop does not stop at a match, so the last matching point sets
							// the flag. With no match, the supplement keeps its default value.
							if (extensionPointContent instanceof LogicalSupplementExtensionPointContent && lsExtensionPoint.getName().equals(nextPoint.getName())) {
								supplement.setTransactionFormPaperOnly(((LogicalSupplementExtensionPointContent) extensionPointContent).isTransactionFormPaperOnly());
							}
						}
					}
				}
			}

			for (RSExtensionPoint<WhitespaceExtensionPointContent> wsExtensionPoint : aTxformRevision.getContent().getWhitespaceExtensionPoints()) {
				if (wsExtensionPoint.getContent() != null) {
					// All whitespace points write these same two fields, so the last point with
					// content decides them.
					whitespaces.setMaxSpace(wsExtensionPoint.getContent().getMaxSpace());
					whitespaces.setOverflow(wsExtensionPoint.getContent().getOverflow());
				}

				for (RSExtension<WhitespaceExtensionContent> next : aSchemaRevision.getContent().getWhitespaceExtensions()) {
					// Each whitespace extension that targets the point adds one entry with its
					// condition, locations, part names and resources.
					if (next.getTargets().contains(wsExtensionPoint.getName())) {
						final RWWhitespace rWWhitespace = new RWWhitespace();
						whitespaces.getWhitespaces().add(rWWhitespace);
						rWWhitespace.setCondition(next.getContent().getCondition());
						rWWhitespace.setPageLocation(next.getContent().getPageLocation());
						rWWhitespace.setLocation(next.getContent().getLocation());
						rWWhitespace.setPartNames(next.getContent().getPartNames());
						rWWhitespace.setExtension(next.getName());

						for (String nextRes : next.getContent().getResources()) {
							rWWhitespace.getResources().add(nextRes);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Uses only its arguments and the static XStream, so it can be called directly without the
	 * setters. It writes a single form element inside formSet.
	 */
	public void buildXcontribution(final RSTXForm aTxform, final RSRevision<RSTXFormContent> aTxformRevision, final RSSchema aSchema, final RSRevision<RSSchemaContent> aSchemaRevision, final File aXcontributionFile, final String aOwner) throws Exception {
		PrintWriter contributionFilesWriter = null;
		try {
			contributionFilesWriter = getWriter(aXcontributionFile,RW_FORM_SET_TAG_OPEN);
			XSTREAM.toXML(buildRWForm(aTxform, aTxformRevision, aSchema, aSchemaRevision, aOwner), contributionFilesWriter);
			
		} finally {
			closeWriter(contributionFilesWriter, RW_FORM_SET_TAG_CLOSE);
		}
		
	}
	
	/**
	 * Truncates any existing file, and its directory must already exist. The UTF-8 writer matches
	 * the encoding declared in XML_HEADER. If opening the file fails, nothing is returned for the
	 * caller to close.
	 */
	private PrintWriter getWriter(final File aFile, final String aOpenTag) throws Exception {
			
		final PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(aFile, false), "UTF-8")); //$NON-NLS-1$
		writer.write(XML_HEADER);
		writer.write("\n"); //$NON-NLS-1$
		writer.write(XML_PI);
		writer.write("\n"); //$NON-NLS-1$
		writer.write(aOpenTag);
		writer.write("\n"); //$NON-NLS-1$
		
		return writer;
	}
	
	/**
	 * Writes the close tag and closes the writer, ignoring close failures. PrintWriter methods do
	 * not throw on I/O errors, so its error flag is checked before the close.
	 */
	private void closeWriter(final PrintWriter aWriter, final String aCloseTag) throws Exception {
		// A null writer means opening failed, so nothing is written or closed.
		if (aWriter != null) {
			try {
				//finish tag
				aWriter.write("\n"); //$NON-NLS-1$
				aWriter.write(aCloseTag);
				aWriter.write("\n"); //$NON-NLS-1$
				// checkError flushes first, so it also reports failures in the XStream output
				// written earlier through this writer.
				if (aWriter.checkError()) {
					throw new Exception("cannot write bundle file"); //$NON-NLS-1$
				}
			} finally {
				// Close failures are swallowed here; only the error flag above is reported.
				try {aWriter.close();} catch (Throwable t) {}
			}
		}
	}

	// setters

	public void setRwDir(final File aRwDir) {
		// The bundle files are written directly into this directory, and the resources folder is
		// created inside it.
		rwDir = aRwDir;
	}

	public void setOwner(final String aOwner) {
		owner = aOwner;
	}

	public void setSchema(final RSSchema aSchema) {
		schema = aSchema;
	}

	public void setSchemaRevision(final RSRevision<RSSchemaContent> aSchemaRevision) {
		schemaRevision = aSchemaRevision;
	}

	public void setTxform(final RSTXForm aTxform) {
		txform = aTxform;
	}

	public void setLibraries(final List<RSLibrary> aLibraries) {
		libraries = aLibraries;
	}

	public void setLibraryRevisions(final List<RSRevision<RSLibraryContent>> aLibraryRevisions) {
		libraryRevisions = aLibraryRevisions;
	}

	/**
	 * This revision must carry an XDPFILENAME property, or build() fails.
	 */
	public void setTxformRevision(final RSRevision<RSTXFormContent> aTxformRevision) {
		txformRevision = aTxformRevision;
	}

	public void setResourceMerger(final ResourceMerger aResourceMerger) {
		resourceMerger = aResourceMerger;
	}

	public void setDataReaderFactory(final DataReaderFactory<StorageItem> aDataReaderFactory) {
		dataReaderFactory = aDataReaderFactory;
	}

	/**
	 * Set this before build() so logical supplement resources are written with the converter
	 * attached.
	 */
	public void setFinishingConverter(final RSCallable<String, Integer> aFinishingConverter) {
		finishingConverter = aFinishingConverter;
	}
}
