/*
 * Serves the client's HTML start page by filling two classpath templates. Each GET first renders
 * the flash-vars template from the flashVarsContainer bean in the Spring web context. That text
 * then goes into the index template as the flashVars value, together with a title, an application
 * name and the version taken from the servlet context attributes "application" and "version". Both
 * parsed templates are cached in static fields shared by all instances. Any failure goes through
 * processException, which sends the exception's HTTP status or 500.
 */
package de.welreren.rs.server.http.data;

import com.xfltr.hapax.Template;
import com.xfltr.hapax.TemplateDictionary;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ClientIndexProviderServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * Parsed on first use by getIndexTemplate. If loading or parsing throws, the field stays null
	 * and the next request tries again.
	 */
	private static Template INDEX_TEMPLATE;

	private static Template FLASHVARS_TEMPLATE;

	/**
	 * Synchronized on the class so that concurrent first requests neither parse twice nor see a
	 * half-set field.
	 */
	private static synchronized Template getIndexTemplate() throws Exception {
		if (INDEX_TEMPLATE == null) {
			// A missing resource yields a null stream, so building the reader throws and the
			// request ends in processException.
			String templateString = readToString(new BufferedReader(new InputStreamReader(ClientIndexProviderServlet.class
					.getResourceAsStream("/de/welreren/rs/server/http/data/client-index.tpl"))));
			INDEX_TEMPLATE = Template.parse(templateString);
		}
		return INDEX_TEMPLATE;
	}

	private static synchronized Template getFlashVarsTemplate() throws Exception {
		if (FLASHVARS_TEMPLATE == null) {
			String templateString = readToString(new BufferedReader(new InputStreamReader(ClientIndexProviderServlet.class
					.getResourceAsStream("/de/welreren/rs/server/http/data/client-flashvars.tpl"))));
			FLASHVARS_TEMPLATE = Template.parse(templateString);
		}
		return FLASHVARS_TEMPLATE;
	}

	/**
	 * Matches case-insensitively; for example, "/RS-ADMIN" gives "RS-Admin". Null or any other
	 * context gives "unknown", and getApplication follows the same mapping.
	 */
	private String getTitle(String aContext) {
		if ("/rs".equalsIgnoreCase(aContext)) {
			return "RS";
		} else if ("/rs-admin".equalsIgnoreCase(aContext)) {
			return "RS-Admin";
		} else {
			return "unknown";
		}
	}

	private String getApplication(String aContext) {
		if ("/rs".equalsIgnoreCase(aContext)) {
			return "RSApplication";
		} else if ("/rs-admin".equalsIgnoreCase(aContext)) {
			return "RSAdmin";
		} else {
			return "unknown";
		}
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException {
		PrintWriter out = null;
		try {
			// Bean aus Spring-Kontext.
			ServletContext myContext = getServletContext();
			WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(myContext);
			// The bean is looked up on every request, so its current flag values are rendered. If
			// no web application context exists, ctx is null, this throws, and the request becomes
			// a 500.
			FlashVarsContainer flashVarsContainer = (FlashVarsContainer) ctx.getBean("flashVarsContainer");
			out = aResponse.getWriter();
			Template template = getFlashVarsTemplate();
			TemplateDictionary dictionary = TemplateDictionary.create();
			dictionary.put("useJSUpload", String.valueOf(flashVarsContainer.isUseJSUpload()));
			dictionary.put("staticBackground", String.valueOf(flashVarsContainer.isStaticBackground()));
			// Rendered to a string first because the whole result is inserted as one value into
			// the index template.
			String flashVars = template.renderToString(dictionary);
			template = getIndexTemplate();
			dictionary = TemplateDictionary.create();
			// If "application" is absent, both title and application fall back to "unknown".
			String applicationContext = (String) myContext.getAttribute("application");
			String version = (String) myContext.getAttribute("version");
			dictionary.put("flashVars", flashVars);
			dictionary.put("title", getTitle(applicationContext));
			dictionary.put("application", getApplication(applicationContext));
			dictionary.put("version", version);
			template.render(dictionary, out);
		} catch (Exception e) {
			// The finally block still closes the writer after the error has been sent.
			processException(e, aResponse);
			return;
		} finally {
			closeSilently(out);
		}
	}

	/**
	 * Read the whole input to a string.
	 * 
	 * @param aInput
	 *        The input to process. Must not be null.
	 * @return The read data.
	 * @throws IOException
	 *         Something fails during the processing.
	 */
	private static String readToString(Reader aInput) throws IOException {
		final StringBuilder buf = new StringBuilder();
		try {
			// Reads one char at a time until read returns -1, so the whole resource is held in
			// memory. The reader is closed even when reading fails.
			for (int c = aInput.read(); -1 != c; c = aInput.read()) {
				buf.append((char) c);
			}
			return buf.toString();
		} finally {
			aInput.close();
		}
	}

	/**
	 * Verarbeite eine Exception. Reset des respones und dann setzt, je nach Typ der ExceptionResponse. Ansonsten 500.
	 * 
	 * @param aException
	 *        Die aufgetretene Exception
	 * @param aResponse
	 *        Das http-response zum Senden der Fehlermeldung.
	 */
	protected void processException(Exception aException, HttpServletResponse aResponse) throws ServletException {
		// An exception that already carries a status keeps it; anything else is wrapped so its
		// HTTP code is 500.
		HttpStatusException exception = (aException instanceof HttpStatusException) ? (HttpStatusException) aException
				: new InternalServerErrorException(aException);
		try {
			// Discards any partly written body and headers so the error does not mix with template
			// output. On a committed response the reset failure is ignored, and sendError then
			// throws, which becomes a ServletException.
			resetResponseBufferSilently(aResponse);
			aResponse.sendError(exception.getHttpCode(), exception.getMessage());
			log.error(exception.getMessage(), exception);
		} catch (Exception ex1) {
			throw new ServletException(ex1);
		}
	}

	/**
	 * Wenn Response gesetzt, dann setze die Response zurueck.
	 * 
	 * @param aResponse
	 *        The response to reset
	 */
	protected static final void resetResponseBufferSilently(HttpServletResponse aResponse) {
		// Every Throwable from reset is swallowed so that error handling continues.
		if (aResponse != null) {
			try {
				aResponse.reset();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Close a closeable save without any expections.
	 * 
	 * @param aCloseable
	 *        A stream to close
	 */
	protected static final void closeSilently(Closeable aCloseable) {
		// Every Throwable from close is swallowed so cleanup never hides the original failure.
		if (aCloseable != null) {
			try {
				aCloseable.close();
			} catch (Throwable t) {
			}
		}
	}

}
