/*
 * Builds an RWProductionBundleBuilder for one production run. getBuilder first creates a fresh
 * subfolder under the given work directory, then hands the builder that folder, the caller's
 * schema, txform and library revisions, and the resource merger. It also gives the builder two
 * shared pieces of this service's injected state: the data reader factory and a finishing
 * converter built from the configuration's finishing mapping. The three setters must run before
 * getBuilder, because a null folder name or configuration service fails there.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import de.welreren.rs.core.api.RSCallable;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.config.ConfigurationService;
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
import de.welreren.rs.workspace.service.production.ResourceMerger;

import java.io.File;
import java.util.List;
import java.util.Map;

public class RWProductionBundleBuilderFactory extends RSAbstractService
{

// Instance members
// =================================================================================================================
	private String rwDirname;
	/**
	 * Passed unchanged to every builder this factory creates, so all builders share one reader
	 * factory.
	 */
	private DataReaderFactory<StorageItem> dataReaderFactory;
	private ConfigurationService configurationService;

// Interface
// =================================================================================================================
	public RWProductionBundleBuilder getBuilder(File aWorkDir, String aOwner, RSSchema aSchema,
			RSRevision<RSSchemaContent> aSchemaRevision, List<RSLibrary> aLibraries,
			List<RSRevision<RSLibraryContent>> aLibraryRevisions, RSTXForm aTxform,
			RSRevision<RSTXFormContent> aTxformRevision, ResourceMerger aResourceMerger)
			throws Exception
	{
		// The folder name comes from setRwDirname; if it is null, the File constructor throws a
		// NullPointerException.
		File rwDir = new File(aWorkDir, this.rwDirname);
		// File.mkdir returns false when the folder already exists or its parent is missing, so a
		// second call with the same work directory fails here instead of reusing old output.
		if (!rwDir.mkdir())
		{
			throw new Exception("cannot create rw-folder[" + rwDir.getAbsolutePath() + "]");
		}
		RWProductionBundleBuilder builder = new RWProductionBundleBuilder();
		builder.setRwDir(rwDir);
		builder.setOwner(aOwner);
		builder.setSchema(aSchema);
		builder.setSchemaRevision(aSchemaRevision);
		builder.setTxform(aTxform);
		builder.setTxformRevision(aTxformRevision);
		builder.setLibraries(aLibraries);
		builder.setLibraryRevisions(aLibraryRevisions);
		builder.setResourceMerger(aResourceMerger);
		builder.setDataReaderFactory(this.dataReaderFactory);
		// The finishing mapping is read once per builder and wrapped in a converter; the builder
		// gets only the converter, not the map.
		builder.setFinishingConverter(getFinishingConverter(this.configurationService.getFinishingMapping()));
		return builder;
	}

	/**
	 * The anonymous callable captures the mapping and looks it up on every call.
	 */
	@SuppressWarnings("serial")
	private RSCallable<String, Integer> getFinishingConverter(final Map<String, Integer> aFinishingMapping)
	{
		return new RSCallable<String, Integer>()
		{
			@Override
			public Integer call(String key) throws RSException
			{
				Integer converted = aFinishingMapping.get(key);
				// A key with no entry is an error rather than a default, so an unmapped finishing
				// name stops the conversion with the key in the message.
				if (converted == null)
				{
					throw new RSException("no conversion found for[" + key + "]");
				}
				return converted;
			}
		};
	}

// Properties
// =================================================================================================================
	public void setRwDirname(String aRwDirname)
	{
		this.rwDirname = aRwDirname;
	}

	public void setDataReaderFactory(DataReaderFactory<StorageItem> aDataReaderFactory)
	{
		this.dataReaderFactory = aDataReaderFactory;
	}

	public void setConfigurationService(ConfigurationService aConfigurationService)
	{
		this.configurationService = aConfigurationService;
	}

}
