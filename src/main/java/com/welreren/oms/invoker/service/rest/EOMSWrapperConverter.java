/*
 * Unmarshal-only XStream converter for the EOMSWrapper envelope. It steps into the envelope's
 * first child, picks the payload type from that child's element name and passes the child to
 * whichever converter XStream has for that type. The decoded payload becomes the wrapper's
 * content, giving callers a typed object from an untyped envelope. Any children after the first
 * are not read.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.UpdateResponse;
import com.welreren.oms.invoker.service.worker.WorkRequest;
import com.welreren.oms.invoker.service.worker.WorkResponse;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;
import java.util.Properties;

public class EOMSWrapperConverter extends AbstractConverter {
	@SuppressWarnings("unchecked")
	@Override
	public boolean canConvert(Class aClass) {
		// Matches EOMSWrapper exactly, so subclasses are not handled here.
		return EOMSWrapper.class.equals(aClass);
	}
	
	@Override
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		EOMSWrapper wrapper = new EOMSWrapper();
		// This moveDown pairs with the moveUp after the dispatch, returning the reader to the
		// envelope element before XStream continues.
		aReader.moveDown();
		String nodeName = aReader.getNodeName();
		if ("worker".equals(nodeName)) {
        	wrapper.setContent(aContext.convertAnother(wrapper, WorkerDescriptor.class));
        }
        else if ("process".equals(nodeName)) {
        	wrapper.setContent(aContext.convertAnother(wrapper, Process.class));
        }
        else if ("workers".equals(nodeName)) {
        	wrapper.setContent(aContext.convertAnother(wrapper, List.class));
        }
        else if ("properties".equals(nodeName)) {
        	wrapper.setContent(aContext.convertAnother(wrapper, Properties.class));
        }
        else if ("workRequest".equals(nodeName)) {
        	wrapper.setContent(aContext.convertAnother(wrapper, WorkRequest.class));
        }
        else if ("workResponse".equals(nodeName)) {
        	wrapper.setContent(aContext.convertAnother(wrapper, WorkResponse.class));
        }
        else if ("updateRequest".equals(nodeName)) {
        	wrapper.setContent(aContext.convertAnother(wrapper, UpdateRequest.class));
        }
        else if ("updateResponse".equals(nodeName)) {
        	wrapper.setContent(aContext.convertAnother(wrapper, UpdateResponse.class));
        }
        else {
        	// An unknown payload name fails the whole unmarshal instead of yielding an empty
        	// wrapper.
        	throw new IllegalStateException("unknown node name[" + nodeName + "]");
        }
		aReader.moveUp();
		return wrapper;
	}
	
	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		// Writing an EOMSWrapper through XStream always throws.
		throw new IllegalStateException("this class can be used for unmarshaling only");
	}
}
