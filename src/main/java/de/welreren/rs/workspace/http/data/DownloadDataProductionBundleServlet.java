/*
 * Streams the stored data file of a production bundle as a download. It replaces the security
 * check with one that requires ROLE_RS_PRODUCTION and implements processItem. processItem reads
 * the single bundle id from the "productionbundle" parameter and loads the bundle through the
 * productionBundleService bean. It then resolves the bundle's data locator through a reader from
 * dataReaderFactory and copies the file to the response as an attachment. Missing or unresolvable
 * input raises BadRequestException, and both streams are closed in the finally block.
 */
package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.http.BadRequestException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.production.ProductionBundleService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;

/**
 * Servlet zum Download des Datenbereichs eiens ProductionBundles
 */
public class DownloadDataProductionBundleServlet extends AbstractDownloadDataServlet {
	private static final long serialVersionUID = 1L;
	
	public static final String PRODUCTIONBUNDLE_KEY = "productionbundle";
	
	@Override
	protected void checkSecurityContext() throws Exception {
		SecurityContext ctx = SecurityContextHolder.getContext(); 
		Authentication auth = ctx.getAuthentication();
		
		if(auth == null)
			throw new BadCredentialsException("unauthorized access");
			
		Iterator it = auth.getAuthorities().iterator();
			
		while(it.hasNext()) {
			GrantedAuthority authority = (GrantedAuthority) it.next();
			
			if(authority.getAuthority().equals("ROLE_RS_PRODUCTION") == true)
				return;
		}
		
		throw new BadCredentialsException("unauthorized access");		
	}
	
	
	@Override
	protected void processItem(HttpServletResponse aResponse, Map aParameterMap, WebApplicationContext aCtx) throws Exception {
		OutputStream out = null;
		InputStream in = null;
		
		try {
			String bundleID = null;
			
			// Exactly one value is required: a null map, an absent key or an empty array give "no
			// production-bundle id", and two or more values give "multiple production-bundle ids".
			// A single empty string is passed on as the id.
			if(aParameterMap == null || aParameterMap.get(PRODUCTIONBUNDLE_KEY) == null || ((String[]) aParameterMap.get(PRODUCTIONBUNDLE_KEY)).length == 0) {
				throw new BadRequestException("no production-bundle id");
			}
			else
				if(((String[]) aParameterMap.get(PRODUCTIONBUNDLE_KEY)).length > 1) {
					throw new BadRequestException("multiple production-bundle ids");
				}
				else
					bundleID = ((String[]) aParameterMap.get(PRODUCTIONBUNDLE_KEY))[0];			
			
			ProductionBundleService bundleService = (ProductionBundleService) aCtx.getBean("productionBundleService");
			RSProductionBundle loaded = bundleService.getByID(bundleID);
			
			if(loaded == null)
				throw new BadRequestException("unknown bundle[" + bundleID + "]");
				
			if(loaded.getDataLocator() == null)
				throw new BadRequestException("no data for bundle[" + bundleID + "]");			

			// The item is looked up first so that a missing entry becomes a 400-style
			// BadRequestException and its file name can be used, before the file itself is opened
			// for the same locator.
			DataReader<StorageItem> reader = dataReaderFactory.getReader(null);
			StorageItem item = reader.getItem(loaded.getDataLocator());
			
			if(item == null)
				throw new BadRequestException("data[" + loaded.getDataLocator() + "] not available for bundle[" + bundleID + "]");			

			aResponse.setHeader("Content-Disposition", "attachment; filename=" + item.getFileName());
				
			File file = reader.getFile(loaded.getDataLocator());
			in = new FileInputStream(file);
			out = aResponse.getOutputStream();

			// Copies in 64 KiB chunks; read returns -1 at end of stream, which ends the loop.
			byte[] buf = new byte[64 * 1024];
			int len;

			while((len = in.read(buf, 0, buf.length)) > 0) 
				out.write(buf, 0, len);				
		} finally {
			// Close failures are swallowed so they cannot replace an exception already thrown in
			// the try block.
			if(out != null)
				try { out.close(); } catch(Throwable e) { /* ignore */ }  
			if(in != null)
				try { in.close(); } catch(Throwable e) { /* ignore */ }	
		}
	}

}
