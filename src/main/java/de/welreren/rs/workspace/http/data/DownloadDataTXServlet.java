/*
 * Streams either a page background image or the import data of a txform revision. processItem
 * requires the "txform-revision" parameter and exactly one of "item" or "import-data", and loads
 * the revision through the txformRevisionServiceSecured bean. For import data the storage id is
 * the content's data locator; for an item it is the given id, after checking that the id is the
 * background-image locator of one of the revision's pages. The chosen item is then read through a
 * reader from dataReaderFactory and copied to the response.
 */
package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.http.BadRequestException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSTXFormPage;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;

/**
 * Servlet returning a background image or the import data of a txform revision
 */
public class DownloadDataTXServlet extends AbstractDownloadDataServlet {
	private static final long serialVersionUID = 1L;
			
	public static final String TXFORM_REVISION_KEY = "txform-revision";
	public static final String STORAGE_ITEM_KEY = "item";
	public static final String IMPORT_DATA_KEY = "import-data";
	
	@Override
	protected void processItem(HttpServletResponse aResponse, Map aParameterMap, WebApplicationContext aCtx) throws Exception {
		OutputStream out = null;
		InputStream in = null;
		
		try {
			String txformRevisionID = getParameter(aParameterMap, TXFORM_REVISION_KEY, "no txform-revision id");
			
			String storageItemID = getOptionalParameter(aParameterMap, STORAGE_ITEM_KEY);
			// Only the presence of a non-empty "import-data" value matters; its content is never
			// read.
			String importData = getOptionalParameter(aParameterMap, IMPORT_DATA_KEY);
			
			// These two checks together require exactly one of the two parameters.
			if(storageItemID == null && importData == null) {
				throw new BadRequestException("missing item or import-data");
			}
			
			if(storageItemID != null && importData != null) {
				throw new BadRequestException("either item or import-data can be used");
			}
			
			TXFormRevisionService txformRevisionService = (TXFormRevisionService) aCtx.getBean("txformRevisionServiceSecured");
			RSRevision<RSTXFormContent> loaded = txformRevisionService.getByID(txformRevisionID);
			
			if(loaded == null)
				throw new BadRequestException("unknown txform-revision[" + txformRevisionID + "]");

			String itemID;
			
			if(importData != null) {
				if(loaded.getContent() == null || loaded.getContent().getDataLocator() == null)
					throw new BadRequestException("no import data in txform-revision[" + txformRevisionID + "]");				
					
				itemID = loaded.getContent().getDataLocator();
			}
			else {
				// Only ids referenced by this revision's pages can be fetched through this path;
				// revision content of null leaves found false and the request is rejected.
				boolean found = false;

				// the item must be the background image of one of the revision's pages
				if(loaded.getContent() != null) {
					Iterator<RSTXFormPage> it = loaded.getContent().getTxformPages().iterator();
					
					while(it.hasNext()) {
						RSTXFormPage next = it.next();
						
						// Compared with equals, so the locator must match the requested id
						// exactly.
						if(next.getBgImageLocator() != null && next.getBgImageLocator().equals(storageItemID)) {
							found = true;
							break;
						}
					}
				}
									
				if(found == false)
					throw new BadRequestException("no such image-locator[" + storageItemID + "] in txform-revision[" + txformRevisionID + "]");

				itemID = storageItemID;	
			}
			
			DataReader<StorageItem> reader = dataReaderFactory.getReader(null);
			StorageItem item = reader.getItem(itemID);
			
			if(item == null)
				throw new BadRequestException("data[" + itemID + "] from txform-revision[" + txformRevisionID + "] not available");
			
			// Only import data is sent as an attachment, and no content type is set for either
			// case.
			if(importData != null)
				aResponse.setHeader("Content-Disposition", "attachment; filename=" + item.getFileName());
			
			File file = reader.getFile(itemID);
			in = new FileInputStream(file);
			out = aResponse.getOutputStream();

			byte[] buf = new byte[64 * 1024];
			int len;

			// Copies in 64 KiB chunks until read returns -1 at end of stream.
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
