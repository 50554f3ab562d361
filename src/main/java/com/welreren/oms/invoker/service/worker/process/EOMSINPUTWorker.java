/*
 * Starts the input worker through AbstractWorker.start. Its lifecycle callback installs a JVM-wide
 * URL stream handler factory once the worker properties are loaded. With that factory, sftp and
 * ftps URLs can be built and parsed, but opening a connection through them throws. Every other
 * protocol falls back to the JDK's default handlers.
 */
package com.welreren.oms.invoker.service.worker.process;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import java.util.Properties;

public class EOMSINPUTWorker {
	/**
	 * URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
	 * second call. This flag, checked inside the synchronized method, keeps repeated callbacks
	 * from calling it again.
	 */
	private static Boolean SFTP_HANDLER_INITED = Boolean.FALSE;

	private synchronized static void initSFTPURLHandler() throws Exception {
		if (!EOMSINPUTWorker.SFTP_HANDLER_INITED.booleanValue()) {
			// URI.toURL() of sftp and ftps job data needs a handler; the URL is only parsed, the
			// transfer goes through SFTPClient and FTPSClient
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				public URLStreamHandler createURLStreamHandler(String aProtocol) {
					// Returning null for any other protocol lets the JDK pick its built-in
					// handler.
					return "sftp".equalsIgnoreCase(aProtocol) || "ftps".equalsIgnoreCase(aProtocol) ? new URLStreamHandler() {
						protected URLConnection openConnection(URL aURL) {
							throw new UnsupportedOperationException(aURL + " is read by its client");
						}
					} : null;
				}
			});
			// The flag is set only after the factory call returns, so if installation fails a
			// later call will try again.
			SFTP_HANDLER_INITED = Boolean.TRUE;
		}
	}

	public static void main(String[] aArguments) throws Exception {
		String[] REMOTE_CONTEXT_FILES = {
				"com/welreren/oms/invoker/spring/eoms.invoker.client.xml",
				"spring/eoms.invoker.client.eoms-input.xml",
				"com/welreren/oms/invoker/spring/resource.factory.xml",
				"com/welreren/oms/invoker/spring/resource.eoms.xml",
				"com/welreren/oms/invoker/spring/resource.spooler.xml",
				"com/welreren/oms/invoker/spring/resource.local.xml" };

		// The callback runs after the properties are loaded, so the handler is in place before any
		// job data URI is converted to a URL.
		AbstractWorker.WorkerLifecycleCallback listener = new AbstractWorker.WorkerLifecycleCallback() {
			@Override
			public void onPropertiesLoaded(Properties aProperties) throws Exception {
				initSFTPURLHandler();
			}
		};

		AbstractWorker.start("eoms-input.properties", "input-worker", "eoms.invoker.worker.eoms-input", REMOTE_CONTEXT_FILES, "eoms-input.rcml", listener);
	}
}
