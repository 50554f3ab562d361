/*
 * Base class for client services, giving subclasses a logger keyed to their runtime class and
 * start and stop hooks that only log.
 */
package de.welreren.rs.client;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractClientService {

  /** The logger. */
  protected Log log = LogFactory.getLog (getClass ());

  public AbstractClientService () {
    super ();
  }
    
  public void start () throws Exception {
    log.info ("started");
  }

  public void stop () {
    log.info ("stopped");
  }
}
