/*
 * Runs a round trip: marshals a TestClass with blub set and an empty AnotherTestClass to
 * runtime/test.xml in UTF-8, reads it back and prints fields in brackets, so a null shows as
 * [null]. Both custom converters are registered on the shared XStream in a static block, before
 * main runs.
 */
package de.welreren.rs.core.xstream;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;

public class NullConverterTest {
	
	public static final XStream XSTREAM = XStreamFactory.getXStream();
	public static final int k64 = 64 * 1024;
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
	
	static {
		XSTREAM.registerConverter(new AnotherTestClassConverter());
		XSTREAM.registerConverter(new TestClassConverter());
	}
	
	public static void main(String[] aArgs) throws Exception {
		
		PrintWriter writer = null;
		TestClass testClass = new TestClass();
		testClass.setBlub("xxx");
		testClass.setAnOther(new AnotherTestClass());
		try {
			// getWriter has already written the XML declaration and a newline, so toXML appends
			// the document after them.
			writer = getWriter(new File("runtime/test.xml"));
			XSTREAM.toXML(testClass, writer);
		} finally {
			closeWriter(writer);
		}
		
		Reader reader = null;
		try {
			reader = getReader(new File("runtime/test.xml"));
			testClass = (TestClass) XSTREAM.fromXML(reader);
			System.out.println("[" + testClass.getBla() + "]");
			System.out.println("[" + testClass.getBlub() + "]");
			System.out.println("[" + testClass.getOther() + "]");
			System.out.println("[" + testClass.getAnOther().getSpam() + "]");
		} finally {
			closeReader(reader);
		}
	}
	
	private static PrintWriter getWriter(File aFile) throws Exception {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(aFile, false), "UTF-8"));
		writer.write(XML_HEADER);
		writer.write("\n");
		return writer;
	}
	
	/**
	 * Close failures are swallowed, so the finally block never replaces an exception thrown by
	 * toXML.
	 */
	private static void closeWriter(PrintWriter aWriter) throws Exception {
		if (aWriter != null) {
			try {
				aWriter.close();
			} catch (Throwable t) {
				// nothing
			}
		}
	}
	
	private static Reader getReader(File aFile) throws Exception {
		// Uses the same UTF-8 charset the writer used, so non-ASCII text survives the round trip.
		return new InputStreamReader(new FileInputStream(aFile), "UTF-8");
	}
	
	private static void closeReader(Reader aReader) throws Exception {
		if (aReader != null) {
			try {
				aReader.close();
			} catch (Throwable t) {
				// nothing
			}
		}
	}
	
}
