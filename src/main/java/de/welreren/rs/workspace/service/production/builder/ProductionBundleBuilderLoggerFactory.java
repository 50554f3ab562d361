/*
 * Service that creates ProductionBundleBuilderLogger instances, writing each log into the given
 * directory under the configured log file name.
 */
package de.welreren.rs.workspace.service.production.builder;

import de.welreren.rs.core.service.RSAbstractService;

import java.io.File;
import java.io.IOException;

public class ProductionBundleBuilderLoggerFactory extends RSAbstractService {
	private String logFile;

	public ProductionBundleBuilderLogger getLogger(File aDir, String aBundleID, String aSchema, String aSchemaRevision,
			String aTxform, String aTxformRevision) throws IOException {

		return new ProductionBundleBuilderLogger(new File(aDir, logFile), aBundleID, aSchema, aSchemaRevision, aTxform,
				aTxformRevision);
	}

	public void setLogFile(String aLogFile) {
		this.logFile = aLogFile;
	}
}
