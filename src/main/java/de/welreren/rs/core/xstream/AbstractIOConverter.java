package de.welreren.rs.core.xstream;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class has a focus on null marshalling.
 * It is recommended to add an xml-stream instead null data to the file.
 */
public abstract class AbstractIOConverter implements Converter {
	
	private static Log log = LogFactory.getLog(AbstractIOConverter.class);
	
	/**
	 * Marker tag written as the only child of an element whose value is null. It must match the
	 * tag that converters such as AnotherTestClassConverter write themselves.
	 */
	private static final String NULL = "NULL";
	
	/**
	 * writes a null tag to the writer
	 * 
	 * @param aWriter the writer
	 */
	private static void writeNull(HierarchicalStreamWriter aWriter) {
		aWriter.startNode(NULL);
		aWriter.endNode();
	}
	
	/**
	 * identify the null tag
	 * 
	 * @param aNodeName the node name
	 * @return true, if null else false
	 */
	private static boolean isNodeNameNull(final String aNodeName) {
		return NULL.equals(aNodeName);
	}
	
	/**
	 * moves in the reader and test the node name
	 * 
	 * @param aReader the reader
	 * @return true, if null was written to the stream else false
	 */
	private static boolean isNull(final HierarchicalStreamReader aReader) {
		// Peeks at the first child and moves back up, so the reader ends on the same node it
		// started on.
		if (!isEmpty(aReader)) {
			aReader.moveDown();
			String nodeName = aReader.getNodeName();
			aReader.moveUp();
			return isNodeNameNull(nodeName);
		}
		return false;
	}
	
	/**
	 * checks if the actual node is empy
	 *  
	 * @param aReader the reader
	 * @return true, if the node is empty else false
	 */
	private static boolean isEmpty(final HierarchicalStreamReader aReader) {
		return !aReader.hasMoreChildren();
	}
	
	/**
	 * adds a string into the xml stream
	 * 
	 * @param aWriter the writer
	 * @param aTag the xml tag
	 * @param aValue the string
	 */
	protected static void addString(HierarchicalStreamWriter aWriter, String aTag, String aValue) {
		aWriter.startNode(aTag);
		if (aValue != null) {
			aWriter.setValue(aValue);
		} else {
			writeNull(aWriter);
		}
		aWriter.endNode();
	}
	
	/**
	 * reads a string from the stream
	 * uses a false as default for the migration test
	 * 
	 * @param aReader the reader
	 * @return the string content or null
	 */
	protected static String getString(HierarchicalStreamReader aReader) {
		return getString(aReader, false, null);
	}
	
	/**
	 * reads a string from the stream
	 * 
	 * @param aReader the reader
	 * @param aMigrateLegacy migration modus (xml without null)
	 * @param aMessage a message to identiy the marshalling object
	 * @return the string content or null
	 */
	protected static String getString(HierarchicalStreamReader aReader, boolean aMigrateLegacy, String aMessage) {
		// Every getter moves down into the next child, so calls must come in the same order as the
		// matching add calls.
		aReader.moveDown();
		// An element holding a NULL child reads as null; any other element returns its text, so an
		// empty element reads as "".
		String result = isNull(aReader) ? null : aReader.getValue();
		aReader.moveUp();
		
		// legacy migration: "" becomes null
		if (aMigrateLegacy) {
			// Legacy files have no NULL marker, so "" is taken to mean null there. A warning is
			// logged with aMessage.
			if ("".equals(result)) {
				result = null;
				log.warn("string migration from \"\" -> null[" + aMessage + "]");
			}
		}
		
		return result;
	}
	
	/**
	 * adds an int in the xml stream
	 * 
	 * @param aWriter the writer
	 * @param aTag the xml tag
	 * @param aInt the int
	 */
	protected static void addInt(HierarchicalStreamWriter aWriter, String aTag, int aInt) {
		aWriter.startNode(aTag);
		aWriter.setValue(String.valueOf(aInt));
		aWriter.endNode();
	}
	
	/**
	 * reads an int from the stream
	 * 
	 * @param aReader the reader
	 * @return the integer
	 */
	protected static int getInt(HierarchicalStreamReader aReader) {
		aReader.moveDown();
		// Throws NumberFormatException on empty or non-numeric text; there is no null form for
		// int.
		int result = Integer.parseInt(aReader.getValue());
		aReader.moveUp();
		return result;
	}
	
	/**
	 * adds a long into the xml strean
	 * 
	 * @param aWriter the writer
	 * @param aTag the xml tag
	 * @param aLong the long
	 */
	protected static void addLong(HierarchicalStreamWriter aWriter, String aTag, long aLong) {
		aWriter.startNode(aTag);
		aWriter.setValue(String.valueOf(aLong));
		aWriter.endNode();
	}
	
