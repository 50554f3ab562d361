/*
 * Converts TestClass to and from XML for XStream as four child elements, bla, blub, other and
 * another, written in that order. The two string fields are written as text, or as an empty NULL
 * element when null. The two nested objects are handed to the context's converters, or left as an
 * empty element when null. unmarshal walks the same children by position, not by name, and uses
 * isNull and isEmpty to peek below each child before reading it, so marshal and unmarshal must
 * keep the same order.
 */
package de.welreren.rs.core.xstream;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class TestClassConverter extends AbstractIOConverter {
	
	/**
	 * Element name of the null marker. Because it is a child element rather than text, a string
	 * field whose text is NULL is still read back as that text.
	 */
	private static final String NULL = "NULL";
	
	@Override
	public boolean canConvert(Class aClass) {
		return TestClass.class.equals(aClass);
	}

	private void writeNull(HierarchicalStreamWriter aWriter) {
		aWriter.startNode(NULL);
		aWriter.endNode();
	}
	
	/**
	 * Looks at only the first child and then moves back up, so the reader stays on the field node
	 * and the caller can still read its value.
	 */
	private boolean isNull(HierarchicalStreamReader aReader) {
		if(!isEmpty(aReader)) {
			aReader.moveDown();
			String nodeName = aReader.getNodeName();
			aReader.moveUp();
			if(NULL.equals(nodeName)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isEmpty(HierarchicalStreamReader aReader) {
		return aReader.hasMoreChildren() == false;
	}
	
	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		TestClass testClass = (TestClass) aObject;
		
		aWriter.startNode("bla");
		if(testClass.getBla() != null) {
			aWriter.setValue(testClass.getBla());
		} else {
			writeNull(aWriter);
		}
		aWriter.endNode();

		aWriter.startNode("blub");
		if(testClass.getBlub() != null) {
			aWriter.setValue(testClass.getBlub());
		} else {
			writeNull(aWriter);
		}
		aWriter.endNode();

		// A null nested object leaves this element with no children. unmarshal detects this with
		// isEmpty, not with a NULL marker.
		aWriter.startNode("other");
		if(testClass.getOther() != null) {
			/* delegates to the converter registered for the nested object */
			aContext.convertAnother(testClass.getOther());
		}
		aWriter.endNode();
		
		aWriter.startNode("another");
		if(testClass.getAnOther() != null) {
			/* delegates to the converter registered for the nested object */
			aContext.convertAnother(testClass.getAnOther());
		}
		aWriter.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		TestClass testClass = new TestClass();
		
		// Each moveDown steps into the next child in document order without checking its name, so
		// this sequence must match the one in marshal.
		aReader.moveDown(); {
			if(!isNull(aReader)) {
				testClass.setBla(aReader.getValue());
			}
		} aReader.moveUp();

		aReader.moveDown(); {
			if(!isNull(aReader)) {
				testClass.setBlub(aReader.getValue());
			}
		} aReader.moveUp();
		
		aReader.moveDown(); {
			if(!isEmpty(aReader)) {
				/* delegates to the converter registered for the nested type */
				testClass.setOther((AnotherTestClass)aContext.convertAnother(testClass, AnotherTestClass.class));
			}
		} aReader.moveUp();
		
		aReader.moveDown(); {
			if(!isEmpty(aReader)) {
				/* delegates to the converter registered for the nested type */
				testClass.setAnOther((AnotherTestClass)aContext.convertAnother(testClass, AnotherTestClass.class));
			}
		} aReader.moveUp();
		return testClass;
	}
}
