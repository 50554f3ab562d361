package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.workspace.service.production.ProductionBundleDAO;

/**
 * Implementation of the {@link ProductionBundleDAO} for productive bundles.
 * 
 */
public class MSSQLProductionBundleProductiveDAO extends MSSQLProductionBundleDAO implements ProductionBundleDAO
{
    /**
     * Only the table differs from MSSQLProductionBundleDAO. All queries and checks are inherited.
     */
    @Override
    protected String getTable()
    {
        return "rs_productionbundle_productive";
    }
}