	/**
	 * reads a long from the stream
	 * 
	 * @param aReader the reader
	 * @return the long
	 */
	protected static long getLong(HierarchicalStreamReader aReader) {
		aReader.moveDown();
		long result = Long.parseLong(aReader.getValue());
		aReader.moveUp();
		return result;
	}
	
	/**
	 * writes an attribute bound to the stream
	 * 
	 * @param aWriter the writer object
	 * @param aName the name
	 * @param aValue the value
	 */
	protected static void addAttribute(HierarchicalStreamWriter aWriter, String aName, String aValue) {
		if (aValue != null) {
			aWriter.addAttribute(aName, aValue);
		}
	}
	
	/**
	 * adds a boolean to the stream
	 * 
	 * @param aWriter the writer object
	 * @param aTag the xml tag
	 * @param aBoolean the boolean content
	 */
	protected static void addBoolean(HierarchicalStreamWriter aWriter, String aTag, boolean aBoolean) {
		aWriter.startNode(aTag);
		aWriter.setValue(String.valueOf(aBoolean));
		aWriter.endNode();
	}
	
	/**
	 * reads a boolean value from the stream
	 * 
	 * @param aReader the reader
	 * @return the boolean value
	 */
	protected static boolean getBoolean(HierarchicalStreamReader aReader) {
		aReader.moveDown();
		// Any text other than "true" (case ignored) reads as false, including an empty element.
		boolean result = Boolean.parseBoolean(aReader.getValue());
		aReader.moveUp();
		return result;
	}
	
	/**
	 * add enum value to the stream
	 * 
	 * @param aWriter the writer object
	 * @param aTag the xml tag
	 * @param aValue the enum value
	 */
	protected static void addEnum(HierarchicalStreamWriter aWriter, String aTag, Enum<?> aValue) {
		aWriter.startNode(aTag);
		if (aValue != null) {
			aWriter.setValue(aValue.toString());
		} else {
			writeNull(aWriter);
		}
		aWriter.endNode();
	}
	
	/**
	 * reads an enum object from the stream
	 * 
	 * @param aReader the reader
	 * @param aEnumType the enum class
	 * @return a corresponding enum object obtained by enum class
	 */
	protected static <T extends Enum<T>> T getEnum(HierarchicalStreamReader aReader, final Class<T> aEnumType) {
		aReader.moveDown();
		// Writing uses toString and reading uses valueOf, so the round trip only works while
		// toString returns the constant's name. Otherwise valueOf throws IllegalArgumentException.
		T result = isNull(aReader) ? null : Enum.valueOf(aEnumType, aReader.getValue());
		aReader.moveUp();
		return result;
	}
	
	/**
	 * adds a hashmap containing into the stream
	 * 
	 * @param aWriter the writer object
	 * @param aProperties the properties
	 */
	protected static void addProperties(HierarchicalStreamWriter aWriter, Map<String, String> aProperties) {
		// The properties element is always written, so a null map is read back as an empty map,
		// not as null.
		aWriter.startNode("properties");
		if (aProperties != null) {
			List<String> keys = new ArrayList<String>(aProperties.keySet());
			keys.remove(null);
			Collections.sort(keys);
			for (String key : keys) {
				String value = aProperties.get(key);
				aWriter.startNode("property");
				aWriter.startNode("key");
				aWriter.setValue(key);
				aWriter.endNode();
				// The value element is always present, holding a NULL child when the value is
				// null, so getProperties can expect a key child and then a value child.
				aWriter.startNode("value");
				if (value != null) {
					aWriter.setValue(value);
				} else {
					writeNull(aWriter);
				}
				aWriter.endNode();
				aWriter.endNode();
			}
		}
		aWriter.endNode();
		
	}
	
	/**
	 * creates a hashmap from the stream
	 * 
	 * @param aReader the reader
	 * @return the properties hashmap
	 */
	protected static Map<String, String> getProperties(HierarchicalStreamReader aReader) {
		Map<String, String> result = null;
		aReader.moveDown();
		result = new HashMap<String, String>();
		while (aReader.hasMoreChildren()) {
			String key = null;
			String value = null;
			aReader.moveDown();
			// Expects key first and value second inside each property. For example, a property
			// with key a and value NULL gives the entry a -> null.
			aReader.moveDown();
			key = aReader.getValue();
			aReader.moveUp();
			aReader.moveDown();
			value = isNull(aReader) ? null : aReader.getValue();
			aReader.moveUp();
			aReader.moveUp();
			result.put(key, value);
		}
		aReader.moveUp();
		return result;
	}
	
