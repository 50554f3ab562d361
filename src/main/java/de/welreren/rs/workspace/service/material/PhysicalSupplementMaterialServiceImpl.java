/*
 * Creates and updates physical supplement materials inside a serializable transaction that is
 * rolled back on RSException. Both methods take the DAO's exclusive lock, copy the caller's fields
 * onto a service-held instance, validate it, persist it and write a protocol record. They then
 * register a synchronization that logs and fires the created or updated event only after the
 * transaction commits. Any exception other than RSException is wrapped in an RSException, so every
 * failure leaving these methods matches rollbackFor.
 */
package de.welreren.rs.workspace.service.material;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;
import de.welreren.rs.workspace.api.material.PhysicalSupplementMaterialService;

import java.util.Objects;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Transactional (
		readOnly = false, 
		propagation = Propagation.REQUIRED,
		isolation = Isolation.SERIALIZABLE,
		rollbackFor = {RSException.class})
public class PhysicalSupplementMaterialServiceImpl extends AbstractMaterialService <RSPhysicalSupplementMaterial> implements PhysicalSupplementMaterialService {

	// materialName feeds error codes such as "rs.physical-supplement-material.invalid" as well as
	// the log lines.
	public PhysicalSupplementMaterialServiceImpl () {
		materialName ="physical-supplement-material";
	}
	
	// ---------------------------------------------------------------------
	//   AbstractMaterialService <RSPhysicalSupplementMaterial>
	// ---------------------------------------------------------------------
	
	@Override 
	protected RSPhysicalSupplementMaterial createNewInstance () throws Exception {
		return new RSPhysicalSupplementMaterial ();
	}
	
	// ---------------------------------------------------------------------
	//   PhysicalSupplementMaterialService
	// ---------------------------------------------------------------------
	
	public RSPhysicalSupplementMaterial create (
			RSPhysicalSupplementMaterial aMaterial
			) throws RSException {

		try {
			// -------------------
			//     Validate
			// -------------------
			if (aMaterial == null)
				throw new RSException ("illegal null-material")
						.code ("rs." + materialName + ".invalid");
			
			// -------------------
			//      Create
			// -------------------
			materialDAO.getExclusiveLock ();

			// A fresh instance is filled field by field, so the caller's ID is ignored. The ID
			// comes from systemService.getNextID and the phase is always ACTIVE.
			final RSPhysicalSupplementMaterial material = createNewInstance ();
			material.init ();
			material.setID (systemService.getNextID ());
			material.setWorkspace (aMaterial.getWorkspace ());
			material.setName (aMaterial.getName ());
			material.setDescription (aMaterial.getDescription ());
			material.setPhase (RSLifecyclePhase.ACTIVE);
			material.setPreviewLocator (aMaterial.getPreviewLocator ());
			material.setProperties (aMaterial.getProperties ());
			material.setDimension (aMaterial.getDimension ());
			material.setWeight (aMaterial.getWeight ());
			material.setFoldType (aMaterial.getFoldType ());
			material.setFoldLayers (aMaterial.getFoldLayers ());
			
			// Validation runs on the assembled instance after ID and phase are set and before the
			// insert, so a failing check throws before anything is written.
			validateBeforeCreate (material);
			
			// -------------------
			//      Persist
			// -------------------
			materialDAO.insert (material);
			
			// -------------------
			//     Protocol
			// -------------------
			protocolWriter.write (getProtocolRecord (material, "CREATE"));
			
			// -------------------
			//        Log
			// -------------------
			txManager.setTransactionSynchronization (AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			// Without active synchronization no callback is registered, so neither the log line
			// nor fireCreated happens. afterCompletion also runs after a rollback, which is why
			// STATUS_COMMITTED is tested: listeners hear only about a material that was actually
			// committed.
			if (TransactionSynchronizationManager.isSynchronizationActive ()) {
				TransactionSynchronizationManager.registerSynchronization (new TransactionSynchronizationAdapter () {
					
					@Override
					public void afterCompletion (int aStatus) {
						if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
							log.info (materialName + "[" + material + "] created");
							
							fireCreated (material);
						}
					}
				});
			}
			
			return material;
			
		} catch (RSException e) {			
			// RSExceptions pass through unchanged, so their code and parameters reach the caller.
			throw e;
			
		} catch (Throwable t) {
			// Any other failure, checked or not, becomes an RSException that carries the original
			// as its cause.
			throw new RSException (t.getMessage (), t);
		}
	}

