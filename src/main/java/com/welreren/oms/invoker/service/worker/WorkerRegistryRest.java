/*
 * Implements the worker registry as a REST client: register posts a descriptor to
 * serviceUrl/worker, update puts new properties to serviceUrl/worker/<id>, and unregister deletes
 * that resource, all through one HttpClient and one static XStream used for XML in both
 * directions. Register and update read a UTF-8 response whose root is an EOMSWrapper and return
 * its content. Each call turns a status of 400 or higher into a WorkerRegistryException carrying
 * the body, wraps any other failure in one, and releases the HTTP method in finally. Lookups and
 * listener methods are not served here and throw.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.service.rest.EOMSWrapper;
import com.welreren.oms.invoker.service.rest.EOMSWrapperConverter;
import com.welreren.oms.invoker.service.rest.WorkerConverterDetails;
import com.welreren.oms.invoker.service.rest.WorkerPropertiesConverter;
import com.welreren.oms.util.HttpMethodsUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkerRegistryRest implements WorkerRegistry{

	private static Log log = LogFactory.getLog( "eoms.invoker.worker-registry.rest" );
	/**
	 * Static, so every instance shares one configuration, set up once in the static block before
	 * any instance exists.
	 */
	private static final XStream XSTREAM = new XStream();

	static {
		// Deserialisation allow-list. It starts from no types, then admits null, primitives,
		// collections, maps, the listed classes and anything under com.welreren.oms. Any other
		// type in a response makes fromXML throw, and that surfaces as a WorkerRegistryException.
		XSTREAM.addPermission( NoTypePermission.NONE );
		XSTREAM.addPermission( NullPermission.NULL );
		XSTREAM.addPermission( PrimitiveTypePermission.PRIMITIVES );
		XSTREAM.allowTypeHierarchy( Collection.class );
		XSTREAM.allowTypeHierarchy( Map.class );
		XSTREAM.allowTypes( new Class[]{ String.class, Date.class, Properties.class, EOMSWrapper.class, WorkerDescriptor.class } );
		XSTREAM.allowTypesByWildcard( new String[]{ "com.welreren.oms.**" } );

		// The aliases map element names to types, eoms to EOMSWrapper, workers to List, worker to
		// WorkerDescriptor and properties to Properties, and apply when writing requests as well
		// as when reading responses.
		XSTREAM.registerConverter( new EOMSWrapperConverter() );
		XSTREAM.alias( "eoms", EOMSWrapper.class );

		XSTREAM.registerConverter( new WorkerConverterDetails() );
		XSTREAM.alias( "workers", List.class );
		XSTREAM.alias( "worker", WorkerDescriptor.class );

		XSTREAM.registerConverter( new WorkerPropertiesConverter() );
		XSTREAM.alias( "properties", Properties.class );
	}

	/**
	 * Both must be set before the first call; serviceUrl is used as a plain prefix with no
	 * separator added, so a trailing slash in it yields a double slash in each path.
	 */
	private HttpClient httpClient;
	private String serviceUrl;

	@Override
	@SuppressWarnings("unchecked")
	public synchronized WorkerDescriptor register(WorkerDescriptor aDescriptor) throws WorkerRegistryException {
		String url = serviceUrl + "/worker";
		PostMethod post = new PostMethod( url );
		try {

			StringRequestEntity entity = new StringRequestEntity( XSTREAM.toXML( aDescriptor ), "application/xml", "UTF-8" );
			post.setRequestEntity( entity );
			int status = httpClient.executeMethod( post );
			// Only statuses of 400 and above fail: 201 or a 3xx such as 302 goes on to parse the
			// body, whereas 404 or 500 throws with the response body in the message.
			if ( status >=  HttpStatus.SC_BAD_REQUEST ) {
				throw new WorkerRegistryException( "Register failed, url=\"" + url + "\", response=(" + status + ") " + post.getResponseBodyAsString() );
			}
			BufferedReader reader = new BufferedReader ( new InputStreamReader(post.getResponseBodyAsStream(), "UTF-8" ));
			// The cast expects an EOMSWrapper at the root; any other root, or a type outside the
			// allow-list, throws, and the Throwable handler turns that into a
			// WorkerRegistryException.
			WorkerDescriptor desc = ((EOMSWrapper<WorkerDescriptor>)XSTREAM.fromXML( reader ) ).getContent();
			log.info( "worker descriptor created[" + desc + "]" );
			return desc;
		} catch ( WorkerRegistryException e ) {
			throw e;
		} catch ( Throwable t ) {
			throw new WorkerRegistryException( t.getMessage(), t );
		} finally {
			// Releasing in finally frees the method on success and failure alike.
			HttpMethodsUtil.releaseSilently( post );
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized WorkerDescriptor update(long aID, Properties aProperties) throws WorkerRegistryException {
		// With aID 42 the request goes to serviceUrl followed by /worker/42.
		String url = serviceUrl + "/worker/" + String.valueOf( aID );
		PutMethod put = new PutMethod( url );
		try {
			// The Properties are written under the properties alias, and the reply is read the
			// same way as in register.
			String properties = XSTREAM.toXML( aProperties );
			StringRequestEntity entity = new StringRequestEntity( properties, "application/xml", "UTF-8" );
			put.setRequestEntity( entity );
			int status = httpClient.executeMethod( put );
			if ( status >=  HttpStatus.SC_BAD_REQUEST ) {
				throw new WorkerRegistryException( "Update failed, url=\"" + url + "\", response=(" + status + ") " + put.getResponseBodyAsString() );
			}
			BufferedReader reader = new BufferedReader ( new InputStreamReader(put.getResponseBodyAsStream(), "UTF-8" ));
			WorkerDescriptor desc = ((EOMSWrapper<WorkerDescriptor>)XSTREAM.fromXML( reader ) ).getContent();
			log.debug( "worker descriptor updated[" + aID + "]" );
			return desc;
		} catch ( WorkerRegistryException e ) {
			throw e;
		} catch ( Throwable t ) {
			throw new WorkerRegistryException( t.getMessage(), t );
		} finally {
			HttpMethodsUtil.releaseSilently( put );
		}
	}

	@Override
	public synchronized void unregister(long aID) throws WorkerRegistryException {
		String url = serviceUrl + "/worker/" + String.valueOf( aID );
		DeleteMethod delete = new DeleteMethod( url );
		try {
			// No body is read on success; the status alone decides the outcome.
			int status = httpClient.executeMethod( delete );
			if ( status >=  HttpStatus.SC_BAD_REQUEST ) {
				throw new WorkerRegistryException( "Unregister failed, url=\"" + url + "\", response=(" + status + ") " + delete.getResponseBodyAsString() );
			}
		} catch ( WorkerRegistryException e ) {
			throw e;
		} catch ( Throwable t ) {
			throw new WorkerRegistryException( t.getMessage(), t );
		} finally {
			HttpMethodsUtil.releaseSilently( delete );
		}
	}

	@Override
	public WorkerDescriptor getByID(long aID) throws WorkerRegistryException {
		// Lookups are not offered over REST; callers get the checked WorkerRegistryException,
		// while the listener methods below throw the unchecked UnsupportedOperationException.
		throw new WorkerRegistryException( "this method is not supported by REST-implementation" );
	}

	@Override
	public List<WorkerDescriptor> getAll() throws WorkerRegistryException {
		throw new WorkerRegistryException( "this method is not supported by REST-implementation" );
	}

	public void setHttpClient(HttpClient aHttpClient) { httpClient = aHttpClient; }
	public void setServiceUrl(String aServiceUrl) { serviceUrl = aServiceUrl; }

	@Override
	public void addListener(WorkerRegistryListener aListener) {
		throw new UnsupportedOperationException( "listeners are not supported yet for rest worker registry" );
	}

	@Override
	public void removeListener(WorkerRegistryListener aListener) {
		throw new UnsupportedOperationException( "listeners are not supported yet for rest worker registry" );
	}

	@Override
	public boolean hasListener(WorkerRegistryListener aListener) {
		throw new UnsupportedOperationException( "listeners are not supported yet for rest worker registry" );
	}

}
