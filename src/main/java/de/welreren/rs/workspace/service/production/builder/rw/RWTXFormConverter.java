/*
 * Writes an RWTXForm as an id string, then its property map, then a nested "txformRevision"
 * element. The revision goes through addDefault with the context, so the converter for
 * RWTXFormRevision writes it.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;

/**
 * Konverter für die TXForms
 */
public class RWTXFormConverter extends AbstractConverter {

	   @Override
		public boolean canConvert(Class aClass) {
			// Exact class match only.
			return RWTXForm.class.equals(aClass);
		}

		@Override
		public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
			RWTXForm txform = (RWTXForm) aObject;
			addString(aWriter, "id", txform.getID());
			addProperties(aWriter, txform.getProperties());
			// Passing aContext is what lets the nested revision be dispatched to a converter such
			// as RWTXFormRevisionConverter.
			addDefault(aWriter, aContext, "txformRevision", txform.getTxformRevision());
		}

		@Override
		public Object unmarshal(HierarchicalStreamReader aWriter, UnmarshallingContext aContext) {
			return null;
		}

}
