/*
 * Writes a plain-text build log to one file. The constructor opens the file, replacing any earlier
 * content, and writes a first line naming the bundle, schema, txform and their revisions. After
 * that, the start, end and cancel methods each add one timestamped line, with a null message
 * written as empty. close must be called to release the file.
 */
package de.welreren.rs.workspace.service.production.builder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class ProductionBundleBuilderLogger {
	private final File logFile;
	private final PrintWriter out;

	public ProductionBundleBuilderLogger(File aLogFile, String aBundleID, String aSchema, String aSchemaRevision,
			String aTxform, String aTxformRevision) throws IOException {
		logFile = aLogFile;
		out = new PrintWriter(new FileWriter(logFile));
		print("created Logger", new StringBuilder()
			.append("bundle[").append(aBundleID).append("] ")
			.append("schema[").append(aSchema).append("] ")
			.append("schemarevision[").append(aSchemaRevision).append("] ")
			.append("txform[").append(aTxform).append("] ")
			.append("txformrevision[").append(aTxformRevision).append("]")
			.append("").toString());
	}

	private void print(String aAction, String aMessage) {
		// Line format is the current date, the action, a dash and the message.
		out.println(new Date() + " " + aAction + " - " + aMessage);
	}

	public void startBuild(String aMessage) {
		print("start build", aMessage == null ? "" : aMessage);
	}

	public void endBuild(String aMessage) {
		print("end build", aMessage == null ? "" : aMessage);
	}

	public void cancelBuild(String aMessage) {
		print("cancel build", aMessage == null ? "" : aMessage);
	}

	/**
	 * Close errors are swallowed, so calling close cannot fail the surrounding build.
	 */
	public void close() {
		if (out != null) {
			try {
				out.close();
			} catch (Throwable ex) {
				// ignore
			}
		}
	}
}
