/*
 * Base for XStream converters, with shared helpers that write and read process statuses,
 * timestamps, averages and optional string elements in one fixed text form. Subclasses implement
 * canConvert, marshal and unmarshal and call these helpers so payloads share the same status words
 * and timestamp layout. Both formatters are created on first use and then kept per converter
 * instance.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class AbstractConverter implements Converter {
	private DecimalFormat df;
	private SimpleDateFormat dateFormat;
	/**
	 * Day-first, 24-hour, second precision with no zone, so a round trip drops milliseconds and
	 * uses the default time zone.
	 */
	public static final String TIMESTAMP_FORMAT = "dd.MM.yyyy HH:mm:ss";
	
	/**
	 * Helper method for formatting string for XML
	 */
	protected String asXMLSafeString(String aString) {
		if (aString == null) {
			return aString;
		}
		// Only angle brackets are escaped; null is returned unchanged.
		aString = aString.replace("<", "&lt;");
		aString = aString.replace(">", "&gt;");
		return aString;
	}
	
	protected String fromXMLSafeString(String aString) {
		if (aString == null) {
			return aString;
		}
		
		aString = aString.replace("&lt;", "<");
		aString = aString.replace("&gt;", ">");
		return aString;
	}
	
	protected DecimalFormat getAverageDecimalFormat() {
		if (df == null) {
			// US locale fixes a dot as separator; the pattern keeps at most four fraction digits
			// and drops trailing zeros, e.g. 1.23456 gives 1.2346 and 2.0 gives 2.
			df = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
			df.applyPattern("#.####");
		}
		return df;
	}
	
	protected String formatAverage(double aAverage) {
		return getAverageDecimalFormat().format(aAverage);
	}
	
	private SimpleDateFormat getSimpleDateFormat() {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
		}
		return dateFormat;
	}
	
	protected void addProcessStatus(HierarchicalStreamWriter aWriter, String aTag, ProcessStatus aStatus) {
		aWriter.startNode(aTag);
		// ACTIVE is written as activated and every other status as its lowercase name, e.g.
		// SCHEDULED becomes scheduled.
		switch (aStatus) {
		case ACTIVE:
			aWriter.setValue("activated");
			break;
		default:
			aWriter.setValue(aStatus.toString().toLowerCase());
			break;
		}
		aWriter.endNode();
	}
	
	/**
	 * Any text other than scheduled or activated, compared ignoring case, maps to TERMINATED.
	 */
	protected ProcessStatus getProcessStatus(String aStatusString) {
		if (aStatusString.equalsIgnoreCase("scheduled")) {
			return ProcessStatus.SCHEDULED;
		}
		else if (aStatusString.equalsIgnoreCase("activated")) {
			return ProcessStatus.ACTIVE;
		}
		else {
			return ProcessStatus.TERMINATED;
		}
	}
	
	protected void addDate(HierarchicalStreamWriter aWriter, String aTag, Date aDate) {
		// A null date writes no element at all, not an empty one.
		if (aDate == null) {
			return;
		}
		aWriter.startNode(aTag);
		aWriter.setValue(getSimpleDateFormat().format(aDate));
		aWriter.endNode();
	}
	
	protected void addString(HierarchicalStreamWriter aWriter, String aTag, String aValue) {
		if (aValue != null) {
			aWriter.startNode(aTag);
			aWriter.setValue(aValue);
			aWriter.endNode();
		}
	}
	
	/**
	 * Unparseable text yields null instead of an exception.
	 */
	protected Date parseDate(String aDateString) {
		try {
			Date date = this.getSimpleDateFormat().parse(aDateString);
			return date;
		}
		catch (ParseException e) {
		}
		return null;
	}
}
