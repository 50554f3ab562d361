/*
 * Holds entities in a HashMap keyed by their ID, giving subclasses in-memory insert, update,
 * delete and lookup; start and stop only log.
 */
package de.welreren.rs.core.dao.ram;

import de.welreren.rs.core.api.RSEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractRAMDAO<T extends RSEntity> {

	protected Log log = LogFactory.getLog(getClass());
	protected Map<String, T> map = new HashMap<>();

	public void start() throws Exception {
		log.info("started");
	}

	public void stop() throws Exception {
		log.info("stopped");
	}

	public void insert(T aEntity) throws Exception {
		// Insert fails on an ID that is already present; replacing an entity needs update.
		if ( map.containsKey(aEntity.getID())) {
			throw new RuntimeException("double entry["+aEntity.getID()+"]");
		}
		map.put(aEntity.getID(), aEntity);
	}
	public void update(T aEntity) throws Exception {
		if ( ! map.containsKey(aEntity.getID())) {
			throw new RuntimeException("unknown entry["+aEntity.getID()+"]");
		}
		map.put(aEntity.getID(), aEntity);
	}
	
	public void delete(String aID) throws Exception {
		// Deleting an unknown ID does nothing, and selectByID returns null for it.
		map.remove(aID);
	}
	
	public T selectByID(String aID) throws Exception {
		return map.get(aID);
	}
	
	public List<T> selectAll() throws Exception {
		// The values are copied into a new list, so callers can change it without touching the
		// map; its order follows the HashMap.
		return new ArrayList<>(map.values());
	}

}
