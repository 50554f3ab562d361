/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.compiler.language;

import java.util.HashMap;
import java.util.Map;

import net.rcml.core.RCMLException;

/**
 * The languages known to the compilers of this JVM.
 */
public class LanguageRegistry {
	private static final LanguageRegistry INSTANCE = new LanguageRegistry();

	private final Map<String, Language> languages = new HashMap<String, Language>();

	public static LanguageRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * A new, empty language. A name that is taken is refused.
	 */
	public synchronized Language createLanguage(String aName, String aRootTag) throws RCMLException {
		if (languages.containsKey(aName)) {
			throw new RCMLException("language " + aName + " already exists");
		}
		Language language = new Language(aName, aRootTag);
		languages.put(aName, language);
		return language;
	}

	public synchronized Language getLanguage(String aName) {
		return languages.get(aName);
	}

	public synchronized void removeLanguage(String aName) {
		languages.remove(aName);
	}
}
