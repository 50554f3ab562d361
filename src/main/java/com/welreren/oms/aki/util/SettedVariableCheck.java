/*
 * Checks the runner settings and derives the effective timeout. The version must be "2.00", the
 * sleep interval non-negative, the command name non-empty, and the file at path plus separator
 * plus name must exist. The timeout is property "-t" plus the offset, else the default plus the
 * offset.
 */
package com.welreren.oms.aki.util;

import com.welreren.oms.aki.AKIServiceException;

import java.io.File;
import java.util.Map;

public class SettedVariableCheck {
	public int checkSettedVariables(Map<String,String> aProperties, String aVersion, int aSleepInterval, String aExecuteCmdName, String aExecutePath, String aExecuteFileName, int aTimeoutDefault, int aTimeoutMinForNetXOM, int aTimeoutOffset) throws Exception {

		if (!aVersion.equals("2.00") )
			throw new AKIServiceException("not able to handle version " + aVersion);
		if (aSleepInterval < 0)
			throw new AKIServiceException("SleepInterval not specified");
		if (aExecuteCmdName.equals("") )
			throw new AKIServiceException("Command for ExecuteFile not specified");
		// Every failure here, including the not-found check, is rethrown as a new exception
		// carrying only the message.
		try {
			File f = new File(aExecutePath + File.separator + aExecuteFileName);
			if (!f.exists() )
				throw new AKIServiceException("not able to locate Execute-File " + f.getAbsolutePath());
		} catch (Exception e) {
			throw new AKIServiceException(e.getMessage());
		}

		int timeout;
		if (aProperties.containsKey("-t")) {
			try {
				// Example: "-t"="30" with offset 5 gives 35; a non-numeric value is rejected.
				timeout = Integer.parseInt(aProperties.get("-t")) + aTimeoutOffset;
			} catch (NumberFormatException e) {
				throw new AKIServiceException("no valid format of property '-t', has to be int");
			}
		} else {
			// A default of zero or less counts as unset, so "-t" becomes mandatory.
			if (aTimeoutDefault > 0) {
				timeout = aTimeoutDefault + aTimeoutOffset;
			} else {
				throw new AKIServiceException("not able to set a timeout -> set timeoutDefault >0 or specify property '-t'");
			}
		}

		// Match ignores case, e.g. "runNetXOM.sh"; with minimum 60 a timeout of 35 is rejected,
		// while exactly 60 passes.
		if (aExecuteFileName.toLowerCase().indexOf("netxom") >= 0 ) {
			if (timeout < aTimeoutMinForNetXOM)
				throw new AKIServiceException("Timeout too low for NetXOM, has to be greater than " + aTimeoutMinForNetXOM);
		}

		return timeout;
	}
}
