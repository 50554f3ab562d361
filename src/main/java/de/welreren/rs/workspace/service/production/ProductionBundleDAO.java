/*
 * Declares production-bundle queries on top of the generic entity DAO, filtering by schema, schema
 * revision, form or library revision, status and lifecycle phases. In this package only two of
 * them are called: selectByStatus, whose strings the job scheduler and monitor pass to getByID as
 * bundle IDs, and selectByScheduledToProduction.
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.core.dao.EntityDAO;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleStatus;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ProductionBundleDAO extends EntityDAO<RSProductionBundle> {

    List<String> selectBySchemaAndStatus(
      String aSchema, RSProductionBundleStatus aStatus) throws Exception;

    List<String> selectByStatus(RSProductionBundleStatus aStatus) throws Exception;

    List<String> selectBySchemaRevision(String aSchemaRevision) throws Exception;

    List<String> selectBySchemaRevisionAndPhases(
        String aSchemaRevision, Set<RSLifecyclePhase> aPhases) throws Exception;

    List<String> selectBySchema(String aSchema) throws Exception;

    List<String> selectBySchemaAndPhases(
      String aSchema, Set<RSLifecyclePhase> aPhases) throws Exception;

    List<String> selectByTXFormRevisionAndPhases(
      String aTXFormRevision, Set<RSLifecyclePhase> aPhases) throws Exception;

    List<String> selectByLibraryRevisionAndPhases(
        String aLibraryRevision, Set<RSLifecyclePhase> aPhases) throws Exception;

    /**
     * The dispatcher merges this map from two DAOs and sorts the keys by their dates, so every
     * value must be non-null.
     */
    Map<String, Date> selectByScheduledToProduction(Date aCurrentTime) throws Exception;
}
