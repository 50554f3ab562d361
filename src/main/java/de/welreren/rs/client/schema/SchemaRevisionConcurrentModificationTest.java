/*
 * Checks that concurrent lock-and-update cycles on one schema revision lose no writes, using the
 * revision's description as a decimal counter. Setup saves the original description and writes
 * "0", each increment adds one under the held lock, the check expects threads times iterations,
 * and teardown restores the description if setup finished. Every service call first sets the
 * authentication on the current thread's security context.
 */
package de.welreren.rs.client.schema;

import de.welreren.rs.client.AbstractConcurrentModificationTest;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;

import org.springframework.security.core.context.SecurityContextHolder;

public class SchemaRevisionConcurrentModificationTest extends AbstractConcurrentModificationTest<RSRevision<RSSchemaContent>> {
	@Override
	protected void releaseLocks(RSRevision<RSSchemaContent> aRevision) {
		try {
			// This is repeated before each call because, under the holder's default strategy, the
			// security context belongs to the calling thread.
			SecurityContextHolder.getContext().setAuthentication(authentication);
			service.releaseSchemaRevisionLocks(aRevision.getID(), aRevision.getLocks());
		}catch(Exception e) {
			log.warn("can't release schema-revision locks: " + e.getMessage());
		}
	}

	@Override
	protected RSRevision<RSSchemaContent> lock(String aID) {
		try {
			SecurityContextHolder.getContext().setAuthentication(authentication);
			return service.lockSchemaRevision(aID);
		}catch(Exception e) {
			// Any failure gives null instead of an exception, so callers see a failed lock as a
			// null revision.
			return null;
		}
	}
	
	private void updateLockedOrReleaseLocks(RSRevision<RSSchemaContent> aRevision) throws Exception {
		try {
			SecurityContextHolder.getContext().setAuthentication(authentication);
			service.updateLockedSchemaRevision(aRevision);
		}catch(Exception e) {
			// The locks are freed before rethrowing, so a failed update does not leave the
			// revision locked.
			releaseLocks(aRevision);
			throw e;
		}
	}

	@Override
	protected void setUpTestObject() throws Exception {
		SecurityContextHolder.getContext().setAuthentication(authentication);
		RSRevision<RSSchemaContent> sr = service.lockSchemaRevision(id);
		description = sr.getDescription();
		sr.setDescription("0");
		updateLockedOrReleaseLocks(sr);
		setUpComplete = true;
	}

	@Override
	protected void tearDownTestObject() throws Exception {
		if(setUpComplete) {
			SecurityContextHolder.getContext().setAuthentication(authentication);
			RSRevision<RSSchemaContent> sr = service.lockSchemaRevision(id);
			sr.setDescription(description);
			updateLockedOrReleaseLocks(sr);
		}
	}

	@Override
	protected void incrementTestObjectCounter(RSRevision<RSSchemaContent> aRevision) throws Exception {
		int cnt = Integer.parseInt(aRevision.getDescription());
		cnt++;
		aRevision.setDescription(String.valueOf(cnt));
		SecurityContextHolder.getContext().setAuthentication(authentication);
		service.updateLockedSchemaRevision(aRevision);
	}

	@Override
	protected void checkTestObject() throws Exception {
		SecurityContextHolder.getContext().setAuthentication(authentication);
		RSRevision<RSSchemaContent> sr = service.getSchemaRevisionByID(id);
		int cnt = Integer.parseInt(sr.getDescription());
		// For example, 4 threads with 25 iterations expect 100; any lost update leaves the count
		// lower and fails the run.
		int expected = threads * iterations;
		String msg = "schema-revision[" + id + "] threads[" + threads + "] interations[" + iterations + "] updates[" + cnt + "/" + expected + "] -> ";
		if(cnt != expected) throw new RuntimeException(msg + "FAILED");
		log.info(msg + "PASSED");
	}
}
