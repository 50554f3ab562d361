/*
 * Runs a polling worker against a remote worker service defined in a Spring context: it
 * authenticates, advertises one capability, fetches work in a loop and reports every received
 * process as TERMINATED. run wraps doJob in an endless retry loop with a fixed 10 second pause,
 * and main wires it to the remote context with an optional timeout taken from the first argument.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.auth.AuthenticationService;
import com.welreren.oms.invoker.auth.SessionTokenAuthentication;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class ProcessConsumer implements Runnable{

	private static final String[] LOCAL_CONTEXT_FILES = new String[]{ "com/welreren/oms/invoker/spring/oms.local.xml" };
	private static final String[] REMOTE_CONTEXT_FILES = new String[]{ "com/welreren/oms/invoker/spring/oms.remote.xml" };
	private ClassPathXmlApplicationContext context;
	private long timeout;

	public ProcessConsumer(ClassPathXmlApplicationContext aContext) {
		context = aContext;
	}

	public static void main(String[] args) throws Exception {
		// Long.MIN_VALUE, like any negative value, means the sleep between empty polls comes from
		// the server's response.
		long timeout = Long.MIN_VALUE;
		if (args.length > 0) {
			timeout = Long.parseLong(args[0]);
		}
		ProcessConsumer consumer =  new ProcessConsumer(new ClassPathXmlApplicationContext(REMOTE_CONTEXT_FILES));
		consumer.setTimeout(timeout);
		consumer.run();
	}

	public void setTimeout(long aTimeout) {
		timeout = aTimeout;
	}

	public void run() {
		try {
			while(true) {
				try {
					doJob();
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					System.out.println("reconnect timeout: 10s");
					// The pause sits in finally, so it follows every failure of doJob; an
					// interrupt during it throws out of the inner try, ends the loop through the
					// outer catch and closes the context.
					Thread.sleep(10000);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if( context != null ) {
				context.close();
			}
		}
	}

	public void doJob() throws Exception {
		AuthenticationService auth =  (AuthenticationService)context.getBean("authenticationService");
		UsernamePasswordAuthenticationToken up = new UsernamePasswordAuthenticationToken("user", "password");
		SessionTokenAuthentication session = auth.authenticate(up);

		SecurityContext ctx =  SecurityContextHolder.createEmptyContext();
		// The session returned by the authentication service is installed in SecurityContextHolder
		// so that the following remote calls carry it.
		ctx.setAuthentication(session);
		SecurityContextHolder.setContext(ctx);
		System.out.println( "session:"+session.getCredentials()  );

		if( timeout >= 0 ) {
			System.out.println( "timeout: "+timeout );
		} else {
			System.out.println( "timeout is driven by server" );
		}
		WorkerServiceRemote service =  (WorkerServiceRemote)context.getBean("workerService");

		Set<WorkerCapability> capabilities = new HashSet<WorkerCapability>();
		WorkerCapability capability = new WorkerCapability();
		// A single capability with correlation ID 10 is the only work type requested, and the same
		// set is sent with every poll.
		capability.setCorrellationID( 10 );
		capabilities.add( capability );
		while( true ) {

			WorkRequest workRequest = new WorkRequest();
			workRequest.setCapabilities( capabilities );
			WorkResponse workResponse = service.getWork( workRequest );


			Set<WorkResponseEntry> entries = workResponse.getEntries();
			if( entries != null && !entries.isEmpty() ) {

				UpdateRequest updateRequest = new UpdateRequest();
				Set<ProcessUpdate> updates = new HashSet<ProcessUpdate>();
				updateRequest.setUpdates( updates );
				for( WorkResponseEntry entry:entries ) {
					System.out.println("new work for me -> correlationID:"+entry.getCorrellationID()+" processID: "+entry.getProcess().getID());
					// Each entry is acknowledged as TERMINATED without any work being run, and all
					// updates from one response go out in a single request.
					updates.add(  new ProcessUpdate( entry.getProcess().getID(), RuntimeProcessStatus.TERMINATED ) );
				}

				// The security context is set again with the same session before the update call.
				ctx =  SecurityContextHolder.createEmptyContext();
				ctx.setAuthentication(session);
				SecurityContextHolder.setContext(ctx);

				service.updateStatus( updateRequest );

			} else {
				// A timeout of 5000 sleeps 5 s after each empty poll, a timeout of 0 re-polls at
				// once, and a negative timeout uses the server's value; any result of 0 or less
				// skips sleeping.
				long sleep = ( timeout >= 0 )? timeout : workResponse.getSleep() ;

				if( sleep > 0 ) {
					System.out.println("nothing to do, sleep: "+sleep);
					Thread.sleep( sleep );
				}
			}
		}
	}

}
