/*
 * Wraps an intercepted call and is used as AspectJ around advice through handleRemoteCall. It runs
 * the call via proceed(), then logs the signature with the elapsed time. When the performance
 * logger has info enabled, it also writes a semicolon-separated line of the form 1;<start
 * time>;<signature>;<milliseconds>. An RSException passes through unchanged after logging, while
 * any other Throwable is logged and wrapped in a new RSException, so callers only ever see that
 * type.
 */
package de.welreren.rs.server.service.remote;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;

/**
 * simple AOP aufruf um evtl. exceptions zu handeln
 */
public class RemoteHandler extends RSAbstractService {
	protected Log performanceLogger;
	protected SimpleDateFormat formatter;
	
	public RemoteHandler () {
		super();
		this.performanceLogger = LogFactory.getLog(getClass().getCanonicalName()+"-Performance");
		this.formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	public Object handleRemoteCall(ProceedingJoinPoint aCall) throws RSException {
		try {
			long start = System.currentTimeMillis();
			Object result = aCall.proceed();
			long stop = System.currentTimeMillis();
			String signature = aCall.getSignature() != null ? aCall.getSignature().toShortString() : "(unknown call signature)";
			log.info(signature + " - " + TimeUtil.getTimeDeltaInSeconds(start, stop));
			if (performanceLogger.isInfoEnabled()) {
				String startTime;
				// SimpleDateFormat is not thread-safe and this one formatter is shared by all
				// concurrent calls, hence the lock.
				synchronized (formatter) {
					startTime = formatter.format(new Date(start));
				}
				performanceLogger.info("1;"+startTime+";"+signature+";"+(stop - start));
			}
			return result;
		}
		catch (RSException e) {
			log.error(e.toString(),e);
			throw e;
		}
		catch (Throwable t) {
			log.error(t.getMessage(),t);
			throw new RSException(t);
		} 

	}

} // RemoteHandler
