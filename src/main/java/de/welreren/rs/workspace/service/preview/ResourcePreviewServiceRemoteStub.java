/*
 * Answers resource-preview requests for a revision ID by first looking it up as a schema revision
 * and, if none exists, as a library revision. For a schema revision it loads the referenced TXForm
 * revision and every referenced library revision. A ResourceMerger from the factory combines their
 * resources, and one preview is built per merged resource. For a library revision it uses the
 * library's own resources. Each preview comes from getPreview and is wrapped in an RSEntityRemote
 * before returning, and the four services are injected through setters.
 */
package de.welreren.rs.workspace.service.preview;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSResourcePreview;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.preview.ResourcePreviewServiceRemote;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.service.production.ResourceMerger;
import de.welreren.rs.workspace.service.production.ResourceMergerFactory;

import java.util.ArrayList;
import java.util.List;

public class ResourcePreviewServiceRemoteStub implements
    ResourcePreviewServiceRemote
{
    private TXFormRevisionService txformRevisionService;
    
    private SchemaRevisionService schemaRevisionService;
    
    private LibraryRevisionService libraryRevisionService;
    
    private ResourceMergerFactory resourceMergerFactory;
    
    /**
     * Wraps any object, including null, in a new RSEntityRemote whose object is set to it.
     */
    private <T>RSEntityRemote<T> initRSEntityRemote(T aT)
    {
        RSEntityRemote<T> entity = new RSEntityRemote<T>();
        entity.setObject(aT);
        return entity;
    }
    
    /**
     * Single-preview wrapper: wraps the preview, then passes the entity through
     * insertPreviewReferenceObjects and returns what that yields.
     */
    private RSEntityRemote<RSResourcePreview>getRSEntityRemote(
        RSResourcePreview aPreview) throws RSException
    {
        RSEntityRemote<RSResourcePreview>entity =
            initRSEntityRemote(aPreview);
        entity = insertPreviewReferenceObjects(entity, aPreview); 
        return entity;
    }
    
    /**
     * List wrapper: a null list gives an entity holding null. Otherwise every element is passed
     * through insertPreviewReferenceObjects in list order, each call receiving the entity returned
     * by the previous one.
     */
    private RSEntityRemote<List<RSResourcePreview>>getRSEntityRemote(
        List<RSResourcePreview> aPreviews) throws RSException
    {
        RSEntityRemote<List<RSResourcePreview>>entity =
            initRSEntityRemote(aPreviews);
        if (aPreviews != null)
        {
            for (RSResourcePreview preview : aPreviews)
            {
                entity = insertPreviewReferenceObjects(entity, preview);
            }
            return entity;
        }
        else
        {
            return entity;
        }
    }
    
    private <T>RSEntityRemote<T> insertPreviewReferenceObjects(
        RSEntityRemote<T> aEntity, RSResourcePreview aPreview) throws RSException
    {
        if (aPreview == null)
            return aEntity;
        // not implemented yet - always ok
        return aEntity;
    }
    
    @Override
    public RSEntityRemote<List<RSResourcePreview>> getAllByRevision(
        String aRevision) throws RSException
    {
        // Schema revisions take precedence, so an ID found by the schema service is never looked
        // up as a library revision. If neither service knows it, an RSException names the ID.
        try
        {
            RSRevision<RSSchemaContent>schema = 
                schemaRevisionService.getByID(aRevision);
            if (schema != null)
                return getAllBySchemaRevision(schema);
            // not a schema-revision -> try a library revision
            RSRevision<RSLibraryContent>lib =
                libraryRevisionService.getByID(aRevision);
            if (lib == null)
            {
                throw new RSException(
                    new StringBuilder("unknown revision: ")
                        .append(aRevision).toString());
            }
            return getAllByLibRevision(lib);
        }
        catch(RSException re)
        {
            // RSExceptions pass through unchanged, and any other exception from lookups or merging
            // is wrapped in an RSException, so callers only see RSException.
            throw re;
        }
        catch(Exception e)
        {
            throw new RSException("ups", e);
        }
    }

    private RSEntityRemote<List<RSResourcePreview>> getAllByLibRevision(
        RSRevision<RSLibraryContent> aLib) throws Exception
    {
        List<RSResourcePreview>previews =
            new ArrayList<RSResourcePreview>();
        // One preview per resource of the library content, in the order getResources returns them,
        // all tagged with the library revision's ID.
        for (RSResource<? extends RSResourceContent> res :
                aLib.getContent().getResources())
        {
            previews.add(getPreview(aLib.getID(), res));
        }
        return getRSEntityRemote(previews);
    }
    
    private RSEntityRemote<List<RSResourcePreview>> getAllBySchemaRevision(
        RSRevision<RSSchemaContent> aSchema) throws Exception
    {
        // The schema content names one TXForm revision and a list of library revision IDs; both
        // are loaded so the merger sees the full set of sources.
        RSRevision<RSTXFormContent>tx =
            txformRevisionService.getByID(aSchema.getContent()
                .getTxformRevision());
        // collect used library-revisions
        List<RSRevision<RSLibraryContent>> libs =
            new ArrayList<RSRevision<RSLibraryContent>>();
        // Library revisions are loaded in the order the schema lists them and handed to the merger
        // in that order.
        for (String libRevision : aSchema.getContent()
                .getLibraryRevisions())
        {
            libs.add(libraryRevisionService
                .getByID(libRevision));
        }
        // The merger combines the schema, TXForm and library resources. Each merged resource gets
        // a preview tagged with the schema revision's ID, not the ID of the revision it came from.
        ResourceMerger resMerger =
            resourceMergerFactory.getResourceMerger(aSchema, tx, libs);
        List<RSResourcePreview>previews =
            new ArrayList<RSResourcePreview>();
        for (RSResource<? extends RSResourceContent> res :
            resMerger.getMergedResources())
        {
            previews.add(getPreview(aSchema.getID(), res));
        }
        return getRSEntityRemote(previews);
    }
    
    @Override
    public RSEntityRemote<RSResourcePreview> getByID(String aID)
            throws RSException
    {
        // TODO implementation...
        throw new RSException("unsupported method call");
    }

    @Override
    public RSEntityRemote<RSResourcePreview> getByName(
        String aRevision, String aResource) throws RSException
    {
        // Same resolution order as getAllByRevision: schema revision first, then library revision,
        // with an RSException for an unknown ID; other exceptions are wrapped.
        try
        {
            RSRevision<RSSchemaContent>schema = 
                schemaRevisionService.getByID(aRevision);
            if (schema != null)
                return getByNameBySchemaRevision(schema, aResource);
            // not a schema-revision -> try a library revision
            RSRevision<RSLibraryContent>lib =
                libraryRevisionService.getByID(aRevision);
            if (lib == null)
            {
                throw new RSException(
                    new StringBuilder("unknown revision: ")
                        .append(aRevision).toString());
            }
            return getByNameByLibRevision(lib, aResource);
        }
        catch(RSException re)
        {
            throw re;
        }
        catch(Exception e)
        {
            throw new RSException("ups", e);
        }
    }
    
    private RSEntityRemote<RSResourcePreview> getByNameByLibRevision(
        RSRevision<RSLibraryContent> aLib, String aResource) throws Exception
    {
        // Looks up the named resource in the library content; if it is absent, an RSException
        // names both the revision ID and the resource name.
        RSResource<? extends RSResourceContent> res =
            aLib.getContent().getResource(aResource);
        if (res != null)
        {
            return getRSEntityRemote(getPreview(aLib.getID(), res));
        }
        throw new RSException(new StringBuilder(
            "unknown resource revision[")
                .append(aLib.getID())
                .append("] resource[")
                .append(aResource)
                .append("]")
                .toString());
    }
    
    private RSEntityRemote<RSResourcePreview> getByNameBySchemaRevision(
        RSRevision<RSSchemaContent> aSchema, String aResource) throws Exception
    {
        // Builds the same merger as getAllBySchemaRevision but asks it for a single merged
        // resource by name. Absence is reported as an RSException with the schema revision ID and
        // the resource name.
        RSRevision<RSTXFormContent>tx =
            txformRevisionService.getByID(aSchema.getContent()
                .getTxformRevision());
        // collect used library-revisions
        List<RSRevision<RSLibraryContent>> libs =
            new ArrayList<RSRevision<RSLibraryContent>>();
        for (String libRevision : aSchema.getContent()
                .getLibraryRevisions())
        {
            libs.add(libraryRevisionService
                .getByID(libRevision));
        }
        ResourceMerger resMerger =
            resourceMergerFactory.getResourceMerger(aSchema, tx, libs);
        RSResource<? extends RSResourceContent> res =
            resMerger.getMergedResource(aResource);
        if (res != null)
        {
            return getRSEntityRemote(getPreview(aSchema.getID(), res));
        }
        throw new RSException(new StringBuilder(
            "unknown resource revision[")
                .append(aSchema.getID())
                .append("] resource[")
                .append(aResource)
                .append("]")
                .toString());
    }
    
    private RSResourcePreview getPreview(
        String aRevision,
        RSResource<? extends RSResourceContent> aResource)
    {
        // IMPLEMENTATION uses RSResource and generates a dummy preview
        RSResourcePreview preview = new RSResourcePreview();
        // The preview carries one property, SMALL, whose value is a nested property set with fixed
        // TYPE, WIDTH, HEIGHT and DATA-LOCATOR entries. Only the revision ID and the resource name
        // vary with the input.
        RSProperties props = new RSProperties();
        RSProperties small = new RSProperties();
        small.put("TYPE", "IMAGE");
        small.put("WIDTH", "123");
        small.put("HEIGHT", "456");
        small.put("DATA-LOCATOR", "123456");
        props.put("SMALL", small);
        preview.setProperties(props);
        preview.setRevision(aRevision);
        // aResource must not be null, since its name is read here.
        preview.setResource(aResource.getName());
        return preview;
    }

    /**
     * getAllByRevision and getByName call this service first for every ID.
     */
    public void setSchemaRevisionService(
        SchemaRevisionService aSchemaRevisionService)
    {
        schemaRevisionService = aSchemaRevisionService;
    }

    /**
     * Used both to resolve IDs that are not schema revisions and to load the library revisions a
     * schema references.
     */
    public void setLibraryRevisionService(
        LibraryRevisionService aLibraryRevisionService)
    {
        libraryRevisionService = aLibraryRevisionService;
    }

    /**
     * Needed only on the schema-revision path, to load the TXForm revision the schema content
     * names.
     */
    public void setTxformRevisionService(
        TXFormRevisionService aTxformRevisionService)
    {
        txformRevisionService = aTxformRevisionService;
    }

    /**
     * Supplies the ResourceMerger for each schema-revision lookup; a new merger is requested on
     * every call.
     */
    public void setResourceMergerFactory(
        ResourceMergerFactory aResourceMergerFactory)
    {
        resourceMergerFactory = aResourceMergerFactory;
    }
}
