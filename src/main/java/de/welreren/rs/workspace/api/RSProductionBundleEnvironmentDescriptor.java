/*
 * Describes one runtime environment of a production bundle: a target platform, parameters, a
 * command line, and the result names, log names and return code kept with it. select picks the
 * first descriptor in a list whose platform fits the current operating system. buildCommandLine
 * fills the command line from a binary bundle.
 */
package de.welreren.rs.workspace.api;

import de.welreren.rs.bin.api.RSBinaryBundle;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class RSProductionBundleEnvironmentDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String version;
	private String platform;
	private String params = "";
	private Set<String> results;
	private Set<String> logs;
	private int returnCode = 0;
	
	/**
	 * Transient, so after deserialization it is null until buildCommandLine or setCommandLine runs
	 * again.
	 */
	private transient String commandLine;

	/**
	 * Returns the first match in list order, or null for a null list or no match. A descriptor
	 * without a platform matches everywhere, so list order decides which one wins.
	 */
	public static RSProductionBundleEnvironmentDescriptor select(java.util.List<RSProductionBundleEnvironmentDescriptor> aList) {
		if (null == aList) {
			return null;
		}
		RSProductionBundleEnvironmentDescriptor selected = null;
		for (RSProductionBundleEnvironmentDescriptor descriptor : aList) {
			if (descriptor.isPlatformMatched()) {
				selected = descriptor;
				break;
			}
		}
		return selected;
	}

	public boolean isPlatformMatched() {
		// This is a case-insensitive prefix test against os.name. With "Windows 10", platform
		// "win" matches and "linux" does not. A null platform becomes the empty prefix, which
		// always matches.
		return System.getProperty("os.name").toLowerCase().startsWith((null == platform) ? "" : platform.toLowerCase());
	}


	public String getName() {
		return name;
	}

	public void setName(String aName) {
		name = aName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String aVersion) {
		version = aVersion;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String aPlatform) {
		platform = aPlatform;
	}

	public void setParams(String aParams) {
		params = aParams;
	}

	public String getParams() {
		return params;
	}

	public String getCommandLine() {
		return commandLine;
	}

	public void buildCommandLine(RSBinaryBundle aBundle) {
		StringBuffer sb = new StringBuffer();
		sb.append(aBundle.getCmd());
		
		// if binary has args, use them...
		if ((null != aBundle.getArgs()) && (aBundle.getArgs().length() > 0)) {
			// Args follow one space only when non-empty: cmd "run" with args "-x" gives "run -x",
			// and empty or null args give just "run".
			sb.append(" ");
			sb.append(aBundle.getArgs());
		} 
		commandLine = sb.toString();
	}

	public void setCommandLine(String aCommandLine) {
		commandLine = aCommandLine;
	}

	public Set<String> getResults() {
		if (null == results) {
			results = new HashSet<String>();
		}
		return results;
	}

	public void setResults(Set<String> aResults) {
		results = aResults;
	}

	public Set<String> getLogs() {
		if (null == logs) {
			logs = new HashSet<String>();
		}
		return logs;
	}

	public void setLogs(Set<String> aLogs) {
		logs = aLogs;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int aReturnCode) {
		returnCode = aReturnCode;
	}
	

}
