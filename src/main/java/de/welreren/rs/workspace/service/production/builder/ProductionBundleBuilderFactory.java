/*
 * Spring-style service that holds the settings shared by every bundle build: file names, the rs
 * folder name, the resource builder, the validator, the logger factory and the data reader
 * factory. getBuilder creates a new ProductionBundleBuilder on each call. It copies these shared
 * settings into the builder and adds the inputs for one build: work directory, transformation data
 * archive, owner, schema, txform, libraries, their revisions and the resource merger. The builder
 * is returned configured but not run, so the caller still has to call build on it. Because each
 * call returns a separate builder, concurrent builds do not share per-build state through this
 * factory.
 */
package de.welreren.rs.workspace.service.production.builder;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.validation.RSValidator;
import de.welreren.rs.workspace.service.production.ResourceMerger;
import de.welreren.rs.workspace.service.production.builder.resource.ResourceBuilder;

import java.io.File;
import java.util.List;

public class ProductionBundleBuilderFactory extends RSAbstractService {
	private String rsDirname;
	private String schemaFilename;
	private String txformFilename;
	private String librariesFilename;
	private String messageFilename;
	private ResourceBuilder resourceBuilder;
	private RSValidator validator;
	private ProductionBundleBuilderLoggerFactory builderLoggerFactory;
	private DataReaderFactory<StorageItem> dataReaderFactory;

	/**
	 * The setters on this factory must be called before getBuilder, because any setting not yet
	 * set is passed on as null.
	 */
	public ProductionBundleBuilder	getBuilder(File aWorkDir,
											   File aTxDataFile,
											   String aOwner,
											   RSSchema aSchema,
											   RSRevision<RSSchemaContent> aSchemaRevision,
											   List<RSLibrary> aLibraries,
											   List<RSRevision<RSLibraryContent>> aLibraryRevisions,
											   RSTXForm aTxform,
											   RSRevision<RSTXFormContent> aTxformRevision,
											   ResourceMerger aResourceMerger) throws Exception {

		ProductionBundleBuilder result = new ProductionBundleBuilder();
		result.setDataReaderFactory(dataReaderFactory);
		result.setWorkDir(aWorkDir);
		result.setTxDataFile(aTxDataFile);
		result.setRsDirname(this.rsDirname);
		result.setSchemaFilename(this.schemaFilename);
		result.setTxformFilename(this.txformFilename);
		result.setLibrariesFilename(this.librariesFilename);
		result.setMessageFilename(this.messageFilename);
		result.setResourceBuilder(this.resourceBuilder);
		result.setValidator(this.validator);
		result.setOwner(aOwner);
		result.setBuilderLoggerFactory(this.builderLoggerFactory);
		result.setSchema(aSchema);
		result.setSchemaRevision(aSchemaRevision);
		result.setTxform(aTxform);
		result.setTxformRevision(aTxformRevision);
		result.setLibraries(aLibraries);
		result.setLibraryRevisions(aLibraryRevisions);
		result.setResourceMerger(aResourceMerger);

		return result;
	}

	public void setRsDirname(String aRsDirname) {
		this.rsDirname = aRsDirname;
	}

	public void setSchemaFilename(String aSchemaFilename) {
		this.schemaFilename = aSchemaFilename;
	}

	public void setTxformFilename(String aTxformFilename) {
		this.txformFilename = aTxformFilename;
	}

	public void setLibrariesFilename(String aLibrariesFilename) {
		this.librariesFilename = aLibrariesFilename;
	}

	public void setMessageFilename(String aMessageFilename) {
		this.messageFilename = aMessageFilename;
	}

	public void setResourceBuilder(ResourceBuilder aResourceBuilder) {
		this.resourceBuilder = aResourceBuilder;
	}

	public void setValidator(RSValidator aValidator) {
		this.validator = aValidator;
	}

	public void setBuilderLoggerFactory(ProductionBundleBuilderLoggerFactory aBuilderLoggerFactory) {
		builderLoggerFactory = aBuilderLoggerFactory;
	}

	public void setDataReaderFactory(DataReaderFactory<StorageItem> aDataReaderFactory) {
		this.dataReaderFactory = aDataReaderFactory;
	}
}
