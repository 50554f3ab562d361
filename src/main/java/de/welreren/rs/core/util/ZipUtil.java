package de.welreren.rs.core.util;

import de.welreren.rs.core.api.system.InterruptController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ZipUtil {

	private static final int K_64 = 1024 * 64;

	/**
	 * doZip() erzeugt rekursiv das zip-archiv, in das alle Elemente ("Files") des Quell-Pfads gepackt werden.
	 * Es wird der Pfad innerhalb des Archivs genutzt, der bereits bis zum Quell-Pfad führt.
	 * @param aSource Quelle für die zu packenden Elemente
	 * @param aPath Pfad im Archiv (aSourcePath ist bereits enthalten)
	 * @param aZipOut Archiv
	 * @throws Exception
	 */
	private static void doZip(File aSource, File aPath, ZipArchiveOutputStream aZipOut) throws Exception {
		// Directories get no entry of their own, so an empty directory is not stored. Each level
		// adds its name to the entry path.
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
			// With aPath null, the entry name is just the file name, at the archive root.
			String entryPath = new File(aPath, aSource.getName()).getPath();
			// Zip entry names use '/', so Windows separators are converted.
			if (File.separator.equals("\\")) {
				entryPath = entryPath.replace("\\", "/");
			}
			ZipArchiveEntry zipEntry = new ZipArchiveEntry(entryPath); 
			aZipOut.putArchiveEntry(zipEntry);
			byte[] buf = new byte[K_64];
			int len;
			while ((len = in.read(buf)) > 0) {
				aZipOut.write(buf, 0, len);
			}
			aZipOut.closeArchiveEntry();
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
		ZipArchiveOutputStream zipOut = null;
		try {
			zipOut = new ZipArchiveOutputStream(aTarget);
			// The source folder itself gets no entry, and its children become root entries. A
			// single source file becomes one root entry under its own name.
			if (aSource.isDirectory()) {
				for (File file : aSource.listFiles()) {
					doZip(file, null, zipOut);
				}				
			}
			else {
				doZip(aSource, null, zipOut);
			}
			zipOut.close();
		}
		finally {
			// Closing writes the central directory, which the archive needs in order to be read.
			// Errors on this repeated close are ignored.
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
	 * Varorgt das "Zippen" von Daten in einem Stream.
	 * Jedes Element (File) aus Quellordner (oder der Quellordner) wird in das Archiv als Root-Element eingefügt.
	 * @param aSource Quellordner mit den zu packenden Daten (Pfad wird nicht, jedoch jedes Element)
	 * @param aOutputStream OutputStream, in den die Daten zu zippen sind
	 * @throws Exception wenn die Quelle nicht vorhanden ist
	 */
	public static void zip(File aSource, OutputStream aOutputStream) throws Exception {
		if ((aSource == null) || (aOutputStream == null)) {
			throw new Exception("illegal null-file/null-outputstream");
		}
		if (!aSource.canRead()) {
			throw new Exception(new StringBuilder("cannot read from file[").append(aSource.getAbsolutePath()).append("]").toString());
		}
		ZipArchiveOutputStream zipOut = null;
		try {
			zipOut = new ZipArchiveOutputStream(aOutputStream);
			// Same layout as zip(File, File). Only the destination differs.
			if (aSource.isDirectory()) {
				for (File file : aSource.listFiles()) {
					doZip(file, null, zipOut);
				}				
			}
			else {
				doZip(aSource, null, zipOut);
			}
			zipOut.close();
		}
		finally {
			try {
				if (zipOut != null) {
					// Closing finishes the archive and also closes aOutputStream.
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
	    ZipFile zipFile = null;
	    InputStream in = null;
	    FileOutputStream out;
	    ZipArchiveEntry entry;
		try {
			try {
				zipFile = new ZipFile(aSource);
			}
			catch (IOException e) {
				throw new IOException(new StringBuilder("no valid zip-file[").append(aSource.getAbsolutePath()).append("]").toString(), e);
			}
			Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
		    while (entries.hasMoreElements()) {
		    	entry = entries.nextElement();
		    	File targetFile = new File(aTarget, entry.getName());
				// Einträge, die aus dem Ziel-Verzeichnis herausführen, werden abgelehnt
				String targetRoot = aTarget.getCanonicalPath();
				// Canonical paths resolve "..", so an entry like "../x" is rejected. The added
				// separator stops a sibling such as "/data/out2" from passing for the root
				// "/data/out".
				String targetPath = targetFile.getCanonicalPath();
				if (!targetPath.equals(targetRoot) && !targetPath.startsWith(targetRoot + File.separator)) {
					throw new IOException(new StringBuilder("illegal zip-entry[").append(entry.getName()).append("]").toString());
				}
				if (entry.isDirectory()) {
					targetFile.mkdirs();
					continue;
				}
	    		// File entries may come without their directory entries, so the parent directories
	    		// are created here.
	    		targetFile.getParentFile().mkdirs();
	    		out = null;
	    		in = null;
				try {
			        in = zipFile.getInputStream(entry);
					out = new FileOutputStream(targetFile);
					byte[] buf = new byte[K_64];
					int len;
					int cnt = 0;
					// The controller is polled before the 1st, 11th, 21st block and so on, which
					// is about every 640 KiB. On interrupt, the block just read is not written.
					while (((len = in.read(buf)) > 0) && ((cnt++ % 10 != 0) || (aInterruptController == null) || !aInterruptController.isInterrupted())) {
						out.write(buf, 0, len);
					}
					// This also catches an interrupt that arrives after the last poll. The
					// exception stops the remaining entries, and files already extracted stay.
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
		}
		finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				}
				catch (Throwable t) {
					// ignore
				}
			}
		}
	}

}
