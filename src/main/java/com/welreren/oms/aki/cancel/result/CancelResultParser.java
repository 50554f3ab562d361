/*
 * Turns one cancel result line into an AKICancelResult by splitting it into six values and setting
 * each one, in a fixed order, through the matching setter found by reflection. Each value must
 * fully match its pattern before it is set, and integer fields take "-" as -1 where their pattern
 * allows it. Any failure ends the parse with an AKIServiceException naming the field and the whole
 * line.
 */
package com.welreren.oms.aki.cancel.result;

import com.welreren.oms.aki.AKICancelResult;
import com.welreren.oms.aki.AKIServiceException;
import com.welreren.oms.aki.util.SplitResult;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class CancelResultParser {
	
	private Logger logger = Logger.getLogger("oms.aki.cancel.result.Result-Parser");
	
	private final String version;
	
	/**
	 * Insertion order matters: the nth key pairs with the nth split value and the nth pattern in
	 * ALLOWED_CANCEL_RESULT, and its class picks the setter's parameter type, so Integer.TYPE
	 * finds a setter taking int.
	 */
	private static LinkedHashMap<String, Class<?>> CANCEL_RESULT_FIELD = new LinkedHashMap<String, Class<?>>();
	
	static {
		CANCEL_RESULT_FIELD.put("Version", java.lang.String.class);
		CANCEL_RESULT_FIELD.put("JobStateCode", Integer.TYPE);
		CANCEL_RESULT_FIELD.put("ClassCode", Integer.TYPE);
		CANCEL_RESULT_FIELD.put("AreaCode", Integer.TYPE);
		CANCEL_RESULT_FIELD.put("ResultCode", Integer.TYPE);
		CANCEL_RESULT_FIELD.put("Message", java.lang.String.class);
	}
	
	private static final int NO_RESULT_REPLACE_VALUE = -1;
	private static final String NO_RESULT_STRING = "-";

	private static final String SETTER = "set";
	private static final String[] ALLOWED_CANCEL_RESULT = {
		"2\\.00",
		"[1-8]",
		"[1-4]",
		"[1-5]|-",
		"[1-5]|-",
		".+"
	};
	
	private static final int CANCEL_RESULT_PARAM_COUNT = ALLOWED_CANCEL_RESULT.length;
	
	public CancelResultParser(String aVersion) {
		version = aVersion;
	}
	
	public AKICancelResult parseCancelResult(String aResultLine) throws Exception {
		AKICancelResult cancelResult = new AKICancelResult();
		logger.debug("parsing result line");
		logger.debug(aResultLine);
		String[] results;
		try { 
			results = new SplitResult().split(aResultLine, version, CANCEL_RESULT_PARAM_COUNT);
		} catch (AKIServiceException e) {
			throw new AKIServiceException(e.getMessage());
		}
		// Pairing is by index, so a field added without a pattern, or a pattern without a field,
		// makes every parse fail here.
		if(CANCEL_RESULT_FIELD.size()!=CANCEL_RESULT_PARAM_COUNT) {
			throw new AKIServiceException("The count of the allow-definitions is different to the count of defined fields"+CANCEL_RESULT_PARAM_COUNT+"/"+CANCEL_RESULT_FIELD.size());
		}
		int count = 0;
		Iterator<String> it = CANCEL_RESULT_FIELD.keySet().iterator();
		while(it.hasNext()) {
			String field = "";
			try {
				field = it.next();
				// matches needs the whole value to fit, so Version must be 2.00, ClassCode 1 to 4,
				// and Message at least one character; too few values raise an index error that is
				// wrapped below.
				if (results[count].matches(ALLOWED_CANCEL_RESULT[count])) {
					Method resultSetter = AKICancelResult.class.getMethod(SETTER+field, CANCEL_RESULT_FIELD.get(field));
					if(CANCEL_RESULT_FIELD.get(field).equals(Integer.TYPE)) {
						// Only AreaCode and ResultCode accept "-": for example "-" for ResultCode
						// calls setResultCode(-1), while "3" calls setResultCode(3).
						if(results[count].equals(NO_RESULT_STRING)) {
							resultSetter.invoke(cancelResult, NO_RESULT_REPLACE_VALUE);
						}
						else {
							try {
								resultSetter.invoke(cancelResult, Integer.parseInt(results[count]));	
							} catch (NumberFormatException e) {
								throw new AKIServiceException(field+" has a not allowed Value : "+results[count]+" should be a Number");	
							}
						}
					}
					else {
						resultSetter.invoke(cancelResult, results[count]);
					}
				}
				else {
					throw new AKIServiceException(field+" has a not allowed Value : "+results[count]+" should match "+ALLOWED_CANCEL_RESULT[count]);	
				}
			} catch (Exception e) {
				throw new AKIServiceException("Error setting Result for field "+field+" in line "+aResultLine+" / "+e.toString());
			}
			count++;
		}
		logger.debug("Result parsed");
		return cancelResult;
	}
}
