/*
 * Records, for each protractor name, when it last called protract, and reports the name with the
 * earliest such time. start creates the name-to-time table, so protract and
 * getOldestLastProtractReport need start to have run first. Both methods lock on the monitor
 * itself, so a report never sees a half-written table.
 */
package de.welreren.rs.storage.service;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.service.RSAbstractService;

import java.util.TreeMap;

public class StorageItemProtractionMonitor extends RSAbstractService {

  private RSProperties protractors;
  
  public StorageItemProtractionMonitor() {
  }

  @Override
  public void start() throws Exception { 
    synchronized (this) {
      protractors = new RSProperties();
    } //.sync
    super.start();
  }

  public void protract(String aProtractor) {
    synchronized (this) {
      protractors.set(aProtractor, System.currentTimeMillis());
    } // sync
    log.info("protracted["+aProtractor+"]");
  } // .
  
  public RSProperties getOldestLastProtractReport() {
    synchronized (this) {
      // Sorting by time puts the oldest entry first; names with the same millisecond share a key,
      // so only the last one iterated is kept.
      TreeMap<Long, RSProperties> map = new TreeMap<Long, RSProperties>();
      for (String key : protractors.keySet()) {
        RSProperties val = new RSProperties();
        val.set("name", key);
        val.set("time", protractors.get(key));
        map.put((Long)protractors.get(key), val);
      } // .for
      // An empty table, for example before anyone has called protract, throws here instead of
      // returning nothing.
      if (map.size() == 0) {
        throw new RuntimeException("internal unexpected error");
      }
      return map.firstEntry().getValue();
    } //.sync
  } //.

}
