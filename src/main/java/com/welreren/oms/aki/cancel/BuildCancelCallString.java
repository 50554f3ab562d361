package com.welreren.oms.aki.cancel;

import com.welreren.oms.aki.AKIServiceException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Class builds the Cancel-Call-String out of the given
 * call-properties and a list of Job-Ids.
 * 
 */
public class BuildCancelCallString {

	/**
	 * Logger for this class.
	 */
	Logger logger = Logger.getLogger("oms.aki.jquery.Build-Cancel-String");
	
	/**
	 * Whitespace separates the arguments of the command line.
	 */
	private static final Pattern WHITESPACE = Pattern.compile("\\s");
	
	/**
	 * The name of the command call on cmd-level.
	 */
	private final String executeCmdName;
	
	/**
	 * Blank String that is used for String Building in the <code>build()</code>-method.
	 */
	private final String blank;

	/**
	 * Injection-Constructor for a Build-Cancel-String-object .
	 * 
	 * @param aExecuteCmdName The name of the command call on cmd-level.
	 * @param aBlank Blank for String Building.
	 */
	public BuildCancelCallString(String aExecuteCmdName, String aBlank) {
		this.executeCmdName = aExecuteCmdName;
		this.blank = aBlank;
	}

	/**
	 * Builds the Cancel-Call-String out of the given
 	 * call-properties and a list of Job-Ids.
 	 * 
	 * @param aJobs List of Job-Ids.
	 * @param aProperties Properties used for Call.
	 * @return Cancel-Call-String
	 * @throws Exception
	 */
	public String build(List<String> aJobs, Map<String, String> aProperties) throws Exception {
		
		// set the build-command
		StringBuffer cancelCall = new StringBuffer(executeCmdName);
		logger.debug("building Cancel-Call-String");
			
		//  add Job-numbers
		for (int i = 0; i < aJobs.size(); i++) {
			String job = aJobs.get(i);
			// The caller splits the finished string at whitespace, so an id with a blank would
			// become two arguments and one starting with '-' would read as an option. A null id
			// passes and is appended as the text null.
			if (containsWhitespace(job) || (job != null && job.startsWith("-"))) {
				throw new AKIServiceException("Invalid Job-Id at position " + (i + 1) + " : " + job);
			}
			cancelCall.append(blank);
			cancelCall.append(job);
		}
		
		// add mapping options and the corresponding values
		String property;
		for(Iterator<String> it = aProperties.keySet().iterator(); it.hasNext();) {
			property = it.next();
			String value = aProperties.get(property);
			if (containsWhitespace(property) || containsWhitespace(value)) {
				throw new AKIServiceException("Invalid value for option " + property + " : " + value);
			}
			// Example: command cancel, jobs A1 and B2, option -m=1 give "cancel A1 B2 -m 1".
			// Options follow the map's iteration order; a null value is written as null.
			cancelCall.append(blank + property + blank + value);
		}
		
		logger.debug("end of building Cancel-Call-String");
		
		// return String
		return cancelCall.toString(); 
	}
	
	/**
	 * Checks whether the given argument would be split into several
	 * arguments on the command line.
	 * 
	 * @param aArgument the argument to check
	 * @return true if the argument contains whitespace
	 */
	private static boolean containsWhitespace(String aArgument) {
		// Null counts as no whitespace. \s matches the same ASCII set the caller splits on, so the
		// check and the split agree.
		return aArgument != null && WHITESPACE.matcher(aArgument).find();
	}
	
}
