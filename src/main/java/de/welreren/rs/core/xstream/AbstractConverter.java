package de.welreren.rs.core.xstream;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.api.RSProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Base for converters that leave out null values entirely: a null produces no element at all.
 * AbstractIOConverter instead writes an explicit NULL marker.
 */
public abstract class AbstractConverter implements Converter {
	
	/**
	 * gets a simple date format object
	 * 
	 * @return a format object
	 */
	protected SimpleDateFormat getSimpleDateFormat() {
		// A new instance on every call, because SimpleDateFormat is not thread-safe. The pattern
		// is day first with a 24-hour clock, and it has no milliseconds or zone, so parsing the
		// text back loses milliseconds and uses the JVM's default zone.
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	}
	
	/**
	 * adds the date content to the xml stream
	 * 
	 * @param aWriter the writer object
	 * @param aTag the xml tag
	 * @param aFormat the date format
	 * @param aDate the target date obejct
	 */
	protected void addDate(HierarchicalStreamWriter aWriter, String aTag, SimpleDateFormat aFormat, Date aDate) {
		// A null date writes nothing, not even an empty tag.
		if (aDate != null) {
			aWriter.startNode(aTag);
			aWriter.setValue(aFormat.format(aDate));
			aWriter.endNode();
		}
	}
	
	/**
	 * adds the string content
	 * 
	 * @param aWriter the writer object
	 * @param aTag the xml tag
	 * @param aValue the stringcontent
	 */
	protected void addString(HierarchicalStreamWriter aWriter, String aTag, String aValue) {
		if (aValue != null) {
			aWriter.startNode(aTag);
			aWriter.setValue(aValue);
			aWriter.endNode();
		}
	}
	
	/**
	 * writes an attribute bound to the stream
	 * 
	 * @param aWriter the writer object
	 * @param aName the name
	 * @param aValue the value
	 */
	protected void addAttribute(HierarchicalStreamWriter aWriter, String aName, String aValue) {
		if (aValue != null) {
			aWriter.addAttribute(aName, aValue);
		}
	}
	
	/**
	 * adds a number to the stream
	 * 
	 * @param aWriter the writer object
	 * @param aTag the xml tag
	 * @param aValue the numeric content
	 */
	protected void addNumber(HierarchicalStreamWriter aWriter, String aTag, Number aValue) {
		if (aValue != null) {
			aWriter.startNode(aTag);
			aWriter.setValue(String.valueOf(aValue));
			aWriter.endNode();
		}
	}
	
	/**
	 * adds a boolean to the stream
	 * 
	 * @param aWriter the writer object
	 * @param aTag the xml tag
	 * @param aBoolean the boolean content
	 */
	protected void addBoolean(HierarchicalStreamWriter aWriter, String aTag, boolean aBoolean) {
		// Always writes the element, because a primitive boolean cannot be null.
		aWriter.startNode(aTag);
		aWriter.setValue(String.valueOf(aBoolean));
		aWriter.endNode();
	}
	
	/**
	 * add enum value to the stream
	 * 
	 * @param aWriter the writer object
	 * @param aTag the xml tag
	 * @param aValue the enum value
	 */
	protected void addEnum(HierarchicalStreamWriter aWriter, String aTag, Enum<?> aValue) {
		if (aValue != null) {
			aWriter.startNode(aTag);
			aWriter.setValue(aValue.toString());
			aWriter.endNode();
		}
	}
	
	/**
	 * adds rs properties data to the stream
	 * 
	 * @param aWriter the writer object
	 * @param aProperties the properties
	 */
	protected void addProperties(HierarchicalStreamWriter aWriter, RSProperties aProperties) {
		if (aProperties != null) {
			aWriter.startNode("properties");
			// Keys are sorted so the output order stays the same from run to run.
			List<String> keys = new ArrayList<String>(aProperties.keySet());
			Collections.sort(keys);
			for (String key : keys) {
				// Only entries whose value is a String are written; all other values are skipped
				// silently.
				if (key != null && aProperties.get(key) instanceof String) {
					String value = aProperties.getProperty(key);
					aWriter.startNode("property");
					aWriter.startNode("key");
					aWriter.setValue(key);
					aWriter.endNode();
					// The key element is always written, but the value element is left out when
					// the value is null.
					if (value != null) {
						aWriter.startNode("value");
						aWriter.setValue(value);
						aWriter.endNode();
					}
					aWriter.endNode();
				}
			}
			aWriter.endNode();
		}
	}
	
	/**
	 * adds a hashmap containo into the stream
	 * 
	 * @param aWriter the writer object
	 * @param aProperties the properties
	 */
	protected void addProperties(HierarchicalStreamWriter aWriter, Map<String, String> aProperties) {
		if (aProperties != null) {
			aWriter.startNode("properties");
			List<String> keys = new ArrayList<String>(aProperties.keySet());
			Collections.sort(keys);
			for (String key : keys) {
				// Each property is written as a key child followed by an optional value child.
				if (key != null) {
					String value = aProperties.get(key);
					aWriter.startNode("property");
					aWriter.startNode("key");
					aWriter.setValue(key);
					aWriter.endNode();
					if (value != null) {
						aWriter.startNode("value");
						aWriter.setValue(value);
						aWriter.endNode();
					}
					aWriter.endNode();
				}
			}
			aWriter.endNode();
		}
	}
	
	/**
	 * adds via the xstream marshaller an element to the stream
	 * 
	 * @param aWriter the writer object
	 * @param aContext the marshalling context
	 * @param aTag the xml tag
	 * @param aValue teh value
	 */
	protected void addDefault(HierarchicalStreamWriter aWriter, MarshallingContext aContext, String aTag, Object aValue) {
		// A null value writes no element, so null entries in a collection simply disappear from
		// the output.
		if (aValue != null) {
			aWriter.startNode(aTag);
			aContext.convertAnother(aValue);
			aWriter.endNode();
		}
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
	protected void addDefaultCollection(HierarchicalStreamWriter aWriter, MarshallingContext aContext, String aCollectionTag, String aElementTag, Collection<?> aValue) {
		// A null collection writes no wrapper element, while an empty collection writes an empty
		// wrapper.
		if (aValue != null) {
			aWriter.startNode(aCollectionTag);
			for (Object next : aValue) {
				addDefault(aWriter, aContext, aElementTag, next);
			}
			aWriter.endNode();
		}
	}
	
	/**
	 * adds strings to the writer
	 * 
	 * @param aWriter the writer object
	 * @param aCollectionTag the xml tag of the collection
	 * @param aElementTag the xml tag of the collection elements
	 * @param aValue the collection object
	 */
	protected void addStrings(HierarchicalStreamWriter aWriter, String aCollectionTag, String aElementTag, Collection<String> aValue) {
		// Null strings inside the collection are skipped by addString.
		if (aValue != null) {
			aWriter.startNode(aCollectionTag);
			for (String next : aValue) {
				addString(aWriter, aElementTag, next);
			}
			aWriter.endNode();
		}
	}
	
}
