/*
 * Helpers shared by the submit and job-status elements. sendUpdate wraps the given properties in a
 * single RUNNING update for the current process and sends it to the worker service under the
 * process instance's own authentication. setUpAuth, setAuth and tearDownAuth manage this thread's
 * security context around calls to the EOMS input services. toJobID turns a request or other value
 * into a job id string.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.eoms;

import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.UpdateResponse;
import com.welreren.oms.invoker.service.worker.WorkerServiceRemote;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;

import de.welreren.eoms.input.JobDataRequestBody;
import de.welreren.eoms.input.JobStatusRequestBody;
import de.welreren.eoms.input.Request;
import de.welreren.eoms.input.SubmitJobRequestBody;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class EOMSInputUtil {

	/**
	 * aWaitForNextUpdate is passed through on the update; both elements use 30000 ms.
	 */
	public static UpdateResponse sendUpdate(ProcessInstance aProcessInstance, Map<String, Object> aProperties, long aWaitForNextUpdate) throws Exception {
		WorkerServiceRemote service = aProcessInstance.getWorkerService();
		UpdateRequest updateRequest = new UpdateRequest();
		Set<ProcessUpdate> updates = new HashSet<ProcessUpdate>();
		updateRequest.setUpdates(updates);
    ProcessUpdate update = new ProcessUpdate(aProcessInstance.getProcess().getID(), RuntimeProcessStatus.RUNNING);
    update.setProperties(aProperties);
    update.setWaitForNextUpdate(aWaitForNextUpdate);
    updates.add(update);
		try {
		  // Process-instance auth is set up and torn down around the remote call, which leaves
		  // this thread without the caller's context afterwards.
		  aProcessInstance.setUpAuth();
		  UpdateResponse updateResponse = service.updateStatus(updateRequest);
		  return updateResponse;
		} finally {
		  aProcessInstance.tearDownAuth();
		}
	}
	
	public static Authentication setUpAuth(AuthenticationManager aManger, String aUser, String aPassword) throws Exception {
		// Authentication failures from the manager propagate to the caller; nothing is installed
		// in that case.
		Authentication auth = aManger.authenticate(new UsernamePasswordAuthenticationToken(aUser, aPassword));
		// A fresh context is installed instead of changing the current one in place.
		SecurityContext ctx = SecurityContextHolder.createEmptyContext();
		ctx.setAuthentication(auth);
		SecurityContextHolder.setContext(ctx);
		return auth;
	}

	/**
	 * Reinstalls a token obtained earlier from setUpAuth without authenticating again.
	 */
	public static void setAuth(Authentication aAuth) {
		SecurityContext ctx = SecurityContextHolder.createEmptyContext();
		ctx.setAuthentication(aAuth);
		SecurityContextHolder.setContext(ctx);
	}
	
	public static void tearDownAuth() {
		SecurityContextHolder.clearContext();
	}
	
	/**
	 * Returns null only for null input. A Request with a submit, status or data body yields that
	 * body's job id; a plain String is returned unchanged.
	 */
	public static String toJobID(Object aObject) {
		if (aObject == null) return null;
		String id = null;
		if (aObject instanceof Request) {
			Object b = ((Request<?>)aObject).getBody();
			if (b instanceof SubmitJobRequestBody) {
				id = ((SubmitJobRequestBody)b).getJobID();
			} else if (b instanceof JobStatusRequestBody) {
				id = ((JobStatusRequestBody)b).getJobID();
			} else if (b instanceof JobDataRequestBody) {
				id = ((JobDataRequestBody)b).getJobID();
			}
		}
		// Falls back to toString when the object is not a Request, its body is another type, or
		// the body's job id is null.
		id = id == null ? aObject.toString() : id;
		return id;
	}

}
