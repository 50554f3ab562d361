/*
 * Reads an XDP XML file with dom4j and fills a revision from it. The form UUID and form name go
 * into the revision's properties under XDP:UUID and XDP:FORMNAME. The template element is then
 * walked depth-first, and pageArea, medium, field and variables elements are passed to an
 * XDPParserHandler. Document order matters, because the handler adds a page for each pageArea and
 * then applies medium and field data to the page added last. The file and handler are fixed at
 * construction, so one parser can fill several revisions from the same file.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;

import java.io.File;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XDPParser {

	private static final String ID_PATH = "/xdp:xdp/@uuid";
	/**
	 * Takes the name attribute of the template's subform. The name() tests match element names
	 * regardless of their namespace.
	 */
	private static final String NAME_PATH = "/xdp:xdp/*[name()='template']/*[name()='subform']/@name";
	private static final String START_TAG_PATH = "/xdp:xdp/*[name()='template']";
	/**
	 * These keys are compared case-insensitively against element names.
	 */
	private static final String PAGE_AREA_KEY = "pageArea";
    private static final String MEDIUM_KEY = "medium";
    private static final String FIELD_KEY = "field";
    private static final String VARIABLE_KEY = "variables";
    
	private final File file;
	private final XDPParserHandler handler;
	
	public XDPParser(File file) throws Exception {
		this.file=file;
		this.handler = new XDPParserHandler();
	}
    
    /**
     * Parse content of the xdp-file and fill the revision
     * @param _revision the revision to fill with the xdp-content
     * @throws Exception any error
     */
    @SuppressWarnings("unchecked")
	public void parse(RSRevision<RSTXFormContent> _revision) throws Exception {
    	SAXReader reader = new SAXReader();
    	// no external entities or DTDs
    	reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = reader.read(file);
        // Merges adjacent text nodes so the XPath lookups see a uniform tree.
        document.normalize();
        
        // The null check comes after the file has been read, so a null revision still costs a full
        // read.
        if(_revision==null) throw new Exception("illegal null-revision");
        // A missing content object is created so the handlers can add pages to it.
        if(_revision.getContent()==null) _revision.setContent(new RSTXFormContent());
        
        // Form UUID
        Attribute uuidAttribute;
        uuidAttribute = (Attribute) document.selectSingleNode(ID_PATH);
        
        // check uuid
        if (uuidAttribute == null)
            throw new Exception("no form-id in xdp-file["+this.file.getName()+"]");
        // Overwrites any existing XDP:UUID property.
        _revision.getProperties().put("XDP:UUID", uuidAttribute.getValue());
        
        // form name
        Attribute formNameAttribute;
        formNameAttribute = (Attribute) document.selectSingleNode(NAME_PATH);
        if (formNameAttribute == null)
            throw new Exception("no form-name in xdp-file["+this.file.getName()+"]");
        _revision.getProperties().put("XDP:FORMNAME", formNameAttribute.getValue());
        
        // recursive parsing
        Element startTag = (Element) document.selectSingleNode(START_TAG_PATH);
        // Descent starts at the template element, so elements outside it are never passed to the
        // handler.
        this.parse(startTag, _revision);
        
    }
    
    /**
     * Parse the xml-node, delegate parsing
     * @param element element to parse
     * @param _revision the revision to fill
     * @throws Exception any error
     */
    @SuppressWarnings("unchecked")
	private void parse(Element element, RSRevision<RSTXFormContent> _revision) throws Exception {
    	// A pageArea or medium is handled and its children are still visited, so nested fields
    	// reach the page just added.
    	if(element.getName().equalsIgnoreCase(PAGE_AREA_KEY)){
    		this.handler.handlePageArea(element, _revision);
    	}
    	else if(element.getName().equalsIgnoreCase(MEDIUM_KEY)) {
    		this.handler.handleMedium(element, _revision);
    	}
    	else if(element.getName().equalsIgnoreCase(FIELD_KEY)){
    		this.handler.handleField(element, _revision);
    		// Returning here means descendants of a field or variables element are never visited.
    		return;
    	}
    	else if(element.getName().equalsIgnoreCase(VARIABLE_KEY)){
    		this.handler.handleVariables(element, _revision);
    		return;
    	}
    	// recursive parsing
        Iterator<Element> i =  element.elementIterator();
        while (i.hasNext()) {
            Element child = i.next();
            this.parse(child, _revision);
        }
    }
}
