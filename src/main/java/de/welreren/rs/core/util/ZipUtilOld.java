package de.welreren.rs.core.util;

import de.welreren.rs.core.api.system.InterruptController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtilOld {

	private static final int K_64 = 1024 * 64;

	/**
	 * doZip() erzeugt rekursiv das zip-archiv, in das alle Elemente ("Files") des Quell-Pfads gepackt werden.
	 * Es wird der Pfad innerhalb des Archivs genutzt, der bereits bis zum Quell-Pfad führt.
	 * @param aSource Quelle für die zu packenden Elemente
	 * @param aPath Pfad im Archiv (aSourcePath ist bereits enthalten)
	 * @param aZipOut Archiv
	 * @throws Exception
	 */
	private static void doZip(File aSource, File aPath, ZipOutputStream aZipOut) throws Exception {
		// Directories get no entry of their own, so empty directories are not stored.
		if (aSource.isDirectory()) {
			File subPath = new File(aPath, aSource.getName());
			for (File file : aSource.listFiles()) {
				doZip(file, subPath, aZipOut);
			}
			return;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(aSource);
			// The name comes from File.getPath() with the platform separator turned into '/'.
			// With aPath null it is the bare file name.
			ZipEntry zipEntry = new ZipEntry(new File(aPath, aSource.getName()).getPath().replace(File.separatorChar, '/'));
			aZipOut.putNextEntry(zipEntry);
			byte[] buf = new byte[K_64];
			int len;
			while ((len = in.read(buf)) > 0) {
				aZipOut.write(buf, 0, len);
			}
			aZipOut.closeEntry();
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (Throwable t) {
				// ignore
			}
		}
	}
	
	/**
	 * Zippen von Dateien/Verzeichnissen (inklusive aller Unterverzeichnisse) des Quellordners, sodass im Archiv der Quellordner selbst
	 * in die Ebene vom Archiv-Root gelegt wird.
	 * @param aSource Quellordner mit den zu packenden Inhalten
	 * @param aTarget Archivdatei, die zu erzeugen bzw. zu überschreiben ist
	 * @throws Exception
	 */
	public static void zip(File aSource, File aTarget) throws Exception {
		if ((aSource == null) || (aTarget == null)) {
			throw new Exception("illegal null-file/target");
		}
		if (!aSource.canRead()) {
			throw new Exception(new StringBuilder("cannot read from file[").append(aSource.getAbsolutePath()).append("]").toString());
		}
		ZipOutputStream zipOut = null;
		try {
			zipOut = new ZipOutputStream(new FileOutputStream(aTarget));
			// Children of a source folder become root entries, and the folder itself gets no
			// entry.
			if (aSource.isDirectory()) {
				for (File file : aSource.listFiles()) {
					doZip(file, null, zipOut);
				}				
			}
			else {
				doZip(aSource, null, zipOut);
			}
			zipOut.close();
			zipOut = null;
		}
		finally {
			// Closing writes the central directory, which the archive needs in order to be read.
			try {
				if (zipOut != null) {
					zipOut.close();
				}
			}
			catch (Throwable t) {
				// ignore
			}
		}
	}
	
	/**
	 * Zip-File-Inhalt direkt entpacken in den Zielordner, der als Verzeichnis vorhanden zu sein hat.
	 * @param aSource Zip-File (muss als Datei vorhanden sein)
	 * @param aTarget Ziel-Verzeichnis (muss bereits als Verzeichnis vorhanden sein)
	 * @throws Exception
	 */
	public static void unzip(File aSource, File aTarget) throws Exception {
		unzip(aSource, aTarget, null);
	}
	
	/**
	 * Zip-File-Inhalt direkt entpacken in den Zielordner, der als Verzeichnis vorhanden zu sein hat.
	 * @param aSource Zip-File (muss als Datei vorhanden sein)
	 * @param aTarget Ziel-Verzeichnis (muss bereits als Verzeichnis vorhanden sein)
	 * @aInterruptController kann null sein, oder wird jeden 10. Block angesprochen - dann kann der Vorgang (wird ein Abbruch angezeigt) "interrupted" werden
	 * @throws Exception
	 */
	public static void unzip(File aSource, File aTarget, InterruptController aInterruptController) throws Exception {
		if ((aSource == null) || (aTarget == null)) {
			throw new Exception("illegal null-file/target");
		}
		if (!aSource.canRead()) {
			throw new Exception(new StringBuilder("cannot read from file[").append(aSource.getAbsolutePath()).append("]").toString());
		}
		if (!aSource.isFile()) {
			throw new Exception(new StringBuilder("source is no file[").append(aSource.getAbsolutePath()).append("]").toString());
		}
		if (!aTarget.isDirectory()) {
			throw new Exception(new StringBuilder("target is no directory[").append(aTarget.getAbsolutePath()).append("]").toString());
		}
	    ZipInputStream zipIn = null;
	    FileOutputStream out;
	    ZipEntry entry;
		try {
			// Entries are read in stream order from their local headers, while ZipUtil uses the
			// central directory.
			zipIn = new ZipInputStream(new FileInputStream(aSource));
			while ((entry = zipIn.getNextEntry()) != null) {
				File targetFile = new File(aTarget, entry.getName());
				// Einträge, die aus dem Ziel-Verzeichnis herausführen, werden abgelehnt
				String targetRoot = aTarget.getCanonicalPath();
				String targetPath = targetFile.getCanonicalPath();
				// Canonical paths resolve "..", so "../x" is rejected. The added separator stops
				// "/data/out2" from passing for the root "/data/out".
				if (!targetPath.equals(targetRoot) && !targetPath.startsWith(targetRoot + File.separator)) {
					throw new Exception(new StringBuilder("illegal zip-entry[").append(entry.getName()).append("]").toString());
				}
				if (entry.isDirectory()) {
					targetFile.mkdirs();
				}
				else {
		    		// Parent directories are created because file entries may come before, or
		    		// without, their directory entries.
		    		targetFile.getParentFile().mkdirs();
		    		out = null;
					try {
						out = new FileOutputStream(targetFile);
						byte[] buf = new byte[K_64];
						int len;
						int cnt = 0;
						// read returns -1 at the end of the current entry. The controller is
						// polled before the 1st, 11th, 21st block and so on. On interrupt, the
						// block just read is not written.
						while (((len = zipIn.read(buf)) > 0) && ((cnt++ % 10 != 0) || (aInterruptController == null) || !aInterruptController.isInterrupted())) {
							out.write(buf, 0, len);
						}
						// This also catches an interrupt that arrives after the last poll. The
						// exception ends extraction, and files already written stay.
						if (aInterruptController != null && aInterruptController.isInterrupted()) {
							throw new RuntimeException("interrupted unzip");
						}
					}
					finally {
						try {
							if (out != null) {
								out.close();
							}
						}
						catch (Throwable t) {
							// ignore
						}
					}
		    	}
				zipIn.closeEntry();
		    }
		}
		finally {
			try {
				if (zipIn != null) {
					zipIn.close();
				}
			}
			catch (Throwable t) {
				// ignore
			}
		}
	}

}
