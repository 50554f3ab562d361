package de.welreren.rs.core.service;

import de.welreren.rs.core.spring.RSPropertyPlaceholderConfigurer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * предоставляет методы для доступа к настроечным свойствам системы
 */
public class PropertyService {
	/**
	 * системный логгер
	 */
	protected Log log = LogFactory.getLog(getClass());

	/**
	 * конфигуратор spring-а
	 */
	private RSPropertyPlaceholderConfigurer propertyConfigurer;

	/**
	 * сами настроечные свойства
	 */
	private Properties properties;
	
	/**
	 * стартуем
	 */
	public void start() throws Exception {
		log.info("started");
	}
	
	/**
	 * останавливаемся
	 */
	public void stop() {
		log.info("stopped");
	}
	
	/**
	 * удаляет первые aChars символов в строке
	 */
	private String deleteFirstChars(String aString, int aChars) {
		// A count of zero or less returns an unchanged copy of the string.
		StringBuffer result = new StringBuffer(aString);
		
		if (aChars > 0) {
			result.delete(0,aChars);
		}
		
		return result.toString();
	}
	
	/**
	 * возвращает все настроечные свойства с префиксом
	 */
	@SuppressWarnings("rawtypes") 
	public Map<String,String> getProperties(String aPrefix, boolean aIncludePrefixInResult) throws IOException {
		// свойства берем из конфигуратора spring-а при первом обращении
		if (properties == null) properties = propertyConfigurer.getProperties();
		
		// собираем все на выход
		Map<String,String> result = new HashMap<String,String>();
		if (properties == null) return result;
		
		// A null or empty prefix matches every key.
		String prefix = aPrefix == null || aPrefix.isEmpty() ? "" : aPrefix;
		for (Object next: properties.keySet()) {
			String key = (String) next;
			// Keys are cast to String, which assumes the Properties object holds only String keys.
			if (key.startsWith(prefix)) {
				String value = properties.getProperty(key);
				if (!aIncludePrefixInResult) {
					// Strips the prefix, for example "mail.host" with the prefix "mail." becomes
					// "host".
					key = deleteFirstChars(key,prefix.length());
				}
				result.put(key,value);
			}
		}
		
		return result;
	}
	
	/**
	 * возвращает все настроечные свойства
	 */
	public Map<String,String> getProperties() throws IOException {
		// Returns all properties with their full keys.
		return getProperties(null,true);
	}
	
	/**
	 * сеттер
	 */
	public void setPropertyConfigurer(RSPropertyPlaceholderConfigurer aPropertyConfigurer) {
		propertyConfigurer = aPropertyConfigurer;
	}
}
