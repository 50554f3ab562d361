package com.welreren.oms.aki.util;

import com.welreren.oms.aki.AKIServiceException;

public class SplitResult {
	/**
	 * "2.00 my\ file x" yields ["2.00", "my\ file", "x"].
	 */
	public String[] split(String aResultLine, String aVersion, int aParamCount) throws Exception {
		try {


			// escaped blanks are kept out of the whitespace split and restored afterwards
			aResultLine = aResultLine.replace("\\ ", "\u0000");

			// Leading whitespace produces an empty first element, which then fails the version
			// check.
			String[] results = aResultLine.split("\\s+");

			for (int i = 0; i < results.length; i++) {
				results[i] = results[i].replace("\u0000", "\\ ");
			}
			if (results.length < aParamCount ) {
				throw new AKIServiceException("too few submit parameter : " + results.length + " (" + aResultLine + ")");
			}

			if (!results[0].equals(aVersion) ) {
				throw new AKIServiceException("no featured version : " + results[0]);
			}
			return results;
		} catch (Exception e) {
			// Every failure, including the checks above, is rethrown with this prefix.
			throw new AKIServiceException("error during Result-Splitting " + e.toString());
		}
	}
}