	public RSPhysicalSupplementMaterial update (
			RSPhysicalSupplementMaterial aMaterial
			) throws RSException {

		try {
			// -------------------
			//     Validate
			// -------------------
			if (aMaterial == null)
				throw new RSException ("illegal null-material")
						.code ("rs." + materialName + ".invalid");
			
			// -------------------
			//       Load
			// -------------------
			materialDAO.getExclusiveLock ();
		
			// The stored row is the one that gets updated; aMaterial only supplies the new values.
			RSPhysicalSupplementMaterial loaded = materialDAO.selectByID (aMaterial.getID ());
			if (loaded == null)
				throw new RSUnknownEntityException (materialName, aMaterial.getID ());

			// -------------------
			//    Check uniquity
			// -------------------
			if (loaded.getName () != null
					&& (!loaded.getName ().equals (aMaterial.getName ()) || !Objects.equals (loaded.getWorkspace (), aMaterial.getWorkspace ()))) {
				// The name is checked only when the stored name is non-null and the name or the
				// workspace changes, and it is looked up in the new workspace. Renaming "A" to "B"
				// in workspace "1" fails if "B" already exists there.
				RSPhysicalSupplementMaterial otherLoaded = materialDAO.selectByNameAndWorkspace (
						aMaterial.getName (), aMaterial.getWorkspace ());
				if (otherLoaded != null) {
					RSException ex = new RSException (materialName + " with name[{{name}}] already exists in workspace[{{workspace}}]");
					ex.code ("rs." + materialName + ".double-name");
					ex.add ("name", aMaterial.getName ());
					ex.add ("workspace", aMaterial.getWorkspace ());
					throw ex;
				}
			}
			
			// -------------------
			//      Update
			// -------------------
			loaded.touch ();
			// Each copied field overwrites the stored one, even with null. ID and phase keep their
			// stored values.
			loaded.setWorkspace (aMaterial.getWorkspace ());
			loaded.setName (aMaterial.getName ());
			loaded.setDescription (aMaterial.getDescription ());
			loaded.setPreviewLocator (aMaterial.getPreviewLocator ());
			loaded.setProperties (aMaterial.getProperties ());
			loaded.setDimension (aMaterial.getDimension ());
			loaded.setWeight (aMaterial.getWeight ());
			loaded.setFoldType (aMaterial.getFoldType ());
			loaded.setFoldLayers (aMaterial.getFoldLayers ());
			
			// Validation sees the merged state, after the uniqueness check above has passed.
			validateBeforeUpdate (loaded);
			
			// -------------------
			//      Persist
			// -------------------
			materialDAO.update (loaded);

			// -------------------
			//     Protocol
			// -------------------
			protocolWriter.write (getProtocolRecord (loaded, "UPDATE"));			
			
			// -------------------
			//        Log
			// -------------------
			txManager.setTransactionSynchronization (AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			// This is the same commit-only notification as in create, carrying the updated
			// instance.
			if (TransactionSynchronizationManager.isSynchronizationActive ()) {
				TransactionSynchronizationManager.registerSynchronization (new TransactionSynchronizationAdapter () {
					
					@Override
					public void afterCompletion (int aStatus) {
						if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
							
							log.info (materialName + "[" + loaded + "] updated");
							
							fireUpdated (loaded);
						}
					}
				});
			}
			
			return loaded;			
			
		} catch (RSException e) {			
			throw e;
			
		} catch (Throwable t) {
			throw new RSException (t.getMessage (), t);
		}
	}	
}
