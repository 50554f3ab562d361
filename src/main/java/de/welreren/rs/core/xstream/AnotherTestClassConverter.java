/*
 * Converts AnotherTestClass to and from XML as two child elements, spam then egg. A null field is
 * written as an empty nested NULL element instead of text, so on reading null can be told apart
 * from an empty string. unmarshal reads the children by position, so it depends on the order
 * marshal writes them in.
 */
package de.welreren.rs.core.xstream;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class AnotherTestClassConverter extends AbstractIOConverter {
	
	private static final String NULL = "NULL";
	
	public boolean canConvert(@SuppressWarnings("rawtypes") Class aClass) {
		return AnotherTestClass.class.equals(aClass);
	}
	
	private void writeNull(HierarchicalStreamWriter aWriter) {
		aWriter.startNode(NULL);
		aWriter.endNode();
	}
	
	/**
	 * Peeks at the first child of the current element and steps back up; true only when that child
	 * is named NULL, while an element holding plain text has no children and gives false.
	 */
	private boolean isNull(final HierarchicalStreamReader aReader) {
		if (aReader.hasMoreChildren()) {
			aReader.moveDown();
			String nodeName = aReader.getNodeName();
			aReader.moveUp();
			if (NULL.equals(nodeName))
				return true;
		}
		return false;
	}

	/**
	 * marshal
	 */
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		AnotherTestClass testClass = (AnotherTestClass) aObject;
		
		aWriter.startNode("spam");
		if (testClass.getSpam() != null) {
			aWriter.setValue(testClass.getSpam());
		}
		else {
			writeNull(aWriter);
		}
		aWriter.endNode();
		
		aWriter.startNode("egg");
		if (testClass.getEgg() != null) {
			aWriter.setValue(testClass.getEgg());
		}
		else {
			writeNull(aWriter);
		}
		aWriter.endNode();
	}

	/**
	 * unmarshal
	 */
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		AnotherTestClass testClass = new AnotherTestClass();

		aReader.moveDown();
		if (!isNull(aReader))
			testClass.setSpam(aReader.getValue());
		aReader.moveUp();
		
		aReader.moveDown();
		if (!isNull(aReader))
			testClass.setEgg(aReader.getValue());
		aReader.moveUp();
		
		return testClass;
	}
}
