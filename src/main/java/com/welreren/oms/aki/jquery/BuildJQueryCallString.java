/*
 * Builds the command-line string for a job query: the command name, then each job ID, then each
 * property as key and value, all joined by the given separator.
 */
package com.welreren.oms.aki.jquery;

import com.welreren.oms.aki.AKIServiceException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BuildJQueryCallString {
	
	Logger logger = Logger.getLogger("oms.aki.jquery.Build-JobQuery-String");
	
	private final String executeCmdName;
	private final String blank;
	
	public BuildJQueryCallString(String aExecuteCmdName, String aBlank) {
		executeCmdName = aExecuteCmdName;
		blank = aBlank;
	}
	
	public String build(List<String> aJobs, Map<String,String> aProperties) throws Exception {
		StringBuffer jQueryCall = new StringBuffer(executeCmdName);
		String propertyKey;

		logger.debug("building JobQuery-Call-String");
		for(int i=0; i < aJobs.size(); i++) {
			String job = aJobs.get(i);
			// The caller splits this string on whitespace, so a job with whitespace would become
			// several arguments; a leading dash is refused so no job can look like an option key.
			if (job == null || containsWhitespace(job) || job.startsWith("-")) {
				throw new AKIServiceException("Job-Id at position "+(i+1)+" is not allowed : "+job);
			}
			jQueryCall.append(blank);
			jQueryCall.append(job);
		}
		
		Iterator<String> it = aProperties.keySet().iterator();
		while(it.hasNext()) {
			propertyKey = it.next();
			String propertyValue = aProperties.get(propertyKey);
			if ((propertyKey != null && containsWhitespace(propertyKey)) || (propertyValue != null && containsWhitespace(propertyValue))) {
				throw new AKIServiceException("Property "+propertyKey+" has a not allowed Value : "+propertyValue);
			}
			// Example with separator " ": command jq, jobs A and B and property -t 30 give "jq A B
			// -t 30"; properties follow the map's iteration order.
			jQueryCall.append(blank+propertyKey+blank+propertyValue);
		}
		logger.debug("end of building JQuery-Call-String");
		return jQueryCall.toString();
	}
	
	private static boolean containsWhitespace(String aValue) {
		return aValue.matches("(?s).*\\s.*");
	}
}
