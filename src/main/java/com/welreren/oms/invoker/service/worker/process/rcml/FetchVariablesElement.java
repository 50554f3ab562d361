/*
 * Downloads a set of name/value variables over HTTP when an element runs and exposes them to later
 * steps as a registered object. At compile time only the url expression is prepared; at run time
 * the url is evaluated, the current ProcessInstance supplies the HttpClient, and FetchedVariables
 * performs the GET and parses the XML reply. Parsing goes through one statically configured
 * XStream that maps the root element to JobVariables and delegates to JobVariablesConverter, which
 * reads nested variable, name and value nodes into a map. Lookups on the result upper-case and
 * trim the requested name.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

public class FetchVariablesElement extends AbstractElementCompiler {

	/**
	 * Shared by every element and configured once in the static block below before any parsing
	 * takes place.
	 */
	private static final XStream XSTREAM = new XStream();
	
	static {
		// Permissions are reset to allow no types, then null and JobVariables are added, so
		// fromXML throws if the reply maps to any other type.
		XSTREAM.addPermission(NoTypePermission.NONE);
		XSTREAM.addPermission(NullPermission.NULL);
		XSTREAM.allowTypes(new Class[] { JobVariables.class });
		XSTREAM.registerConverter(new JobVariablesConverter());
		// With this alias the expected reply root is variables, which the registered converter
		// turns into a JobVariables map.
		XSTREAM.alias("variables", JobVariables.class);
	}
	
	public void compile(RCMLElement aElement, CompilerContext aContext)
			throws RCMLCompilerException {
		CompiledFetchVariablesElement element = new CompiledFetchVariablesElement(aElement);		
		element.urlExpression = 
			new StringExpression(aElement.requiredAttribute("url"));
		aContext.addCompiledElement(element);
	}
	
	class CompiledFetchVariablesElement extends AbstractCompiledElement {

		private StringExpression urlExpression;

		protected CompiledFetchVariablesElement(RCMLElement aElement) {
			super(aElement);
		}

		@Override
		public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
			// Evaluated outside the try so the url text is available for the error message below.
			String stringRepresentation 
				= urlExpression.evaluate(aContext);
			try {
				ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
				FetchedVariables vars = new FetchedVariables(stringRepresentation, processInstance.getHttpClient());
				this.registerElementObject(aContext, vars);
			} catch (RCMLRuntimeException e) {
				throw e;
			} catch (Throwable t) {
				throw new RCMLRuntimeException("can not fetch variables: " + stringRepresentation, t);				
			}
		}		
	}
	
	/**
	 * Holds the variables of one fetch; the whole download happens in the constructor, so an
	 * instance exists only if the GET and the parse both succeeded.
	 */
	static class FetchedVariables implements Serializable {

		private static final long serialVersionUID = 1L;
		
		private final URL url;
		private final Map<String, String> vars;
		
		@SuppressWarnings("unchecked")
		private FetchedVariables(String aURL, HttpClient aHttpClient) throws Exception {
			
			if (aURL == null)
				throw new IllegalArgumentException("variables-url can't be NULL");
			
			try {
				// The URL object only validates the string early; the GET below is built from the
				// original string.
				this.url = new URL(aURL);
			} catch (Throwable t) {
				throw new IllegalArgumentException("invalid variables-url[" + aURL + "]", t);
			}
			
			this.vars = new HashMap<String, String>();
			
			GetMethod get = new GetMethod(aURL);
			try {
				int status = aHttpClient.executeMethod(get);
				// A status of 400 or above is an error and the response body is included in the
				// message; any lower status goes on to parsing.
				if (status >= 400)
					throw new Exception("getJobVariables failed, response=(" + status + ") " + get.getResponseBodyAsString());
				BufferedReader reader 
					= new BufferedReader(new InputStreamReader(get.getResponseBodyAsStream(), "UTF-8"));
				// The cast holds because the converter returns JobVariables, a HashMap of strings;
				// the entries are copied into the plain map created above.
				this.vars.putAll((Map<String, String>) XSTREAM.fromXML(reader));
			} finally {
				// The connection is released on every path, and a failure while releasing is
				// ignored so it cannot replace the exception in flight.
				try {
					get.releaseConnection();
				} catch (Throwable ig) {
					
				}
			}
		}
		
		public Map<String, String> getAllVariables() {
			// Returns a copy, so callers can change it without affecting the stored variables.
			return new HashMap<String, String>(this.vars);
		}
		
		public String getVariable(String aName) {
			return getVariable(aName, "");
		}
		
		public String getVariable(String aName, String aDefault) {
			
			if (aName == null)
				throw new IllegalArgumentException("variable-name can't be NULL");
			// The name is upper-cased and then trimmed, so " foo " looks up FOO; entries stored
			// under lower-case or padded names are never found by this method.
			String name = aName.toUpperCase().trim();
			if (name.length() == 0)
				throw new IllegalArgumentException("variable-name can't be empty");
			
			String val = this.vars.get(name);
			
			// A missing name yields the default, which is the empty string for the one-argument
			// overload.
			return val != null ? val : aDefault;
		}
		
		public String getVar(String aName) {
			return getVariable(aName);
		}
		
		public String getVar(String aName, String aDefault) {
			return getVariable(aName, aDefault);
		}
		
		public Map<String, String> getAllVars() {
			return getAllVariables();
		}
	}
	
	/**
	 * A distinct map type so the alias, the permission and the converter can all match the reply
	 * root; it adds no behavior.
	 */
	static class JobVariables extends HashMap<String, String> {

		private static final long serialVersionUID = 1L;
		
	}
	
	static class JobVariablesConverter implements Converter {

		@SuppressWarnings("rawtypes")
		public boolean canConvert(Class aClass) {
			return JobVariables.class.equals(aClass);
		}

		public void marshal(Object aObject, HierarchicalStreamWriter aWriter,
				MarshallingContext aContext) {

		}

		/**
		 * Reads each variable child and its name and value children into the map; other children
		 * at either level are stepped into and out of without effect.
		 */
		public Object unmarshal(HierarchicalStreamReader aReader,
				UnmarshallingContext aContext) {
			
			JobVariables variables = 
				new JobVariables();
			
			while (aReader.hasMoreChildren()) {
				aReader.moveDown();
				if ("variable".equals(aReader.getNodeName())) {
					String value = "";
					String name = "";
					while (aReader.hasMoreChildren()) {
						aReader.moveDown();
						if ("name".equals(aReader.getNodeName()))
							name = aReader.getValue();
						if ("value".equals(aReader.getNodeName()))
							value = aReader.getValue();
						aReader.moveUp();
					}
					// A value that is empty or the literal text null is dropped, so that variable
					// is absent and lookups return the default; a variable with no name child is
					// stored under the empty key.
					if (value.equals("null") || value.equals(""))
						value = null;
					if (value != null)
						variables.put(name, value);
				}
				aReader.moveUp();
			}
			
			return variables;
		}
	}
}
