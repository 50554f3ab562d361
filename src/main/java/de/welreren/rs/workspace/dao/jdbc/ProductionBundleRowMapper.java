/*
 * Builds an RSProductionBundle from one result-set row on top of the inherited entity mapping:
 * text columns are trimmed, status and phase text become enum constants, libraries, library
 * revisions, properties and history are deserialized from binary columns, and legacy row formats
 * are converted on the way. Every deserialization failure becomes an SQLException naming the
 * column group, while an unknown status or phase name escapes as IllegalArgumentException from
 * valueOf.
 */
package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.core.api.RSHistoryRecord;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.RSEntityRowMapper;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * productionBundle row mapper
 *
 */
public class ProductionBundleRowMapper extends RSEntityRowMapper<RSProductionBundle> {

	@Override
	protected RSProductionBundle createInstance(ResultSet aResultSet) throws SQLException {
		return new RSProductionBundle();
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.core.dao.jdbc.RSEntityRowMapper#mapRow(java.sql.ResultSet, int)
	 */
	@Override
	public RSProductionBundle mapRow(ResultSet aResultSet, int aRow) throws SQLException {
		RSProductionBundle lReturn = super.mapRow(aResultSet, aRow);
		String lSchema = aResultSet.getString("schemadesc")==null ? null : aResultSet.getString("schemadesc").trim();
		String lSchemaRevision = aResultSet.getString("schemarevision")==null ? null : aResultSet.getString("schemarevision").trim();
		String lTxform = aResultSet.getString("txformdesc")==null ? null : aResultSet.getString("txformdesc").trim();
		String lTxformRevision = aResultSet.getString("txformrevision")==null ? null : aResultSet.getString("txformrevision").trim();
		String lDataLocator = aResultSet.getString("datalocator")==null ? null : aResultSet.getString("datalocator").trim();
		RSProductionBundleStatus lProdStatus = null;
		if (aResultSet.getString("status")!=null) {
		   // Trimming comes before the legacy check, so a stored 'TESTING  ' still turns into
		   // 'TEST' before the enum lookup.
		   String lStatus = aResultSet.getString("status").trim();
		   // migration compensation
		   if ("TESTING".equals(lStatus)) {
		      lStatus = "TEST";
		   }
		   // end of migration compensation
	       lProdStatus = RSProductionBundleStatus.valueOf(lStatus);
		}
		// phase is optional, it may be missing in rows of older versions
		RSLifecyclePhase lPhase = aResultSet.getString("phase")==null ? null : RSLifecyclePhase.valueOf(aResultSet.getString("phase").trim());
		// set entries
		lReturn.setPhase(lPhase);
		lReturn.setSchema(lSchema);
		lReturn.setSchemaRevision(lSchemaRevision);
		lReturn.setTxform(lTxform);
		lReturn.setTxformRevision(lTxformRevision);
		try {
			// Library names and their revisions are read from two separate binary columns; a
			// failure in either stops mapping of the whole row.
			List<String> lLibraries = (List<String>)AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("librarydescs"));
			lReturn.setLibraries(lLibraries);
		} catch(Throwable t) {
			throw new SQLException("can not read libraries", t);
		}
		try {
			List<String> lLibraryRevisions = (List<String>)AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("libraryrevisions"));
			lReturn.setLibraryRevisions(lLibraryRevisions);
		} catch(Throwable t) {
			throw new SQLException("can not read library revisions", t);
		}
		lReturn.setDataLocator(lDataLocator);
		lReturn.setStatus(lProdStatus);
		// getTimestamp returns null when the column is NULL, so the scheduled date is then simply
		// left null.
		lReturn.setScheduledToProduction(aResultSet.getTimestamp("scheduled_production"));
		try {
		    // Rows may hold either a plain map or an RSProperties object; a map is copied into a
		    // fresh RSProperties so the bundle receives that type, and a null result fails the
		    // instanceof test and is set as null.
		    Object lProperties = AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("properties"));
			if(lProperties instanceof Map) {
				// legacy properties stored as plain map are converted
				Map<String, String> lLegacyProperties = (Map<String, String>) lProperties;
				RSProperties lNewProperties = new RSProperties();
				lNewProperties.putAll(lLegacyProperties);
				lReturn.setProperties(lNewProperties);
			} else {
				lReturn.setProperties((RSProperties)lProperties);
			}
		} catch(Throwable t) {
			throw new SQLException("can not read properties", t);
		}
		try {
			// History is cast without element checks, so a list of another element type would only
			// fail later when records are read.
			List<RSHistoryRecord> lHistory = (List<RSHistoryRecord>)AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("history"));
			lReturn.setHistory(lHistory);
		} catch(Throwable t) {
			throw new SQLException("can not read history", t);
		}
		return lReturn;
	}

	
}
