/*
 * Remote worker-service client that talks XML over HTTP POST. getWork and updateStatus each
 * serialize their request with the shared XSTREAM instance and send it through executeMethod,
 * which attaches basic credentials. A status of 400 or more becomes an exception, and any other
 * response is unwrapped by readObject from its "eoms" envelope. setServiceUrl, setUser,
 * setPassword and setHttpClient must all be called before either request method. Exceptions raised
 * inside a request are wrapped in WorkerServiceException, and the HTTP method is released in every
 * case.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.service.rest.EOMSWrapper;
import com.welreren.oms.invoker.service.rest.EOMSWrapperConverter;
import com.welreren.oms.invoker.service.rest.ProcessConverter;
import com.welreren.oms.invoker.service.rest.jersey.UpdateRequestConverter;
import com.welreren.oms.invoker.service.rest.jersey.UpdateResponseConverter;
import com.welreren.oms.invoker.service.rest.jersey.WorkRequestConverter;
import com.welreren.oms.invoker.service.rest.jersey.WorkResponseConverter;
import com.welreren.oms.util.HttpMethodsUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class WorkerServiceRemoteRestImpl implements WorkerServiceRemote {
	private String serviceUrl;
	private String user;
	private String password;
	private HttpClient httpClient;

	/**
	 * One XStream instance is shared by every instance and thread, and the static block below
	 * configures it once.
	 */
	private static final XStream XSTREAM = new XStream();
	static {
		// Denying every type first means fromXML can only build the types allowed in the lines
		// that follow.
		XSTREAM.addPermission(NoTypePermission.NONE);
		XSTREAM.addPermission(NullPermission.NULL);
		XSTREAM.addPermission(PrimitiveTypePermission.PRIMITIVES);
		XSTREAM.addPermission(ArrayTypePermission.ARRAYS);
		XSTREAM.allowTypeHierarchy(Collection.class);
		XSTREAM.allowTypeHierarchy(Map.class);
		XSTREAM.allowTypes(new Class[] { String.class, Date.class, BigDecimal.class, BigInteger.class });
		// Project types are allowed so the registered converters can return the request, response
		// and wrapper classes.
		XSTREAM.allowTypesByWildcard(new String[] { "com.welreren.oms.**" });

		XSTREAM.registerConverter(new WorkRequestConverter());
		XSTREAM.alias("workRequest", WorkRequest.class);

		XSTREAM.registerConverter(new WorkResponseConverter());
		XSTREAM.alias("workResponse", WorkResponse.class);

		XSTREAM.registerConverter(new UpdateRequestConverter());
		XSTREAM.alias("updateRequest", UpdateRequest.class);

		XSTREAM.registerConverter(new UpdateResponseConverter());
		XSTREAM.alias("updateResponse", UpdateResponse.class);

		XSTREAM.registerConverter(new EOMSWrapperConverter());
		XSTREAM.alias("eoms", EOMSWrapper.class);

		XSTREAM.alias("process", ProcessConverter.class);
	}

	@Override
	public WorkResponse getWork(WorkRequest aRequest) throws WorkerServiceException {
		Long workerId = aRequest.getWorkerID();
		// This check runs before the try block, so a missing worker ID reaches the caller as a
		// plain RuntimeException, not a WorkerServiceException.
		if (workerId == null) {
			throw new RuntimeException("worker-id can't be null");
		}

		// For example, worker ID 7 gives serviceUrl + "/worker/7/getWork".
		String url = this.serviceUrl + "/worker/" + String.valueOf(workerId) + "/getWork";
		PostMethod post = new PostMethod(url);
		try {
			StringRequestEntity entity = new StringRequestEntity(XSTREAM.toXML(aRequest), "application/xml", "UTF-8");
			post.setRequestEntity(entity);

			int status = this.executeMethod(post);

			// Only statuses of 400 and above count as failure; any lower status, including a
			// redirect, goes to readObject to be parsed.
			if (status >= 400) {
				throw new Exception("Getting work for worker[" + workerId + "] failed, url=\"" + url + "\", response=(" + status + ") " + post.getResponseBodyAsString());
			} else {
				// A body whose root is not an EOMSWrapper, or whose content is not a WorkResponse,
				// fails the cast and is wrapped in WorkerServiceException.
				WorkResponse response = (WorkResponse) readObject(post.getResponseBodyAsStream());
				return response;
			}
		} catch (Exception e) {
			throw new WorkerServiceException(e);
		} finally {
			// Releasing in finally returns the connection to the HttpClient whether parsing
			// succeeded or not.
			HttpMethodsUtil.releaseSilently(post);
		}
	}

	@Override
	public UpdateResponse updateStatus(UpdateRequest aRequest) throws WorkerServiceException {
		String url = this.serviceUrl + "/process-list/updateStatus";
		PostMethod post = new PostMethod(url);
		try {
			StringRequestEntity entity = new StringRequestEntity(XSTREAM.toXML(aRequest), "application/xml", "UTF-8");
			post.setRequestEntity(entity);

			int status = this.executeMethod(post);
			if (status >= 400) {
				throw new Exception("Updating processes has failed, url=\"" + url + "\", response=(" + status + ") " + post.getResponseBodyAsString());
			} else {
				UpdateResponse response = (UpdateResponse) readObject(post.getResponseBodyAsStream());
				return response;
			}
		} catch (Exception e) {
			throw new WorkerServiceException(e);
		} finally {
			HttpMethodsUtil.releaseSilently(post);
		}
	}

	/**
	 * Credentials are rebuilt on each call, so later setUser or setPassword calls take effect.
	 * They are stored in the shared client state for any scope, and also sent up front as an
	 * Authorization header so the first request is authenticated without waiting for a challenge.
	 */
	private int executeMethod(HttpMethod aMethod) throws HttpException, IOException {
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(this.user, this.password);
		this.httpClient.getState().setCredentials(AuthScope.ANY, credentials);
		aMethod.setRequestHeader("Authorization", BasicScheme.authenticate(credentials, "US-ASCII"));
		return this.httpClient.executeMethod(aMethod);
	}

	public void setServiceUrl(String aServiceUrl) {
		this.serviceUrl = aServiceUrl;
	}

	public void setUser(String aUser) {
		this.user = aUser;
	}

	public void setPassword(String aPassword) {
		this.password = aPassword;
	}

	public void setHttpClient(HttpClient aHttpClient) {
		this.httpClient = aHttpClient;
	}

	/**
	 * The body is decoded as UTF-8, the root element must map to EOMSWrapper, and only its content
	 * is returned. Try-with-resources closes the reader and with it the response stream.
	 */
	private static Object readObject(InputStream aStream) throws UnsupportedEncodingException, IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(aStream, "UTF-8"))) {
			EOMSWrapper wrapper = (EOMSWrapper) XSTREAM.fromXML(reader);
			return wrapper.getContent();
		}
	}
}
