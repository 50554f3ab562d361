/*
 * Reuses all of MySQLProductionBundleDAO's SQL, pointing it at the rs_productionbundle_active
 * table instead.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.workspace.service.production.ProductionBundleDAO;

public class MySQLProductionBundleActiveDAO extends MySQLProductionBundleDAO implements ProductionBundleDAO
{	
	@Override protected String getTable() { return "rs_productionbundle_active"; };
}
