package de.welreren.rs.workspace.service.data;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.storage.api.client.StorageWriterFactory;
import de.welreren.rs.workspace.api.RSWorkspaceObject;
import de.welreren.rs.workspace.api.data.DataWriter;
import de.welreren.rs.workspace.api.data.DataWriterFactory;

/**
 * the data-writer factory<br/>
 * <br/>
 *
 */
public class DataWriterFactoryImpl extends RSAbstractService implements DataWriterFactory {

  // the writer factory
  private StorageWriterFactory storageWriterFactory;
  
 
  
  /**
   * {@inheritDoc}<br/>
   * <br/>
   * 
   * @see de.welreren.rs.workspace.api.data.DataWriterFactory#createWriter(de.welreren.rs.workspace.api.RSWorkspaceObject)
   */
  @Override
  public DataWriter createWriter(RSWorkspaceObject aWSObject) throws RSException {
    // Unlike the monitor and reader factories, each call creates a new writer. It takes the
    // factory that is injected at call time, so no start step is needed.
    return new DataWriterImpl(storageWriterFactory, aWSObject);
  }
  

  /**
   * setter for the writer factory
   * @param aStorageWriterFactory the writer factory to be injected
   */
  public void setStorageWriterFactory(StorageWriterFactory aStorageWriterFactory) {
    storageWriterFactory = aStorageWriterFactory;
  }

}
