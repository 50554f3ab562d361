/*
 * Maps a file name to a content type by its ending. A fixed list of entries is built once in the
 * static initializer and scanned in insertion order. The first entry whose extension ends the name
 * supplies the type; if none matches, the caller's default is returned.
 */
package de.welreren.rs.workspace.http.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ContentTypeUtil {
	/**
	 * Scanned in insertion order, so when two entries could match, the earlier one wins.
	 */
	private static final List<ContentTypeEntry> ENTRIES;
	
	static {
		ENTRIES = new ArrayList<ContentTypeEntry>();
		
		ENTRIES.add(new ContentTypeEntry("application/pdf", new String[] { "pdf" }));
		ENTRIES.add(new ContentTypeEntry("text/plain", new String[] { "txt" }));
		ENTRIES.add(new ContentTypeEntry("text/xml", new String[] { "xml" }));
		ENTRIES.add(new ContentTypeEntry("image/jpg", new String[] { "jpg" }));
		ENTRIES.add(new ContentTypeEntry("image/gif", new String[] { "gif" }));
		ENTRIES.add(new ContentTypeEntry("image/png", new String[] { "png" }));
		ENTRIES.add(new ContentTypeEntry("image/gif", new String[] { "gif" }));
	}
	
	/**
	 * The suffix match is case-sensitive and needs no dot: "scan.png" gives image/png, "scan.PNG"
	 * gives the default, and a null name also gives the default.
	 */
	public static String getContentTypeByFileName(String aFileName, String aDefaultContentType) {		
		ContentTypeEntry entry = null;
		
		Iterator<ContentTypeEntry> it = ENTRIES.iterator();
		
		while(it.hasNext()) {
			ContentTypeEntry next = it.next();
			
			if(next.match(aFileName) == true) {
				entry = next;
				break;
			}
		}
		
		return entry != null ? entry.type : aDefaultContentType;
	}
	
	private static class ContentTypeEntry {
		private final Set<String> extensions;
		private final String type;
		
		public ContentTypeEntry(String aType, String[] aExtensions) {
			type = aType;
			
			extensions = new HashSet<String>();
			
			for(String next : aExtensions)
				extensions.add(next);
		}
		
		/**
		 * Returns true if the name ends with any of this entry's extensions; a null name never
		 * matches.
		 */
		private boolean match(String aFileName) {
			if(aFileName == null)
				return false;
						
			Iterator<String> it = extensions.iterator();
			
			while(it.hasNext()) {
				String next = it.next();
				
				if(aFileName.endsWith(next) == true)
					return true;
			}
			
			return false;
		}
	}
}