	/**
	 * adds via the xstream marshaller an element to the stream
	 * 
	 * @param aWriter the writer object
	 * @param aContext the marshalling context
	 * @param aTag the xml tag
	 * @param aValue teh value
	 */
	protected static void addDefault(HierarchicalStreamWriter aWriter, MarshallingContext aContext, String aTag, Object aValue) {
		aWriter.startNode(aTag);
		// A null value becomes an empty element, which getDefault reads back as null.
		if (aValue != null) {
			aContext.convertAnother(aValue);
		}
		aWriter.endNode();
	}
	
	/**
	 * gets an object from the stream via the unmarshaller
	 * 
	 * @param <T> the object type
	 * @param aReader the reader
	 * @param aContext the unmarshalling context
	 * @param aCurrent the current java object
	 * @param aClass the object type class
	 * @return the object
	 */
	protected static <T> T getDefault(HierarchicalStreamReader aReader, UnmarshallingContext aContext, Object aCurrent, Class<T> aClass) {
		aReader.moveDown();
		// Only children are checked. A value that marshals to text alone, with no child elements,
		// also reads back as null.
		T result = isEmpty(aReader) ? null : (T) aContext.convertAnother(aCurrent, aClass);
		aReader.moveUp();
		return result;
	}
	
	/**
	 * adds a collection to the XML stream
	 * 
	 * @param aWriter the writer object
	 * @param aContext the marshalling context
	 * @param aCollectionTag the xml tag of the collection
	 * @param aElementTag the xml tag of the collection elements
	 * @param aValue the collection object
	 */
	protected static void addDefaultCollection(HierarchicalStreamWriter aWriter, MarshallingContext aContext, String aCollectionTag, String aElementTag, Collection<?> aValue) {
		aWriter.startNode(aCollectionTag);
		if (aValue != null) {
			for (Object next : aValue) {
				addDefault(aWriter, aContext, aElementTag, next);
			}
		}
		aWriter.endNode();
	}
	
	/**
	 * reads a java list from the stream
	 * 
	 * @param <T> the element type
	 * @param aReader the reader
	 * @param aContext the unmarshalling context
	 * @param aCurrent the current java object
	 * @param aElementClass the element object type
	 * @return the java list from the stream
	 */
	protected static <T> List<T> getDefaultCollection(HierarchicalStreamReader aReader, UnmarshallingContext aContext, Object aCurrent, Class<T> aElementClass) {
		aReader.moveDown();
		List<T> result = new ArrayList<T>();
		while (aReader.hasMoreChildren()) {
			T el = getDefault(aReader, aContext, aCurrent, aElementClass);
			// Null elements are dropped, so [a, null, b] reads back as [a, b].
			if (el != null) {
				result.add(el);
			}
		}
		aReader.moveUp();
		return result;
	}
	
	/**
	 * adds strings to the writer
	 * 
	 * @param aWriter the writer object
	 * @param aCollectionTag the xml tag of the collection
	 * @param aElementTag the xml tag of the collection elements
	 * @param aValue the collection object
	 */
	protected static void addStrings(HierarchicalStreamWriter aWriter, String aCollectionTag, String aElementTag, Collection<String> aValue) {
		aWriter.startNode(aCollectionTag);
		if (aValue != null) {
			for (String next : aValue) {
				addString(aWriter, aElementTag, next);
			}
		}
		aWriter.endNode();
	}
	
	/**
	 * reads strings from the reader
	 * 
	 * @param aReader the reader
	 * @return the java list from the stream
	 */
	protected static List<String> getStrings(HierarchicalStreamReader aReader) {
		return getStrings(aReader, false, null);
	}
	
	/**
	 * reads strings from stream
	 * 
	 * @param aReader the reader
	 * @param aMigrateLegacy migration modus (xml without null)
	 * @param aMessage a message to identiy the marshalling object
	 * @return the java list from the stream
	 */
	protected static List<String> getStrings(HierarchicalStreamReader aReader, boolean aMigrateLegacy, String aMessage) {
		aReader.moveDown();
		List<String> result = new ArrayList<String>();
		while (aReader.hasMoreChildren()) {
			String str = getString(aReader, aMigrateLegacy, aMessage);
			// Null strings are dropped, and so is "" in legacy mode, because it has become null by
			// this point.
			if (str != null) 
				result.add(str);
		}
		aReader.moveUp();
		return result;
	}
	
}
