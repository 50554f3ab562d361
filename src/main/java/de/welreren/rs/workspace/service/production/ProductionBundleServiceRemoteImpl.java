/*
 * Exposes production bundles to remote callers as RSEntityRemote wrappers that carry a bundle, or
 * a list of bundles, together with the objects its IDs refer to. Read and state-changing calls
 * delegate to the ProductionBundleService and pass the result through getRSEntityRemote. That
 * method uses insertProductionBundleReferenceObjects to add the schemas, txforms, libraries, their
 * revisions, their owning workspaces and the item behind the data locator. Single bundles keep
 * their full revision content, while lists get emptied revision contents. getNodeByWorkspace
 * instead builds a tree of the workspace, its schemas and their revisions through the secured
 * services.
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSNode;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleStatus;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.production.ProductionBundleServiceRemote;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProductionBundleServiceRemoteImpl implements ProductionBundleServiceRemote {

    private ProductionBundleService productionBundleService;
    private SchemaService schemaService;
    /**
     * The two Secured variants are used only by getNodeByWorkspace; reference resolution and
     * getByWorkspace use the plain schemaService and schemaRevisionService.
     */
    private SchemaService schemaServiceSecured;
    private SchemaRevisionService schemaRevisionService;
    private SchemaRevisionService schemaRevisionServiceSecured;
    private TXFormService txformService;
    private TXFormRevisionService txformRevisionService;
    private LibraryService libraryService;
    private LibraryRevisionService libraryRevisionService;
    private WorkspaceService workspaceService;
    /**
     * Turns a bundle's data locator into the stored item that is added to the entity under that
     * locator.
     */
    private DataReaderFactory<StorageItem> dataReaderFactory;

    /**
     * Creates an entity with only its main object set; the callers add references afterwards.
     */
    private <T> RSEntityRemote<T> initRSEntityRemote(T aT) {
        RSEntityRemote<T> entity = new RSEntityRemote<>();
        entity.setObject(aT);
        return entity;
    }

    // this method does not cancel out access secured schemas and revisions
    private <T> RSEntityRemote<T> insertProductionBundleReferenceObjects(RSEntityRemote<T> aEntity, RSProductionBundle aProductionBundle, boolean aHideDeepStructure) throws RSException {
        // Each ID is resolved only when the entity does not yet contain it, so IDs shared by
        // several bundles are looked up once and stored once. For example, with two bundles that
        // have the same schema ID, the first call adds the schema and its workspace, and the
        // second skips both. When aHideDeepStructure is set, every schema, txform and library
        // revision gets an empty content object before it is added, so lists carry revision
        // metadata without the bodies.
        if (aProductionBundle == null) {
            return aEntity;
        }
        // add essential production objects
        String schemaID = aProductionBundle.getSchema();
        // The owning workspace is fetched only when the schema was found, and it is skipped if an
        // earlier schema, txform or library of this entity already added it.
        if (schemaID != null && !aEntity.contains(schemaID)) {
            RSSchema schema = schemaService.getByID(schemaID);
            aEntity.add(schemaID, schema);
            if (schema != null) {
                String workspaceID = schema.getWorkspace();
                if (workspaceID != null && !aEntity.contains(workspaceID)) {
                    aEntity.add(workspaceID, workspaceService.getByID(workspaceID));
                }
            }
        }
        String schemaRevisionID = aProductionBundle.getSchemaRevision();
        if (schemaRevisionID != null && !aEntity.contains(schemaRevisionID)) {
            RSRevision<RSSchemaContent> schemaRevision = schemaRevisionService.getByID(schemaRevisionID);
            if (aHideDeepStructure) {
                schemaRevision.setContent(new RSSchemaContent());
            }
            aEntity.add(schemaRevisionID, schemaRevision);
        }
        String txformID = aProductionBundle.getTxform();
        // Txforms follow the same pattern as schemas, and they share the workspace keys with them,
        // so a workspace used by both the schema and the txform appears once.
        if (txformID != null && !aEntity.contains(txformID)) {
            RSTXForm txform = txformService.getByID(txformID);
            aEntity.add(txformID, txform);
            if (txform != null) {
                String workspaceID = txform.getWorkspace();
                if (workspaceID != null && !aEntity.contains(workspaceID)) {
                    aEntity.add(workspaceID, workspaceService.getByID(workspaceID));
                }
            }
        }
        String txformRevisionID = aProductionBundle.getTxformRevision();
        if (txformRevisionID != null && !aEntity.contains(txformRevisionID)) {
            RSRevision<RSTXFormContent> txformRevision = txformRevisionService.getByID(txformRevisionID);
            if (aHideDeepStructure) {
                txformRevision.setContent(new RSTXFormContent());
            }
            aEntity.add(txformRevisionID, txformRevision);
        }
        // Every non-null library ID is handled like the schema, including adding the workspace it
        // belongs to.
        for (String next : aProductionBundle.getLibraries()) {
            if (next != null && !aEntity.contains(next)) {
                RSLibrary library = libraryService.getByID(next);
                aEntity.add(next, library);
                if (library != null) {
                    String workspaceID = library.getWorkspace();
                    if (workspaceID != null && !aEntity.contains(workspaceID)) {
                        aEntity.add(workspaceID, workspaceService.getByID(workspaceID));
                    }
                }
            }
        }
        for (String next : aProductionBundle.getLibraryRevisions()) {
            if (next != null && !aEntity.contains(next)) {
                RSRevision<RSLibraryContent> libraryRevision = libraryRevisionService.getByID(next);
                if (aHideDeepStructure) {
                    libraryRevision.setContent(new RSLibraryContent());
                }
                aEntity.add(next, libraryRevision);
            }
        }
        // add data content reference
        if (aProductionBundle.getDataLocator() != null) {
            // retrieve the item behind the data locator
            Object item = dataReaderFactory.getReader(null).getItem(aProductionBundle.getDataLocator());
            aEntity.add(aProductionBundle.getDataLocator(), item);
        }
        return aEntity;
    }

    /**
     * A single bundle keeps its full revision contents, because aHideDeepStructure is false here.
     */
    private RSEntityRemote<RSProductionBundle> getRSEntityRemote(RSProductionBundle aProductionBundle) throws RSException {
        RSEntityRemote<RSProductionBundle> entity = initRSEntityRemote(aProductionBundle);
        entity = insertProductionBundleReferenceObjects(entity, aProductionBundle, false);
        return entity;
    }

    /**
     * All bundles of the list fill one shared entity, so references common to several bundles are
     * added once, and revision contents are emptied. A null list gives an entity whose object is
     * null and which holds no references; both branches return the same entity.
     */
    private RSEntityRemote<List<RSProductionBundle>> getRSEntityRemote(List<RSProductionBundle> aProductionBundles) throws RSException {
        RSEntityRemote<List<RSProductionBundle>> entity = initRSEntityRemote(aProductionBundles);
        if (aProductionBundles != null) {
            for (RSProductionBundle next : aProductionBundles) {
                entity = insertProductionBundleReferenceObjects(entity, next, true);
            }
            return entity;
        }
        return entity;
    }

    @Override
    public RSEntityRemote<RSProductionBundle> getByID(String aID) throws RSException {
        return getRSEntityRemote(productionBundleService.getByID(aID));
    }

    @Override
    public RSEntityRemote<List<RSProductionBundle>> getByWorkspace(String aWorkspace) throws RSException {
        // Collects bundles across every schema of the workspace and wraps them in one entity. If
        // the schema lookup returns null, the result is an entity around an empty list rather than
        // null.
        List<RSProductionBundle> bundles = new ArrayList<>();
        List<RSSchema> schemas = schemaService.getByWorkspace(aWorkspace);
        if (schemas == null) {
            return getRSEntityRemote(bundles);
        }
        for (RSSchema next : schemas) {
            // Only bundles in RSLifecyclePhase.ACTIVE_PHASES are taken, the same filter used by
            // getBySchema and getBySchemaRevision.
            bundles.addAll(productionBundleService.getBySchemaAndPhases(next.getID(), RSLifecyclePhase.ACTIVE_PHASES, true));
        }
        return getRSEntityRemote(bundles);
    }

    @Override
    public RSEntityRemote<List<RSProductionBundle>> getBySchema(String aSchema) throws RSException {
        return getRSEntityRemote(productionBundleService.getBySchemaAndPhases(aSchema, RSLifecyclePhase.ACTIVE_PHASES, true));
    }

    @Override
    public RSEntityRemote<List<RSProductionBundle>> getBySchemaRevision(String aSchemaRevision) throws RSException {
        return getRSEntityRemote(productionBundleService.getBySchemaRevisionAndPhases(aSchemaRevision, RSLifecyclePhase.ACTIVE_PHASES, true));
    }

    @Override
    public RSEntityRemote<RSNode<RSWorkspace>> getNodeByWorkspace(String aWorkspace) throws RSException {
        // Builds a three-level tree: the workspace at the root, each schema in an active phase as
        // a child, and each active-phase revision of that schema as a grandchild.
        RSNode<RSWorkspace> root = new RSNode<>();
        RSEntityRemote<RSNode<RSWorkspace>> result = initRSEntityRemote(root);
        // workspace
        root.setObject(workspaceService.getByID(aWorkspace));
        // An unknown workspace raises RSUnknownEntityException instead of returning an empty tree.
        if (root.getObject() == null) {
            throw new RSUnknownEntityException("workspace", aWorkspace);
        }
        // schemas and schema-revisions in active phases
        for (RSSchema schema : schemaServiceSecured.getByWorkspaceAndPhases(aWorkspace, RSLifecyclePhase.ACTIVE_PHASES)) {
            RSNode<RSSchema> schemaNode = new RSNode<>();
            schemaNode.setObject(schema);
            root.addChild(schemaNode);
            for (RSRevision<RSSchemaContent> revision : schemaRevisionServiceSecured.getBySchemaAndPhases(schema.getID(), RSLifecyclePhase.ACTIVE_PHASES, true)) {
                RSNode<RSRevision<RSSchemaContent>> revisionNode = new RSNode<>();
                revisionNode.setObject(revision);
                schemaNode.addChild(revisionNode);
            }
        }
        return result;
    }

    @Override
    public RSEntityRemote<RSProductionBundle> update(RSProductionBundle aBundle, String aMessage) throws RSException {
        return getRSEntityRemote(productionBundleService.update(aBundle, aMessage));
    }

    @Override
    public RSEntityRemote<RSProductionBundle> setStatus(String aID, RSProductionBundleStatus aStatus, String aMessage) throws RSException {
        // Maps each requested status to its own service transition, with REJECTED getting an empty
        // RSProperties. A status without a case falls to the default and raises RSException before
        // any transition runs.
        RSProductionBundle bundle = null;
        switch (aStatus) {
            case TEST:
                bundle = productionBundleService.switchToTest(aID, aMessage);
                break;
            case ACCEPTED:
                bundle = productionBundleService.switchToAccepted(aID, aMessage);
                break;
            case REJECTED:
                bundle = productionBundleService.switchToRejectedByProduction(aID, new RSProperties(), aMessage);
                break;
            case ERROR:
                bundle = productionBundleService.switchToError(aID, aMessage);
                break;
            case PRODUCTION:
                bundle = productionBundleService.switchToProduction(aID, aMessage);
                break;
            case DEPRECATED:
                bundle = productionBundleService.switchToDeprecated(aID, aMessage);
                break;
            default:
                throw new RSException("illegal operation call");
        }
        // A null result from any transition raises an unchecked RuntimeException, which is not an
        // RSException and is not declared by the method.
        if (bundle == null) {
            throw new RuntimeException("production-bundle is null");
        }
        return getRSEntityRemote(bundle);
    }

    @Override
    public RSEntityRemote<RSProductionBundle> setProductive(String aID, String aMessage) throws RSException {
        // The productive and scheduling calls pass their arguments straight to the service and
        // wrap whatever bundle it returns, including its references.
        return getRSEntityRemote(productionBundleService.setProductive(aID, aMessage));
    }

    @Override
    public RSEntityRemote<RSProductionBundle> setProductiveScheduler(String aID, Date aDate, String aMessage) throws RSException {
        return getRSEntityRemote(productionBundleService.setProductiveScheduler(aID, aDate, aMessage));
    }

    @Override
    public RSEntityRemote<RSProductionBundle> resetProductiveScheduler(String aID, String aMessage) throws RSException {
        return getRSEntityRemote(productionBundleService.resetProductiveScheduler(aID, aMessage));
    }

    @Override
    public RSEntityRemote<RSProductionBundle> switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException {
        // activate and deactivate both end here when a real phase change is needed.
        return getRSEntityRemote(productionBundleService.switchToLifecyclePhase(aID, aPhase));
    }

    @Override
    public RSEntityRemote<RSProductionBundle> activate(String aID) throws RSException {
        // An unknown ID raises RSException naming it; for example, activate("b1") on a missing
        // bundle reports unknown production-bundle[b1]. A bundle that is already ACTIVE is
        // returned wrapped without calling switchToLifecyclePhase, so repeated calls cause no
        // second transition.
        RSProductionBundle bundle = productionBundleService.getByID(aID);
        if (bundle == null) {
            throw new RSException("unknown production-bundle[" + aID + "]");
        }
        if (RSLifecyclePhase.ACTIVE.equals(bundle.getPhase())) {
            return getRSEntityRemote(bundle);
        }
        return switchToLifecyclePhase(aID, RSLifecyclePhase.ACTIVE);
    }

    @Override
    public RSEntityRemote<RSProductionBundle> deactivate(String aID) throws RSException {
        // Mirrors activate for INACTIVE: an already inactive bundle is returned as it is, and any
        // other phase is switched through switchToLifecyclePhase.
        RSProductionBundle bundle = productionBundleService.getByID(aID);
        if (bundle == null) {
            throw new RSException("unknown production-bundle[" + aID + "]");
        }
        if (RSLifecyclePhase.INACTIVE.equals(bundle.getPhase())) {
            return getRSEntityRemote(bundle);
        }
        return switchToLifecyclePhase(aID, RSLifecyclePhase.INACTIVE);
    }

    /**
     * The setters are the only injection path and no constructor sets any field, so every service
     * a call uses must be set before the first remote call.
     */
    public void setProductionBundleService(ProductionBundleService aProductionBundleService) {
        this.productionBundleService = aProductionBundleService;
    }

    public void setSchemaService(SchemaService aSchemaService) {
        this.schemaService = aSchemaService;
    }

    public void setSchemaServiceSecured(SchemaService aSchemaServiceSecured) {
        this.schemaServiceSecured = aSchemaServiceSecured;
    }

    public void setWorkspaceService(WorkspaceService aWorkspaceService) {
        this.workspaceService = aWorkspaceService;
    }

    public void setSchemaRevisionService(SchemaRevisionService aSchemaRevisionService) {
        this.schemaRevisionService = aSchemaRevisionService;
    }

    public void setSchemaRevisionServiceSecured(SchemaRevisionService aSchemaRevisionServiceSecured) {
        this.schemaRevisionServiceSecured = aSchemaRevisionServiceSecured;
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

    /**
     * Needed only for bundles with a data locator; it is used through
     * getReader(null).getItem(...).
     */
    public void setDataReaderFactory(DataReaderFactory<StorageItem> aDataReaderFactory) {
        this.dataReaderFactory = aDataReaderFactory;
    }

}
