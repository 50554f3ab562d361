package de.welreren.rs.workspace.service;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSReferenceResolver;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSWorkspaceObject;
import de.welreren.rs.workspace.api.data.DataReaderFactory;

public class RSAbstractServiceRemote extends RSAbstractService {

  /** Creates a new instance of <code>RSAbstractServiceRemote</code> */
  public RSAbstractServiceRemote() {
  }

  /** Liefert einen Resolver, der das StorageItem zum DataLocator erst beim Auflösen liest
   * @param aFactory
   * @param aWSObject
   * @param aDataLocator
   */
  public static RSReferenceResolver<StorageItem> getStorageItemResolver(final DataReaderFactory<StorageItem> aFactory, final RSWorkspaceObject aWSObject, final String aDataLocator) {
    // Erstellt den Resolver ...
    return new RSReferenceResolver<StorageItem>() {
      // The reader is obtained and the item read on every call to resolve(), not when the resolver
      // is created. Each call therefore reads afresh, and read failures surface only at that
      // point.
      @Override
      public StorageItem resolve() throws RSException {
        return (StorageItem) aFactory.getReader(aWSObject).getItem(aDataLocator);
      }
    };
  }

}
