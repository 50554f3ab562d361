/*
 * Reads a text file in which each line holds four double-quoted, comma-separated fields: name,
 * bold flag, italic flag and psName. Lines that share a name are grouped into one RSFont, and each
 * psName is filed as regular, bold, italic or bold-italic by the two flags. A malformed line
 * aborts the whole parse with an exception that names the line and the file.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.workspace.api.RSFont;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FontParser {
	private final File fontFile;
	
	public FontParser(File aFontFile) {
		fontFile = aFontFile;
	}
	
	public List<RSFont> parse() throws Exception {
		Map<String, RSFont> fonts = new HashMap<String, RSFont>();
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new FileReader(fontFile));
			
			String line = null;
			while((line=reader.readLine()) != null) {
				// The limit of 4 keeps any further separators inside the last part. "Arial", "1",
				// "0", "Arial-BoldMT" splits into four parts, with the opening quote still on the
				// first part and the closing quote still on the last.
				String[] parts = line.split("\"\\s*,\\s*\"", 4);
				
				if (parts.length<4) throw new Exception("illegal line[" + line + "] in fonts-file[" + fontFile.getAbsolutePath() + "]");
				
				int pos = 0;
				// Drops everything up to and including the first quote of the first part. A part
				// with no quote, or with nothing after the quote, is rejected.
				if ( (pos=parts[0].indexOf("\""))==-1||pos+1>=parts[0].length() ) throw new Exception("illegal line[" + line + "] in fonts-file[" + fontFile.getAbsolutePath() + "]");
				parts[0] = parts[0].substring(pos+1, parts[0].length());

				// Cuts the last part at its first quote. pos==0 means an empty psName and is
				// rejected.
				if ( (pos=parts[3].indexOf("\""))==-1||pos==0 ) throw new Exception("illegal line[" + line + "] in fonts-file[" + fontFile.getAbsolutePath() + "]");
				parts[3] = parts[3].substring(0, pos);

				String name = parts[0].trim();
				String boldString = parts[1].trim();
				String italicString = parts[2].trim();
				String psName = parts[3].trim();
				
				if (name.length()==0) throw new Exception("illegal line[" + line + "] in fonts-file[" + fontFile.getAbsolutePath() + "]");
								
				RSFont font = null;
				if ((font=fonts.get(name))==null) {
					font = new RSFont();
					font.setName(name);
					fonts.put(name, font);
				}
				
				// Only the exact string "1" counts as set; "true", "yes" or an empty flag all mean
				// not set.
				boolean bold = boldString.equals("1");
				boolean italic = italicString.equals("1");
				
				if (!bold&&!italic) {
					font.addRegular(psName);
					continue;
				};
				
				if (bold&&!italic) {
					font.addBold(psName);
					continue;
				};
				
				if (!bold&&italic) {
					font.addItalic(psName);
					continue;
				};
				
				// Reached only when both flags are "1".
				font.addBoldItalic(psName);
			};
		}finally {
			if (reader!=null) try { reader.close(); }catch (Throwable ignore) {}
		}
		
		// The list order comes from the HashMap, not from the order of the file.
		return new ArrayList<RSFont>(fonts.values());
	}
}
