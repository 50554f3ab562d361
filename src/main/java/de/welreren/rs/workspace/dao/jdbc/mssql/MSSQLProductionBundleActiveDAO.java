/*
 * Runs every production bundle statement of the parent class against the active bundle table
 * instead.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.workspace.service.production.ProductionBundleDAO;

public class MSSQLProductionBundleActiveDAO extends MSSQLProductionBundleDAO implements ProductionBundleDAO
{
	@Override
	protected String getTable()
	{
		return "rs_productionbundle_active";
	}
}
