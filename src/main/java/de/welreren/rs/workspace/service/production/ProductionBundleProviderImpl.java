/*
 * Serves production bundles read through a ProductionBundleService, either as the bare bundle or
 * wrapped in an RSEntityRemote together with the objects the bundle refers to by ID. The
 * getWithReferences methods fetch a bundle from target, getRSEntityRemote wraps it, and
 * insertReferenceObjects resolves each stored schema, txform and library ID, and their revision
 * IDs, through the matching service. Each resolved object is added under the ID the bundle holds.
 * The seven services are injected through setters and must all be set before the first lookup.
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.production.ProductionBundleProvider;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;

public class ProductionBundleProviderImpl implements ProductionBundleProvider {

    /**
     * Every lookup of a bundle itself goes to this service; the other six services only resolve
     * IDs held inside a returned bundle.
     */
    private ProductionBundleService target;
    private SchemaService schemaService;
    private SchemaRevisionService schemaRevisionService;
    private TXFormService txformService;
    private TXFormRevisionService txformRevisionService;
    private LibraryService libraryService;
    private LibraryRevisionService libraryRevisionService;

    /**
     * No field is set here, so each setter must be called before use, or the first call on an
     * unset service fails with a NullPointerException.
     */
    public ProductionBundleProviderImpl() {
        super();
    }

    @Override
    public RSProductionBundle getByID(String aID) throws RSException {
        return target.getByID(aID);
    }

    @Override
    public RSProductionBundle getProductiveBySchema(String aSchema) throws RSException {
        return target.getProductiveBySchema(aSchema);
    }

    /**
     * A null bundle returns the entity unchanged, which is how a failed lookup by ID or schema
     * still yields an entity with no references. Null IDs are skipped, but when a non-null ID
     * resolves to null, add is still called with that null result. Unlike the remote service,
     * nothing here checks whether an ID is already present in the entity.
     */
    private RSEntityRemote<RSProductionBundle> insertReferenceObjects(RSEntityRemote<RSProductionBundle> aEntity, RSProductionBundle aProductionBundle) throws RSException {
        if (aProductionBundle == null) {
            return aEntity;
        }
        // add essential production objects
        String schemaID = aProductionBundle.getSchema();
        if (schemaID != null) {
            RSSchema schema = schemaService.getByID(schemaID);
            aEntity.add(schemaID, schema);
        }
        String schemaRevisionID = aProductionBundle.getSchemaRevision();
        if (schemaRevisionID != null) {
            RSRevision<RSSchemaContent> schemaRevision = schemaRevisionService.getByID(schemaRevisionID);
            aEntity.add(schemaRevisionID, schemaRevision);
        }
        String txformID = aProductionBundle.getTxform();
        if (txformID != null) {
            RSTXForm txform = txformService.getByID(txformID);
            aEntity.add(txformID, txform);
        }
        String txformRevisionID = aProductionBundle.getTxformRevision();
        if (txformRevisionID != null) {
            RSRevision<RSTXFormContent> txformRevision = txformRevisionService.getByID(txformRevisionID);
            aEntity.add(txformRevisionID, txformRevision);
        }
        // Libraries and library revisions are lists, so every non-null entry is resolved and
        // added; for example, two library IDs and one library revision ID give three extra
        // entries.
        for (String next : aProductionBundle.getLibraries()) {
            if (next != null) {
                RSLibrary library = libraryService.getByID(next);
                aEntity.add(next, library);
            }
        }
        for (String next : aProductionBundle.getLibraryRevisions()) {
            if (next != null) {
                RSRevision<RSLibraryContent> libraryRevision = libraryRevisionService.getByID(next);
                aEntity.add(next, libraryRevision);
            }
        }
        // The same entity that was passed in is returned after being filled, so the reassignment
        // in getRSEntityRemote keeps the same object.
        return aEntity;
    }

    private RSEntityRemote<RSProductionBundle> getRSEntityRemote(RSProductionBundle aProductionBundle) throws RSException {
        // The bundle becomes the entity's main object; referenced objects are added afterwards.
        RSEntityRemote<RSProductionBundle> entity = RSEntityRemote.create(aProductionBundle);
        entity = insertReferenceObjects(entity, aProductionBundle);
        return entity;
    }

    @Override
    public RSEntityRemote<RSProductionBundle> getWithReferencesByID(String aID) throws RSException {
        // If target finds no bundle, the result is still an entity, and it holds no references
        // because insertReferenceObjects stops on null.
        return getRSEntityRemote(target.getByID(aID));
    }

    @Override
    public RSEntityRemote<RSProductionBundle> getWithReferencesProductiveBySchema(String aSchema) throws RSException {
        return getRSEntityRemote(target.getProductiveBySchema(aSchema));
    }

    @Override
    public RSEntityRemote<RSProductionBundle> getWithReferencesTestBySchema(String aSchema) throws RSException {
        // Same wrapping as the productive lookup, but for the bundle that target returns as the
        // schema's test bundle.
        return getRSEntityRemote(target.getTestBySchema(aSchema));
    }

    /**
     * The setters are the only way the services get injected; each one replaces the previous
     * reference without checks.
     */
    public void setTarget(ProductionBundleService aTarget) {
        this.target = aTarget;
    }

    public void setSchemaService(SchemaService aSchemaService) {
        this.schemaService = aSchemaService;
    }

    public void setSchemaRevisionService(SchemaRevisionService aSchemaRevisionService) {
        this.schemaRevisionService = aSchemaRevisionService;
    }

    public void setTxformService(TXFormService aTxformService) {
        this.txformService = aTxformService;
    }

    public void setTxformRevisionService(TXFormRevisionService aTxformRevisionService) {
        this.txformRevisionService = aTxformRevisionService;
    }

    public void setLibraryService(LibraryService aLibraryService) {
        this.libraryService = aLibraryService;
    }

    public void setLibraryRevisionService(LibraryRevisionService aLibraryRevisionService) {
        this.libraryRevisionService = aLibraryRevisionService;
    }

}
