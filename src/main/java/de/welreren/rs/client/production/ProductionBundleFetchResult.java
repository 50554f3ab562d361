/*
 * Holds what one production-bundle fetch yields: the bundle, its schema and txform with their
 * revisions, the libraries with their revisions, the docxworld and bundle links, the local
 * directory the data went to, and whether the result came from the offline cache. It is a
 * serializable bean filled through setters. The two list properties are created empty on first
 * read, and the add methods append to them and return the same object so calls can be chained.
 */
package de.welreren.rs.client.production;

import de.welreren.rs.workspace.api.RSDocxworldLink;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleLink;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductionBundleFetchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set to true by ProductionBundleFetcherCached when it returns a copy read from its offline
     * store instead of a fresh remote result.
     */
    private boolean cacheHit;
    /**
     * Local directory holding the fetched data; the cached fetcher refuses an offline copy whose
     * directory no longer exists.
     */
    private File productionBundleDir;

    private RSProductionBundle productionBundle;
    private RSRevision<RSSchemaContent> schemaRevision;
    private RSSchema schema;

    private RSRevision<RSTXFormContent> txformRevision;
    private RSTXForm txform;

    /**
     * Left null until first read or set; the getters replace null with an empty ArrayList, so they
     * never return null.
     */
    private List<RSLibrary> libraries;
    private List<RSRevision<RSLibraryContent>> libraryRevisions;

    private RSDocxworldLink docxworldLink;
    private RSProductionBundleLink productionBundleLink;

    public boolean isCacheHit() {
        return cacheHit;
    }
    public void setCacheHit(boolean aCacheHit) {
        this.cacheHit = aCacheHit;
    }
    public File getProductionBundleDir() {
        return productionBundleDir;
    }
    public void setProductionBundleDir(File aProductionBundleDir) {
        this.productionBundleDir = aProductionBundleDir;
    }
    public RSProductionBundle getProductionBundle() {
        return productionBundle;
    }
    public void setProductionBundle(RSProductionBundle aProductionBundle) {
        this.productionBundle = aProductionBundle;
    }
    public RSDocxworldLink getDocxworldLink() {
        return docxworldLink;
    }
    public void setDocxworldLink(RSDocxworldLink aDocxworldLink) {
        this.docxworldLink = aDocxworldLink;
    }
    public RSProductionBundleLink getProductionBundleLink() {
        return productionBundleLink;
    }
    public void setProductionBundleLink(RSProductionBundleLink aProductionBundleLink) {
        this.productionBundleLink = aProductionBundleLink;
    }
    public RSRevision<RSSchemaContent> getSchemaRevision() {
        return schemaRevision;
    }
    public void setSchemaRevision(RSRevision<RSSchemaContent> aSchemaRevision) {
        this.schemaRevision = aSchemaRevision;
    }
    public RSSchema getSchema() {
        return schema;
    }
    public void setSchema(RSSchema aSchema) {
        this.schema = aSchema;
    }
    public RSRevision<RSTXFormContent> getTxformRevision() {
        return txformRevision;
    }
    public void setTxformRevision(RSRevision<RSTXFormContent> aTxformRevision) {
        this.txformRevision = aTxformRevision;
    }
    public RSTXForm getTxform() {
        return txform;
    }
    public void setTxform(RSTXForm aTxform) {
        this.txform = aTxform;
    }
    public List<RSLibrary> getLibraries() {
        if( libraries == null )
            libraries = new ArrayList<>();
        return libraries;
    }
    /**
     * Stores the given list itself, so later changes made by the caller show through; passing null
     * makes the next getLibraries call start a new empty list.
     */
    public void setLibraries(List<RSLibrary> aLibraries) {
        this.libraries = aLibraries;
    }
    /**
     * Returns this for chaining, e.g. result.addLibrary(a).addLibrary(b) leaves a list of two in
     * that order.
     */
    public ProductionBundleFetchResult addLibrary(RSLibrary aLibrary) {
        getLibraries().add(aLibrary);
        return this;
    }
    public List<RSRevision<RSLibraryContent>> getLibraryRevisions() {
        if( libraryRevisions == null )
            libraryRevisions = new ArrayList<>();
        return libraryRevisions;
    }
    public void setLibraryRevisions(List<RSRevision<RSLibraryContent>> aLibraryRevisions) {
        this.libraryRevisions = aLibraryRevisions;
    }
    public ProductionBundleFetchResult addLibraryRevision(RSRevision<RSLibraryContent> aLibraryRevision) {
        getLibraryRevisions().add(aLibraryRevision);
        return this;
    }
    
}
