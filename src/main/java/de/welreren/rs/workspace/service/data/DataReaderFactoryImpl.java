package de.welreren.rs.workspace.service.data;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.client.StorageReaderFactory;
import de.welreren.rs.workspace.api.RSWorkspaceObject;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.data.DataReaderFactory;

/**
 * the data-reader factory<br/>
 * <br/>
 * this is a shared implementation, any incoming request for a data reader
 * does return the same instance.
 *
 */
public class DataReaderFactoryImpl extends RSAbstractService implements DataReaderFactory<StorageItem> {
  
  // the reader factory
  private StorageReaderFactory storageReaderFactory;
  // the shared reader
  private DataReaderImpl shared;
  
  /**
   * {@inheritDoc}<br/>
   * <br/>
   * 
   * @see de.welreren.rs.core.service.RSAbstractService#start()
   */
  @Override
  public void start() throws Exception {
    // setStorageReaderFactory must be called before start, because the shared reader keeps the
    // factory reference taken here. A later setter call does not change that reader.
    shared = new DataReaderImpl(storageReaderFactory);  // NOSONAR
    super.start();
  }
  

  /**
   * {@inheritDoc}<br/>
   * <br/>
   * Any incoming call returns the reference of the shared data reader.
   * 
   * @see de.welreren.rs.workspace.api.data.DataReaderFactory#getReader(de.welreren.rs.workspace.api.RSWorkspaceObject)
   */
  @Override
  public DataReader<StorageItem> getReader(RSWorkspaceObject aWSObject) throws RSException {
    // This is null before start. The workspace object is ignored, so one reader instance serves
    // all callers and threads.
    return shared;
  }


  /**
   * setter for the reader factory injection
   * @param aStorageReaderFactory the reader factory to be injected
   */
  public void setStorageReaderFactory(StorageReaderFactory aStorageReaderFactory) {
    storageReaderFactory = aStorageReaderFactory;
  }
  
}
