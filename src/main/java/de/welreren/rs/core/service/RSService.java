/*
 * Base for entity services that publish change events through a Camel ProducerTemplate. The fire
 * helpers wrap an entity in an RSEntityEvent with a fixed numeric event code, and fireEvent sends
 * that event as the message body with headers taken from it. When no template is set, events are
 * built but not sent.
 */
package de.welreren.rs.core.service;

import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSEntityEvent;
import de.welreren.rs.core.api.RSProperties;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.ProducerTemplate;

/**
 * core-service-а, генрирует события для базового типа сущности
 */
public abstract class RSService<T extends RSEntity> extends RSAbstractService {
	/**
	 * camel
	 */
	protected ProducerTemplate camelTemplate;
	
	/**
	 * сеттер для camel
	 */
	public void setCamelTemplate(ProducerTemplate aCamelTemplate) {
		camelTemplate = aCamelTemplate;
	}
	
	/**
	 * сущность была создана
	 */
	protected void fireCreated(T aEntry) {
		fireEvent(new RSEntityEvent<T>(16,aEntry,null));
	}
	
	/**
	 * сущность была изменена
	 */
	protected void fireUpdated(T aEntry) {
		fireEvent(new RSEntityEvent<T>(32,aEntry,null));
	}
	
	/**
	 * сущность была изменена
	 */
	protected void fireUpdated(T aEntry, RSProperties aProperties) {
		fireEvent(new RSEntityEvent<T>(32,aEntry,aProperties));
	}
	
	/**
	 * блокировки сущности были изменены
	 */
	protected void fireLocksUpdated(T aEntry) {
		fireEvent(new RSEntityEvent<T>(36,aEntry,null));
	}
	
	/**
	 * сущность была удалена
	 */
	protected void fireDeleted(T aEntry) {
		fireEvent(new RSEntityEvent<T>(48,aEntry,null));
	}
	
	/**
	 * event
	 */
	@SuppressWarnings("unchecked")
	protected void fireEvent(RSEntityEvent<T> aEvent) {
		try {
			// The headers hold the event properties, plus the entity ID under entity and the code
			// under event; these two overwrite any properties of the same name.
			Map<String,Object> header = new HashMap<String,Object>();
			header.putAll(aEvent.properties);
			header.put("entity",aEvent.entity.getID());
			header.put("event",aEvent.event);
			if (camelTemplate != null) {
				camelTemplate.sendBodyAndHeaders(aEvent,header);
			}
		}
		catch (Throwable t) {
			// Any failure, including one while building the headers, is only logged, so firing an
			// event never throws to the caller.
			log.error("can not fire event",t);
		}
	}
}
