/*
 * Holds the description of a binary bundle (name, version, platform, data locator, command and
 * argument strings, plus a property map) and offers helpers to check placeholders, match versions
 * against wildcard patterns and build a one-line trace string. The supported runtime environments
 * have no field of their own: they are stored in the property map under a fixed key, and a missing
 * or empty entry reads back as a single MERGED entry.
 */
package de.welreren.rs.bin.api;

import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RSBinaryBundle extends RSEntity {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Key in the property map under which the supported runtime set is stored.
	 */
	private static String SUPPORTED_RUNTIME_ENVIRONMENT_KEY = "supported-runtime-environment";
	/**
	 * Placeholder tokens accepted in cmd or args, kept with their ${ } braces; the set is filled
	 * once in the static block below.
	 */
	private static final Set<String> ALLOWED_PLACEHOLDERS = new HashSet<String>(); 
	
	static {
		ALLOWED_PLACEHOLDERS.add("${home}");
		ALLOWED_PLACEHOLDERS.add("${bin}");
		ALLOWED_PLACEHOLDERS.add("${binary}");
		ALLOWED_PLACEHOLDERS.add("${prod}");
		ALLOWED_PLACEHOLDERS.add("${production}");
		ALLOWED_PLACEHOLDERS.add("${inputdata}");
		ALLOWED_PLACEHOLDERS.add("${params}");
	}
	
	/**
	 * Return true if the given aPlaceHolder is allowed within the cmd or args string of a binary bundle  
	 */
	public static boolean isAllowedPlaceHolder(String aPlaceHolder) {
		// Exact, case-sensitive match: "${home}" is allowed, but "home" or "${HOME}" is not.
		return ALLOWED_PLACEHOLDERS.contains(aPlaceHolder);
	}
	
	private String name;
	private String version;
	private String platform;
	private String description;
	private String dataLocator;
	private RSProperties properties;
	private String cmd;
	private String args;
	
	public String getName() {
		return name;
	}
	
	public void setName(String aName) {
		this.name = aName;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String aVersion) {
		this.version = aVersion;
	}

	/**
	 * Fluent variant of setVersion that returns this bundle so calls can be chained.
	 */
	public RSBinaryBundle version(String aVersion) {
		setVersion(aVersion);
		return this;
	}
	
	public String getPlatform() {
		return platform;
	}
	
	public void setPlatform(String aPlatform) {
		this.platform = aPlatform;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String aDescription) {
		this.description = aDescription;
	}
	
	public String getDataLocator() {
		return dataLocator;
	}
	
	public void setDataLocator(String aDataLocator) {
		this.dataLocator = aDataLocator;
	}

	/**
	 * Created lazily, so callers never get null, even after setProperties(null).
	 */
	public RSProperties getProperties() {
		if (properties == null) {
			properties = new RSProperties();
		}
		return properties;
	}

	public void setProperties(RSProperties aProperties) {
		properties = aProperties;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String aCmd) {
		this.cmd = aCmd;
	}

	public String getArgs() {
		return args;
	}

	public void setArgs(String aArgs) {
		this.args = aArgs;
	}

	public void setSupportedRuntimeEnvironment(Set<String> aSet) {
		getProperties().put(SUPPORTED_RUNTIME_ENVIRONMENT_KEY, aSet);
	}

	@SuppressWarnings("unchecked")
	public Set<String> getSupportedRuntimeEnvironment() {
		// Whatever is stored under the key is cast to Set, so a non-Set value there causes a
		// ClassCastException.
		Object val = getProperties().get(SUPPORTED_RUNTIME_ENVIRONMENT_KEY);
		if ((val != null) && ! ((Set<?>) val).isEmpty()) {
			return (Set<String>) val;
		}
		// A new set is built on each call, so changes to the default set are not kept in the
		// properties.
		return getDefaultSupportedRuntimeEnvironment();
	}
	
	private Set<String> getDefaultSupportedRuntimeEnvironment() {
		Set<String> set = new HashSet<String>();
		set.add("MERGED");
		return set;
	}
	
	/**
	 * Entries are sorted before they are appended, so the trace is stable whatever the set's
	 * order, e.g. " runtime[A, MERGED]".
	 */
	private void traceSupportedRuntime(StringBuffer aBuffer) {
		aBuffer.append(" runtime[");
		List<String> list = new ArrayList<String>(getSupportedRuntimeEnvironment());
		Collections.sort(list);
		for (Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
			aBuffer.append(iterator.next());
			if (iterator.hasNext()) {
				aBuffer.append(", ");
			}
		}
		aBuffer.append("]");
	}
	
	@Override
	public String toString() {
		// Yields, for example, "id|name|1.2|linux data[loc] runtime[MERGED]"; unset values print
		// as null.
		StringBuffer sb = new StringBuffer();
		sb
			.append(getID()).append("|")
			.append(getName()).append("|")
			.append(getVersion()).append("|")
			.append(getPlatform())
			.append(" data[").append(getDataLocator()).append("]")
			;
		traceSupportedRuntime(sb);
		return sb.toString();
	}

	/**
	 * Removes leading zeros from numeric parts and keeps other parts as they are, e.g.
	 * "01.002.beta" becomes "1.2.beta"; this lets "1.02" and "1.2" compare equal.
	 */
	private String norm(String aVersion) {
		String[] va = aVersion.split("\\.");
		String result = "";
		for (int i = 0; i < va.length; i++) {
			if (i != 0) {
				result += ".";
			}
			try {
				int vi = Integer.parseInt(va[i]);
				result += vi;
			} catch (NumberFormatException e) {
				result += va[i];
			}
		}
		return result;
	}
	
	public boolean isVersionMatch(String aVersion) {
		if ((version == null) || (aVersion == null)) {
			return false;
		}
		// Turns the query into a prefix regex: "1.*" normalises to "1.*", becomes "1*", then
		// "1.*", and finally "1.*.*", which matches "1.04"; "1.2" becomes "1\.2.*" and matches
		// "1.2.3".
		String query = norm(aVersion)
				.replace(".*","*")
				.replace(".", "\\.")
				.replace("*", ".*") 
				+ ".*"
				;
		
		return norm(version).matches(query);
	}
	
	public final static String API_VERSION = "api-version";
}
